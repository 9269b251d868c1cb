/*
 * Builds the app's single screen in code and sends every profile operation down one path: run asks
 * the shared coordinator for a generation, executes the work on the application's profile queue,
 * and hands back a Runnable that the UI thread applies before redrawing. Screen state lives in
 * fields that change only on the UI thread, and render rebuilds the whole view tree from them on
 * each call. The activity also acts as the coordinator's restore and exit effects, reading or
 * forcing the tunnel state and clearing the store. As the tunnel listener it keeps the coordinator
 * and the screen in step with the backend. Enrollment saves a pending record before posting to the
 * server, so a failed request can be retried with the same keys.
 */
package zip.brekit.homeroute;

import static zip.brekit.homeroute.R.color.*;
import static zip.brekit.homeroute.R.string.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wireguard.android.backend.Tunnel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.LongFunction;

import org.json.JSONObject;

import zip.brekit.homeroute.ProfileOperationCoordinator.ExitStatus;
import zip.brekit.homeroute.ProfileOperationCoordinator.Operation;
import zip.brekit.homeroute.ProfileOperationCoordinator.RestoreResult;
import zip.brekit.homeroute.ProfileOperationCoordinator.RestoreStatus;

/** The app's one screen, and the tunnel and store effects that the coordinator drives. */
public final class MainActivity extends Activity implements HomeRouteTunnel.Listener,
        ProfileOperationCoordinator.RestoreEffects, ProfileOperationCoordinator.ExitEffects {
    /**
     * onActivityResult uses this code to match the consent screen's answer to the request that
     * render started.
     */
    private static final int REQUEST_VPN = 1;
    /** Banner kinds: container, text colour, content description. */
    private static final int[] ERROR = {hr_error_container, hr_on_error_container, a11y_error_message},
        INFO = {hr_info_container, hr_on_info_container, a11y_info_message},
        SUCCESS = {hr_success_container, hr_on_success_container, a11y_success_message};
    /** Busy states: label, description (0 for none). */
    private static final int[] CHECKING = {operation_checking_vpn, vpn_state_checking_description},
        ACTIVATING = {operation_activating_profile, 0},
        ENABLING = {operation_enabling_vpn, vpn_state_enabling_description},
        DISABLING = {operation_disabling_vpn, vpn_state_disabling_description},
        UPDATING = {operation_updating_vpn, vpn_state_changing_description},
        DELETING = {operation_deleting_profile, vpn_state_deleting_description};
    /** Button kinds: fill, pressed fill, ripple, text, outline (0 for none). */
    private static final int[] PRIMARY = {hr_primary, hr_primary_pressed, hr_primary_ripple, hr_on_primary, 0},
        SECONDARY = {hr_surface, hr_primary_pressed_container, hr_primary_ripple, hr_primary, hr_control_outline},
        DANGER = {hr_surface, hr_danger_pressed_container, hr_danger_ripple, hr_danger, hr_danger};

    private HomeRouteApplication app;
    private ProfileOperationCoordinator coordinator;
    private ProfileStore store;
    private LinearLayout content;
    private TextView banner;
    /**
     * Non-null while an operation runs; it disables every button and hides the tunnel status
     * lines.
     */
    private int[] busy;
    /**
     * loaded stays false until the first restore result, and until then render draws only the
     * banner and busy lines; safetyFailed replaces every other screen with a retry button.
     */
    private boolean loaded, safetyFailed, tunnelUp, detailsShown;
    private EnrollmentProfile profile;
    /**
     * A saved enrollment that has not yet become a profile; render checks it before profile and
     * shows its retry screen.
     */
    private PendingEnrollment pending;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (HomeRouteApplication) getApplication();
        coordinator = app.operationCoordinator();
        store = new ProfileStore(this);
        banner = new TextView(this);
        banner.setPadding(dp(16), dp(12), dp(16), dp(12));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(20));
        content.setBackground(shape(hr_surface, hr_outline));
        ScrollView page = new ScrollView(this);
        page.setBackgroundColor(getColor(hr_background));
        page.addView(content);
        setContentView(page);
        app.tunnel().setListener(this);
        // With nothing running, the stored state is checked straight away.
        if (!coordinator.isBusy()) {
            restore();
            return;
        }
        // Recreated while an operation runs: the check follows it on the queue.
        Operation running = coordinator.activeOperation();
        // Maps the running operation to its busy lines; any other operation, such as
        // TUNNEL_CHANGE, shows UPDATING.
        busy = running == Operation.RESTORE ? CHECKING : running == Operation.ENROLLMENT ? ACTIVATING
            : running == Operation.EXIT ? DELETING : UPDATING;
        render();
        // The queued task only posts restore to the UI thread, so when begin is called the earlier
        // task has already run its finally and finished its generation.
        app.profileCommands().execute(() -> runOnUiThread(this::restore));
    }

    @Override protected void onDestroy() {
        app.tunnel().clearListener(this);
        super.onDestroy();
    }

    @Override public void onTunnelStateChanged(Tunnel.State state) {
        // The coordinator is told at once on the listener's thread, while the field and the screen
        // change later on the UI thread.
        coordinator.observeTunnelState(state == Tunnel.State.UP);
        runOnUiThread(() -> {
            tunnelUp = state == Tunnel.State.UP;
            render();
        });
    }

    @Override public boolean isTunnelUp() throws Exception {
        // Asks the backend each time instead of reading tunnelUp, which the UI thread updates
        // later.
        return app.backend().getState(app.tunnel()) == Tunnel.State.UP;
    }

    @Override public boolean isTunnelDown() throws Exception { return !isTunnelUp(); }

    @Override public void forceTunnelDown() throws Exception {
        // Stopping needs no config, so null is passed.
        app.backend().setState(app.tunnel(), Tunnel.State.DOWN, null);
    }

    @Override public void clearSecureStore() throws Exception { store.clearAll(); }

    /** Runs the work on the profile queue; the UI thread applies the Runnable it returns. */
    private void run(Operation operation, int[] state, LongFunction<Runnable> work) {
        // While an operation is active, begin returns NO_GENERATION, so a tap during work only
        // shows a please-wait banner and queues nothing.
        long generation = coordinator.begin(operation);
        if (generation == ProfileOperationCoordinator.NO_GENERATION) {
            show(INFO, operation_please_wait);
            return;
        }
        // Clearing the banner drops the previous operation's message; render then draws the busy
        // lines with all buttons disabled.
        banner.setText(null);
        busy = state;
        render();
        app.profileCommands().execute(() -> {
            Runnable result;
            try {
                result = work.apply(generation);
            } finally {
                // finally finishes the generation even when the work throws, so the coordinator
                // does not stay busy.
                coordinator.finish(generation);
            }
            // The result is applied after busy is cleared, so the redraw enables the buttons and
            // shows the new state.
            runOnUiThread(() -> {
                busy = null;
                result.run();
                render();
            });
        });
    }

    private void restore() {
        run(Operation.RESTORE, CHECKING, generation -> {
            ProfileStore.State state;
            try {
                // loadState throws on an unreadable or inconsistent store, such as a pending
                // record beside a profile.
                state = store.loadState();
            } catch (Exception corrupt) {
                // The error banner appears while the safety check still runs; restored may replace
                // it later.
                runOnUiThread(() -> show(ERROR, error_profile_corrupt));
                // With no profile reported and the clear flag set, a running tunnel is stopped and
                // the unreadable records are wiped, as the corrupt-start test checks.
                RestoreResult result = coordinator.performRestore(generation, false, true, this);
                // An empty state sends the screen to the pairing form.
                return () -> restored(result, new ProfileStore.State(null, null), true);
            }
            // With a readable store, only whether a profile exists is passed, and the clear flag
            // stays off.
            RestoreResult result = coordinator.performRestore(generation, state.profile != null, false, this);
            return () -> restored(result, state, false);
        });
    }

    private void restored(RestoreResult result, ProfileStore.State state, boolean corrupt) {
        loaded = true;
        // Every status other than SUCCEEDED, STALE included, leaves only the retry button.
        safetyFailed = result.status != RestoreStatus.SUCCEEDED;
        tunnelUp = result.tunnelUp;
        profile = state.profile;
        pending = state.pending;
        // At most one banner is set: a failed clear outranks a failed safety check, which outranks
        // the note that a corrupt record was cleared. If none applies, the banner stays as it was.
        if (result.status == RestoreStatus.STORE_FAILURE) show(ERROR, error_corrupt_profile_not_cleared);
        else if (safetyFailed) show(ERROR, error_vpn_safety_check);
        else if (corrupt) show(SUCCESS, success_corrupt_profile_cleared);
    }

    private void activate(String code) {
        PendingEnrollment created;
        try {
            // Blank input throws here, so no generation is taken and nothing is queued; the test
            // feeds a space and a tab.
            created = PendingEnrollment.create(code, Build.MODEL);
        } catch (IllegalArgumentException empty) {
            show(ERROR, error_pairing_code_required);
            return;
        }
        run(Operation.ENROLLMENT, ACTIVATING, generation -> {
            try {
                // The pending record is saved before any request. A false result, which
                // savePending returns once a profile is stored, and a thrown write both end in the
                // same error with no record kept.
                if (store.savePending(created)) return enroll(created);
            } catch (Exception notSaved) {
                // Reported as a refused write.
            }
            return failed(null, error_save_pending);
        });
    }

    /** A retry sends the same pending record, with the same idempotency key. */
    private Runnable enroll(PendingEnrollment request) {
        String answer;
        try {
            // post throws on network errors, on statuses outside 4xx and 200, and on an empty
            // body; all of these keep the record and offer a retry.
            answer = post(request);
        } catch (Exception unavailable) {
            return failed(request, error_server_unavailable_retry);
        }
        // A 4xx answer means the code was refused, so the pending record is dropped and the next
        // attempt starts from a new code. If dropping it fails, the record is kept so the retry
        // screen still matches the store.
        if (answer == null) {
            try {
                store.clearPending();
            } catch (RuntimeException notCleared) {
                return failed(request, error_pairing_rejected_not_cleared);
            }
            return failed(null, error_pairing_code_rejected);
        }
        try {
            // Parsing checks the answer and pairs it with the private key made on the phone; a bad
            // answer or a failed write keeps the pending record for retry.
            EnrollmentProfile activated = EnrollmentProfile.fromServer(answer, request.privateKey);
            store.activateProfile(activated);
            // The fields change only in the returned Runnable, on the UI thread.
            return () -> {
                profile = activated;
                pending = null;
            };
        } catch (Exception notSaved) {
            return failed(request, error_save_profile);
        }
    }

    /** A kept pending record brings the retry choices. */
    private Runnable failed(PendingEnrollment kept, int message) {
        // A null kept record takes the screen back to the pairing form; a kept one brings back the
        // retry buttons.
        return () -> {
            pending = kept;
            show(ERROR, message);
        };
    }

    /** The profile answer, or null when the server refuses the code; throws when unavailable. */
    private String post(PendingEnrollment request) throws Exception {
        // The URL is read from manifest metadata on every call, so a changed value applies to the
        // next retry; the pairing test points it at a new server between attempts.
        String url = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("zip.brekit.homeroute.ENROLLMENT_URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The private key never leaves the phone.
        String body = new JSONObject().put("code", request.code).put("device_name", request.deviceName)
            .put("public_key", request.publicKey).put("idempotency_key", request.idempotencyKey).toString();
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Example: 400 or 404 returns null and the code is reported as refused; 302 or 503 throws
        // and becomes a retry; only 200 reads a body.
        if (status >= 400 && status < 500) return null;
        if (status != 200) throw new IOException("enrollment server answered " + status);
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so next returns the whole
            // body as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_VPN) return;
        // RESULT_OK means VPN consent was granted, so the tunnel is brought up; any other answer
        // only shows an error.
        if (resultCode == RESULT_OK) changeTunnel(true);
        else show(ERROR, error_vpn_permission);
    }

    private void changeTunnel(boolean up) {
        // The profile is read on the UI thread before queuing, so the work uses the one shown when
        // the button was tapped.
        EnrollmentProfile target = profile;
        run(Operation.TUNNEL_CHANGE, up ? ENABLING : DISABLING, generation -> {
            try {
                // Starting builds the config from that profile; stopping passes none.
                Tunnel.State state = app.backend().setState(app.tunnel(),
                    up ? Tunnel.State.UP : Tunnel.State.DOWN, up ? target.wireGuardConfig() : null);
                // The state the backend actually reached, not the one asked for, goes to the
                // coordinator and the screen.
                coordinator.observeTunnelState(state == Tunnel.State.UP);
                return () -> tunnelUp = state == Tunnel.State.UP;
            } catch (Exception failure) {
                // On failure tunnelUp is left unchanged, so the switch still shows the previous
                // state.
                return () -> show(ERROR, up ? error_enable_vpn : error_disable_vpn);
            }
        });
    }

    private void delete() {
        run(Operation.EXIT, DELETING, generation -> {
            // performExit stops the tunnel and clears the store through this activity's effects;
            // its status picks the message.
            ExitStatus status = coordinator.performExit(generation, this).status;
            return () -> {
                // A STALE status matches no branch and changes nothing.
                if (status == ExitStatus.SUCCEEDED) {
                    profile = null;
                    detailsShown = false;
                    show(SUCCESS, success_profile_deleted);
                } else if (status == ExitStatus.TUNNEL_FAILURE) {
                    show(ERROR, error_exit_vpn_still_enabled);
                } else if (status == ExitStatus.STORE_FAILURE) {
                    show(ERROR, error_profile_not_deleted);
                }
            };
        });
    }

    private void render() {
        // Everything is rebuilt from the fields on each call, so any state change just calls
        // render again.
        content.removeAllViews();
        if (banner.length() > 0) content.addView(banner);
        if (busy != null) {
            text(getText(busy[0]), true);
            if (busy[1] != 0) text(getText(busy[1]), false);
        }
        if (!loaded) return;
        // Screens in order of precedence: the failed safety check, the pending enrollment, the
        // pairing form, then the tunnel controls.
        if (safetyFailed) {
            button(action_retry_vpn_check, PRIMARY, view -> restore());
        } else if (pending != null) {
            // Captured so the buttons act on this record even if pending changes before they are
            // tapped.
            PendingEnrollment request = pending;
            text(getText(pairing_title), true);
            // Retry skips savePending because the record is already stored, so the request goes
            // out again with the same keys.
            button(action_retry, PRIMARY, view -> run(Operation.ENROLLMENT, ACTIVATING, generation -> enroll(request)));
            // If the clear fails, the record and its buttons stay; if it succeeds, the screen
            // returns to the pairing form.
            button(action_enter_another_code, SECONDARY, view -> run(Operation.ENROLLMENT, ACTIVATING, generation -> {
                try {
                    store.clearPending();
                } catch (RuntimeException notCleared) {
                    return failed(request, error_clear_pending);
                }
                return () -> pending = null;
            }));
        } else if (profile == null) {
            text(getText(pairing_title), true);
            text(getText(pairing_explanation), false);
            text(getText(pairing_code_label), false);
            EditText code = new EditText(this);
            code.setHint(pairing_code_hint);
            code.setSingleLine();
            code.setTextColor(getColor(hr_text_primary));
            code.setHintTextColor(getColor(hr_text_muted));
            content.addView(code);
            // The field is read at tap time, so the button sends what was typed by then.
            button(action_activate_profile, PRIMARY, view -> activate(code.getText().toString()));
        } else {
            // Captured so the switch's label, description and action all match the state that was
            // drawn.
            boolean up = tunnelUp;
            if (busy == null) {
                text(getText(up ? vpn_enabled : vpn_disabled), true)
                    .setTextColor(getColor(up ? hr_success : hr_text_primary));
                text(getText(up ? vpn_enabled_description : vpn_disabled_description), false);
            }
            button(up ? action_disable_vpn : action_enable_vpn, PRIMARY, view -> {
                // Consent is asked only when turning on. prepare returns null once this app holds
                // VPN consent, and the change then starts at once; otherwise the consent screen's
                // answer arrives in onActivityResult.
                Intent consent = up ? null : VpnService.prepare(this);
                if (consent == null) changeTunnel(!up);
                else startActivityForResult(consent, REQUEST_VPN);
            }).setContentDescription(getString(up ? a11y_vpn_enabled_disable : a11y_vpn_disabled_enable));
            button(detailsShown ? action_hide_connection_details : action_show_connection_details,
                SECONDARY, view -> {
                    detailsShown = !detailsShown;
                    render();
                });
            if (detailsShown) {
                text(getText(connection_details_title), true);
                // Lists the connection fields but leaves out the private key, which the details
                // test checks.
                text("Device = " + profile.deviceId + "\nAddress = " + profile.ipv4 + ", " + profile.ipv6
                    + "\nEndpoint = " + profile.endpointHost + ":" + profile.endpointPort
                    + "\nDNS = " + String.join(", ", profile.dns)
                    + "\nAllowedIPs = " + String.join(", ", profile.allowedIps), false);
            }
            button(action_delete_profile, DANGER, view -> new AlertDialog.Builder(this)
                .setTitle(delete_profile_title).setMessage(delete_profile_message)
                .setPositiveButton(action_disconnect_and_delete, (dialog, which) -> delete())
                .setNegativeButton(action_cancel, null).show());
        }
    }

    private void show(int[] kind, int message) {
        String text = getString(message);
        banner.setText(text);
        banner.setBackgroundColor(getColor(kind[0]));
        banner.setTextColor(getColor(kind[1]));
        // The description is the kind's format string filled in with the message.
        banner.setContentDescription(getString(kind[2], text));
        // Redraws at once, so the banner appears even when no operation follows.
        render();
    }

    /** A title, or a muted line of body text. */
    private TextView text(CharSequence value, boolean title) {
        TextView view = new TextView(this);
        view.setText(value);
        // setTextSize takes scaled pixels here: 20 for titles, 14 for body text.
        view.setTextSize(title ? 20 : 14);
        view.setTextColor(getColor(title ? hr_text_primary : hr_text_muted));
        view.setPadding(0, dp(8), 0, dp(8));
        content.addView(view);
        return view;
    }

    private Button button(int label, int[] kind, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        StateListDrawable fill = new StateListDrawable();
        // StateListDrawable picks the first matching entry, so the disabled state comes before
        // pressed, and the empty set, which matches any state, goes last as the default.
        fill.addState(new int[] {-android.R.attr.state_enabled}, shape(hr_control_disabled_container, 0));
        fill.addState(new int[] {android.R.attr.state_pressed}, shape(kind[1], kind[4]));
        fill.addState(new int[0], shape(kind[0], kind[4]));
        // With no mask, the ripple is clipped to the rounded fill beneath it.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(getColor(kind[2])), fill, null));
        button.setTextColor(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, {}},
            new int[] {getColor(hr_control_disabled_content), getColor(kind[3])}));
        // Buttons built while busy start disabled; the redraw after the work builds them again
        // enabled.
        button.setEnabled(busy == null);
        button.setOnClickListener(click);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        content.addView(button, params);
        return button;
    }

    private GradientDrawable shape(int fill, int outline) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(8));
        shape.setColor(getColor(fill));
        // An outline of 0 means no stroke, as for primary buttons.
        if (outline != 0) shape.setStroke(dp(1), getColor(outline));
        return shape;
    }

    /**
     * Converts dp to pixels: 12 dp is 24 px at density 2.0 and 18 px at 1.5.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
