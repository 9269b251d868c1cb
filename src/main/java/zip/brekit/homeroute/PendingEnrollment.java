/*
 * Captures an enrollment before the server answers: the trimmed pairing code, the device name, a
 * newly generated WireGuard key pair in Base64 and a random UUID idempotency key. create makes a
 * fresh one, while toJson and fromJson round-trip it through a record with the same five keys, so
 * a reloaded enrollment reuses the same key pair and idempotency key instead of generating new
 * ones.
 */
package zip.brekit.homeroute;

import com.wireguard.crypto.KeyPair;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Enrollment in progress: pairing code, fresh key pair and idempotency key. */
final class PendingEnrollment {
    final String code, deviceName, privateKey, publicKey, idempotencyKey;

    private PendingEnrollment(String code, String deviceName, String privateKey, String publicKey,
            String idempotencyKey) {
        this.code = code;
        this.deviceName = deviceName;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.idempotencyKey = idempotencyKey;
    }

    static PendingEnrollment create(String code, String deviceName) {
        // Only the code is trimmed and checked; deviceName is kept exactly as given.
        String normalizedCode = code.trim();
        if (normalizedCode.isEmpty()) throw new IllegalArgumentException("pairing code is required");
        KeyPair keys = new KeyPair();
        return new PendingEnrollment(normalizedCode, deviceName, keys.getPrivateKey().toBase64(),
                keys.getPublicKey().toBase64(), UUID.randomUUID().toString());
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", code).put("device_name", deviceName)
                .put("private_key", privateKey).put("public_key", publicKey)
                .put("idempotency_key", idempotencyKey);
    }

    /**
     * Applies no trimming or blank checks on reload; getString throws JSONException for a missing
     * key.
     */
    static PendingEnrollment fromJson(JSONObject object) throws JSONException {
        return new PendingEnrollment(object.getString("code"), object.getString("device_name"),
                object.getString("private_key"), object.getString("public_key"),
                object.getString("idempotency_key"));
    }
}
