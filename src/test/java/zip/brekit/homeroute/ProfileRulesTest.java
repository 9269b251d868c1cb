/*
 * Checks the layers beneath the screen without the activity: resource naming, the rules
 * EnrollmentProfile applies to a server answer, and the encrypted records ProfileStore keeps. It
 * also checks how the coordinator hands out generations and reports stale, tunnel and store
 * failures through fake effects.
 */
package zip.brekit.homeroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static zip.brekit.homeroute.ProfileOperationCoordinator.NO_GENERATION;

import android.content.Context;
import android.content.SharedPreferences;

import com.wireguard.crypto.KeyPair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zip.brekit.homeroute.ProfileOperationCoordinator.ExitStatus;
import zip.brekit.homeroute.ProfileOperationCoordinator.Operation;
import zip.brekit.homeroute.ProfileOperationCoordinator.RestoreStatus;
import zip.brekit.homeroute.stubs.AndroidKeyStoreProvider;
import zip.brekit.homeroute.stubs.EnrollmentServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences records = context.getSharedPreferences("homeroute_secure", Context.MODE_PRIVATE);
    private final PendingEnrollment pending = PendingEnrollment.create("HR-4821", "Pixel");
    private final ProfileStore store = new ProfileStore(context);
    /**
     * A coordinator of its own, so its generations and tunnel record stay apart from the
     * application's.
     */
    private final ProfileOperationCoordinator coordinator = new ProfileOperationCoordinator();

    static JSONObject answer() throws Exception {
        // The enrollment stub's answer built around a fresh server public key; tests edit copies
        // of it to break one rule each.
        return EnrollmentServer.profile(2, new KeyPair().getPublicKey().toBase64());
    }

    private void activate() throws Exception {
        // The keystore provider must be installed before the first record is sealed.
        AndroidKeyStoreProvider.install();
        store.activateProfile(EnrollmentProfile.fromServer(answer().toString(), pending.privateKey));
    }

    /** A tunnel that may ignore stops; a store that may fail to clear. */
    private static class Effects implements ProfileOperationCoordinator.RestoreEffects,
            ProfileOperationCoordinator.ExitEffects {
        /**
         * The tunnel starts up. With stopIgnored true a forced stop leaves it up, and clearFails
         * makes clearing the store throw.
         */
        boolean up = true, stopIgnored = true, clearFails;

        @Override public boolean isTunnelUp() { return up; }
        @Override public boolean isTunnelDown() { return !up; }
        /**
         * Starting from true, a stopIgnored of true keeps up true, so the stop is ignored; false
         * turns it off.
         */
        @Override public void forceTunnelDown() { up &= stopIgnored; }
        @Override public void clearSecureStore() throws IOException {
            if (clearFails) throw new IOException("store write failed");
        }
    }

    /**
     * Each R field must name its own resource, with dots in entry names written as underscores, so
     * a statically imported constant points where its name says.
     */
    @Test public void everyIdInRNamesItsResource() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field id : type.getFields())
                assertEquals(id.getName(), context.getResources().getResourceEntryName(id.getInt(null)).replace('.', '_'));
    }

    @Test public void refusesAWrongVersionBlankFieldUnsafeHostOrBadKey() throws Exception {
        JSONObject noVersion = answer();
        noVersion.remove("protocol_version");
        // Each answer breaks one rule: a missing or wrong protocol version, a blank device id, an
        // empty DNS entry, a bracketed IPv6 host, a host that carries a newline and a second
        // config line, and a server key that isn't a key.
        for (JSONObject bad : new JSONObject[] {noVersion, answer().put("protocol_version", 2),
                answer().put("device_id", " "), answer().put("dns", new JSONArray().put("")),
                answer().put("endpoint_host", "[fd00::1]"), answer().put("endpoint_host", "host\nDNS = 1.1.1.1"),
                answer().put("server_public_key", "not-a-key")}) {
            assertThrows(Exception.class, () -> EnrollmentProfile.fromServer(bad.toString(), pending.privateKey));
        }
    }

    @Test public void profileIsStoredEncryptedAndClearAllDestroysItsKey() throws Exception {
        activate();
        // savePending refuses once a profile is stored, and the private key never appears in the
        // raw preference values.
        assertFalse(store.savePending(pending));
        assertFalse(records.getAll().toString().contains(pending.privateKey));

        store.clearAll();
        assertTrue(records.getAll().isEmpty());
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // clearAll also removes the keystore alias, so later records get a new key.
        assertFalse(keys.containsAlias("homeroute_records"));
    }

    @Test public void loadStateRefusesCoexistingOrTamperedRecords() throws Exception {
        activate();
        // Writes a pending record beside the profile; "none" names no record, so nothing is
        // removed, and loadState must refuse the pair.
        new EncryptedStore(context).putAndRemove("pending_enrollment", pending.toJson().toString(), "none");
        assertThrows(IllegalStateException.class, store::loadState);

        store.clearPending();
        String sealed = records.getString("active_profile", null);
        // The first 16 Base64 characters carry the 12-byte IV, so index 30 lies in the ciphertext
        // and tag; swapping that character for A or B makes GCM authentication fail.
        records.edit().putString("active_profile", sealed.replace(sealed.charAt(30), sealed.charAt(30) == 'A' ? 'B' : 'A')).commit();
        assertThrows(Exception.class, store::loadState);
    }

    @Test public void coordinatorRefusesASecondBeginUntilTheFirstFinishes() {
        long first = coordinator.begin(Operation.RESTORE);
        // While the first operation is active, any begin returns NO_GENERATION.
        assertEquals(NO_GENERATION, coordinator.begin(Operation.EXIT));
        // Finishing with a different generation is refused and leaves the first one active.
        assertFalse(coordinator.finish(first + 1));
        assertTrue(coordinator.finish(first));
        assertTrue(coordinator.begin(Operation.EXIT) > first);
    }

    @Test public void restoreAndExitReportStaleTunnelAndStoreFailures() {
        long superseded = coordinator.begin(Operation.RESTORE);
        Effects finishedDuringStop = new Effects() {
            // Finishing the generation during the stop makes the restore stale: the tunnel reads
            // as down only if finish succeeded, and the store must then be left alone.
            @Override public void forceTunnelDown() { up = !coordinator.finish(superseded); }
            @Override public void clearSecureStore() { throw new AssertionError("store cleared"); }
        };
        assertEquals(RestoreStatus.STALE, coordinator.performRestore(superseded, false, true, finishedDuringStop).status);

        Effects effects = new Effects();
        long generation = coordinator.begin(Operation.RESTORE);
        assertEquals(RestoreStatus.STALE, coordinator.performRestore(generation + 1, false, true, effects).status);
        // The stop is ignored, so the tunnel stays up and restore reports a tunnel failure.
        assertEquals(RestoreStatus.TUNNEL_FAILURE, coordinator.performRestore(generation, false, true, effects).status);
        effects.clearFails = true;
        // With a profile reported, the running tunnel is not a failure, so the failing clear
        // decides the status.
        assertEquals(RestoreStatus.STORE_FAILURE, coordinator.performRestore(generation, true, true, effects).status);
        coordinator.finish(generation);

        generation = coordinator.begin(Operation.EXIT);
        assertEquals(ExitStatus.STALE, coordinator.performExit(generation + 1, effects).status);
        // Exit needs the tunnel down, and the ignored stop fails it first.
        assertEquals(ExitStatus.TUNNEL_FAILURE, coordinator.performExit(generation, effects).status);
        effects.stopIgnored = false;
        // Now the stop works but the clear fails; the coordinator still records the tunnel as
        // down, as isTunnelAtTarget(false) shows.
        assertEquals(ExitStatus.STORE_FAILURE, coordinator.performExit(generation, effects).status);
        assertTrue(coordinator.isTunnelAtTarget(false));
    }
}
