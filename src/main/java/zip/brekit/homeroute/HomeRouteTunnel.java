/*
 * Implements the WireGuard backend's Tunnel callback for a tunnel named homeroute, caching the
 * latest reported state, DOWN until the first report, and forwarding each change to at most one
 * registered listener.
 */
package zip.brekit.homeroute;

import com.wireguard.android.backend.Tunnel;

final class HomeRouteTunnel implements Tunnel {
    interface Listener {
        void onTunnelStateChanged(State state);
    }

    private volatile State state = State.DOWN;
    private volatile Listener listener;

    @Override public String getName() { return "homeroute"; }
    @Override public void onStateChange(State newState) {
        state = newState;
        // Reads the volatile listener once so a concurrent clear cannot null it between the check
        // and the call; the callback runs on the reporting thread without the lock.
        Listener current = listener;
        if (current != null) current.onTunnelStateChanged(newState);
    }
    State state() { return state; }
    synchronized void setListener(Listener listener) { this.listener = listener; }
    /**
     * Clears only when the given listener is still the registered one, so an older owner cannot
     * remove a newer listener.
     */
    synchronized void clearListener(Listener listener) {
        if (this.listener == listener) this.listener = null;
    }
}
