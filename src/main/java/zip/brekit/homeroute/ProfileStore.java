/*
 * Keeps two records in an EncryptedStore, the active profile and the pending enrollment, and
 * treats them as mutually exclusive. loadState reads both in one getAll call, fails if both exist,
 * and otherwise parses whichever is present through the profile and enrollment JSON readers.
 * activateProfile writes the profile and removes the pending record in a single putAndRemove call;
 * savePending returns whatever putIfAbsent reports.
 */
package zip.brekit.homeroute;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/** Stores the active profile and the pending enrollment as separate encrypted records. */
final class ProfileStore {
    private static final String ACTIVE = "active_profile";
    private static final String PENDING = "pending_enrollment";
    private final EncryptedStore store;

    ProfileStore(Context context) { store = new EncryptedStore(context); }

    State loadState() throws Exception {
        Map<String, String> records = store.getAll(ACTIVE, PENDING);
        String active = records.get(ACTIVE);
        String pending = records.get(PENDING);
        if (active != null && pending != null)
            throw new IllegalStateException("active and pending profiles coexist");
        // Either field may be null, and both are null when neither record exists; a stored profile
        // that fails validation throws here.
        return new State(active == null ? null : EnrollmentProfile.fromStored(new JSONObject(active)),
                pending == null ? null : PendingEnrollment.fromJson(new JSONObject(pending)));
    }

    void activateProfile(EnrollmentProfile profile) throws Exception {
        store.putAndRemove(ACTIVE, profile.toJson().toString(), PENDING);
    }

    boolean savePending(PendingEnrollment pending) throws Exception {
        return store.putIfAbsent(PENDING, pending.toJson().toString(), ACTIVE, PENDING);
    }

    void clearPending() { store.remove(PENDING); }

    /** Clears every record and destroys the encryption key. */
    void clearAll() throws Exception { store.clearAndDestroyKey(); }

    /**
     * Parsed result of loadState, which never sets both fields.
     */
    static final class State {
        final EnrollmentProfile profile;
        final PendingEnrollment pending;
        State(EnrollmentProfile profile, PendingEnrollment pending) {
            this.profile = profile;
            this.pending = pending;
        }
    }
}
