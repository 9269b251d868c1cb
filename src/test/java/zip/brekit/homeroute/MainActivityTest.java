/*
 * Drives the activity in Robolectric against a local enrollment server stub, a stub keystore
 * provider and a shadowed WireGuard backend that tests can make fail. Each test seeds the store or
 * the tunnel, starts the activity, then taps views found by their text. After each step it calls
 * settle, so queued profile work and the UI updates it posts have both run before any assertion.
 */
package zip.brekit.homeroute;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zip.brekit.homeroute.R.string.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.KeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import zip.brekit.homeroute.stubs.AndroidKeyStoreProvider;
import zip.brekit.homeroute.stubs.EnrollmentServer;
import zip.brekit.homeroute.stubs.ShadowGoBackend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final HomeRouteApplication app = (HomeRouteApplication) RuntimeEnvironment.getApplication();
    private EnrollmentServer server;
    private MainActivity activity;

    @Before public void setUp() throws Exception {
        // Installs the stub keystore provider before anything is sealed.
        AndroidKeyStoreProvider.install();
        // failure is static and would otherwise carry over from an earlier test.
        ShadowGoBackend.failure = null;
        serve();
    }

    @After public void tearDown() { server.stop(); }

    /** A server that accepts HR-1111, at the app's enrollment URL. */
    private void serve() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new EnrollmentServer(0, "HR-1111");
        // The app reads the URL from its manifest metadata, so the test overwrites it there;
        // calling serve again points later posts at the new server.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .applicationInfo.metaData.putString("zip.brekit.homeroute.ENROLLMENT_URL", server.url());
    }

    private ProfileStore.State stored() throws Exception { return new ProfileStore(app).loadState(); }

    private EnrollmentProfile pairedWithTunnel(Tunnel.State state) throws Exception {
        EnrollmentProfile profile = EnrollmentProfile.fromServer(ProfileRulesTest.answer().toString(),
            new KeyPair().getPrivateKey().toBase64());
        new ProfileStore(app).activateProfile(profile);
        // Sets the backend state before start, so restore finds the tunnel as the test left it.
        app.backend().setState(app.tunnel(), state, profile.wireGuardConfig());
        return profile;
    }

    private boolean tunnelUp() { return app.backend().getState(app.tunnel()) == Tunnel.State.UP; }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /** Waits for the profile queue, then runs what it handed to the UI thread. */
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task is queued behind earlier profile work, so once it runs that work is done;
        // idling the main looper then applies the Runnables it posted.
        app.profileCommands().execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> find(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only views that are actually shown count.
        found.removeIf(view -> !view.isShown());
        return found;
    }

    private boolean shows(int message) { return !find(activity.getString(message)).isEmpty(); }

    /** The last match: a banner above may quote the label. */
    private void click(int label) throws Exception {
        List<View> found = find(activity.getString(label));
        found.get(found.size() - 1).performClick();
        settle();
    }

    private void activate(String code) throws Exception {
        // The code field is the view right after its label in the form.
        View label = find(activity.getString(pairing_code_label)).get(0);
        ViewGroup form = (ViewGroup) label.getParent();
        ((EditText) form.getChildAt(form.indexOfChild(label) + 1)).setText(code);
        click(action_activate_profile);
    }

    private void enable(int result) throws Exception {
        click(action_enable_vpn);
        // Answers the consent request that the enable tap started, as the consent screen would,
        // and settles the work it triggers.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, null);
        settle();
    }

    private void delete(int answer) throws Exception {
        click(action_delete_profile);
        // Taps the dialog's positive or negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        settle();
    }

    @Test public void pairingHandlesRefusedCodesAndAnUnreachableServer() throws Exception {
        start();
        // A code of only whitespace is refused before any request.
        activate(" \t");
        assertTrue(shows(error_pairing_code_required));
        activate("HR-0000");
        assertTrue(shows(error_pairing_code_rejected) && shows(pairing_title));
        assertNull(stored().pending);

        // With the server down the request fails and the pending record stays, so the retry and
        // enter-another-code buttons appear.
        server.stop();
        activate("HR-1111");
        assertTrue(shows(error_server_unavailable_retry));
        click(action_enter_another_code);
        assertNull(stored().pending);

        // The padded code is saved while the server is still down; a new server then accepts the
        // retry of that same pending record.
        activate(" HR-1111 ");
        serve();
        click(action_retry);
        assertTrue(shows(vpn_disabled) && shows(action_enable_vpn));
        assertNotNull(stored().profile);
        assertNull(stored().pending);
    }

    @Test public void startClearsACorruptRecordAndStopsATunnelWithoutProfile() throws Exception {
        pairedWithTunnel(Tunnel.State.UP);
        // Replaces the sealed profile with a value that cannot be read, so loadState throws on
        // start.
        app.getSharedPreferences("homeroute_secure", Context.MODE_PRIVATE).edit().putString("active_profile", "bad").commit();
        start();
        assertTrue(shows(success_corrupt_profile_cleared) && shows(pairing_title));
        assertNull(stored().profile);
        assertFalse(tunnelUp());
    }

    @Test public void startKeepsTheTunnelOfAStoredProfileAndTheSwitchTurnsIt() throws Exception {
        pairedWithTunnel(Tunnel.State.UP);
        start();
        assertTrue(shows(vpn_enabled) && tunnelUp());
        click(action_disable_vpn);
        assertTrue(shows(vpn_disabled));
        assertFalse(tunnelUp() || app.operationCoordinator().isTunnelUp());
        enable(Activity.RESULT_CANCELED);
        assertTrue(shows(error_vpn_permission));
        // Makes the next backend change throw, so enabling shows an error and the switch stays
        // off.
        ShadowGoBackend.failure = new IllegalStateException("no VPN interface");
        enable(Activity.RESULT_OK);
        assertTrue(shows(error_enable_vpn) && shows(vpn_disabled));
        ShadowGoBackend.failure = null;
        enable(Activity.RESULT_OK);
        assertTrue(shows(vpn_enabled) && tunnelUp() && app.operationCoordinator().isTunnelUp());

        // The backend reports the VPN revoked.
        app.backend().setState(app.tunnel(), Tunnel.State.DOWN, null);
        settle();
        assertTrue(shows(vpn_disabled));
        assertFalse(app.operationCoordinator().isTunnelUp());
    }

    @Test public void detailsShowTheConnectionButNotThePrivateKey() throws Exception {
        EnrollmentProfile profile = pairedWithTunnel(Tunnel.State.DOWN);
        start();
        click(action_show_connection_details);
        assertTrue(shows(connection_details_title));
        // The endpoint line from the stub answer must appear in the details text.
        assertFalse(find(profile.deviceId).isEmpty() || find("fd44::1:51820").isEmpty());
        assertTrue(find(profile.privateKey).isEmpty());
        click(action_hide_connection_details);
        assertTrue(find(profile.deviceId).isEmpty());
    }

    @Test public void deleteOnlyWhenConfirmedAndTheTunnelIsDown() throws Exception {
        pairedWithTunnel(Tunnel.State.UP);
        start();
        delete(AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(stored().profile);
        // With the backend failing, the tunnel cannot be stopped, so exit reports it still on and
        // keeps the profile.
        ShadowGoBackend.failure = new IllegalStateException("tunnel busy");
        delete(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(error_exit_vpn_still_enabled) && tunnelUp());
        assertNotNull(stored().profile);

        ShadowGoBackend.failure = null;
        delete(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shows(success_profile_deleted) && shows(pairing_title));
        assertNull(stored().profile);
        assertFalse(tunnelUp());
    }
}
