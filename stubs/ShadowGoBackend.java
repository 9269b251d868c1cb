/*
 * Stand-in for the device's VPN interface and the wg-go library behind GoBackend: a Robolectric
 * shadow that loads nothing and records which tunnel is up. While failure is set, changes fail.
 */
package zip.brekit.homeroute.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    public static Exception failure;
    private Tunnel up;

    @Implementation protected void __constructor__(Context context) { }

    @Implementation protected Tunnel.State getState(Tunnel tunnel) {
        return tunnel == up ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    @Implementation protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        if (failure != null) throw failure;
        if (state == Tunnel.State.UP && config == null) throw new IllegalArgumentException("UP needs a config");
        // TOGGLE counts as DOWN here; GoBackend flips the current state instead.
        if (state == Tunnel.State.UP) up = tunnel;
        else if (up == tunnel) up = null;
        tunnel.onStateChange(state);
        return state;
    }
}
