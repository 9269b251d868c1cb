/*
 * Keeps string records in a private preferences file, each sealed with AES-GCM under one 256-bit
 * key that lives in the Android keystore and is created on first use. A write seals the value,
 * stores Base64 of the IV followed by the ciphertext and tag, and commits synchronously, throwing
 * if the commit is refused. A read reverses this and throws when a record fails authentication.
 * Every public method is synchronized on the instance, and clearAndDestroyKey wipes the records
 * before it drops the key.
 */
package zip.brekit.homeroute;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Records in private preferences, each sealed with AES/GCM under a key in the Android keystore. */
final class EncryptedStore {
    private static final String KEYSTORE = "AndroidKeyStore", KEY_ALIAS = "homeroute_records";
    /**
     * decrypt takes the IV from the front of every record; its 12 bytes fill the first 16 Base64
     * characters.
     */
    private static final int IV_LENGTH = 12;
    private final SharedPreferences preferences;

    EncryptedStore(Context context) {
        preferences = context.getSharedPreferences("homeroute_secure", Context.MODE_PRIVATE);
    }

    /** Keys without a record are left out; a record that doesn't decrypt throws. */
    synchronized Map<String, String> getAll(String... keys) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (String key : keys) {
            String sealed = preferences.getString(key, null);
            // Keys with no record are skipped rather than mapped to null.
            if (sealed != null) values.put(key, decrypt(sealed));
        }
        return values;
    }

    synchronized void putAndRemove(String key, String value, String removeKey) throws Exception {
        // The write and the removal go through one editor, so a single commit applies them
        // together.
        commit(preferences.edit().putString(key, encrypt(value)).remove(removeKey));
    }

    /** Writes, and returns true, only when none of keys holds a record. */
    synchronized boolean putIfAbsent(String key, String value, String... keys) throws Exception {
        // A record under any listed key blocks the write; the key being written is checked only if
        // it is one of them.
        for (String existing : keys) if (preferences.contains(existing)) return false;
        commit(preferences.edit().putString(key, encrypt(value)));
        return true;
    }

    synchronized void remove(String key) { commit(preferences.edit().remove(key)); }

    /** The next write generates a new key. */
    synchronized void clearAndDestroyKey() throws Exception {
        // Records go first; once the alias is deleted, nothing sealed under the old key could be
        // read again.
        commit(preferences.edit().clear());
        KeyStore keyStore = keyStore();
        if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS);
    }

    private static void commit(SharedPreferences.Editor editor) {
        // commit blocks until the file is written and returns false on failure, which becomes an
        // exception here so a lost write is never silent.
        if (!editor.commit()) throw new IllegalStateException("secure store write failed");
    }

    private static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore chooses the IV, stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte value gives 5 bytes of ciphertext plus a 16-byte tag, so the record is
        // 12 + 21 = 33 bytes, or 44 Base64 characters.
        byte[] record = ByteBuffer.allocate(IV_LENGTH + sealed.length).put(cipher.getIV()).put(sealed).array();
        return Base64.encodeToString(record, Base64.NO_WRAP);
    }

    private static String decrypt(String stored) throws Exception {
        byte[] record = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV comes from the first 12 bytes and the rest is ciphertext plus a 128-bit tag, so
        // any changed byte makes doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, record, 0, IV_LENGTH));
        return new String(cipher.doFinal(record, IV_LENGTH, record.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws Exception {
        // getKey returns null while the alias is absent, on first use or after clearAndDestroyKey,
        // and a new key is then generated.
        SecretKey key = (SecretKey) keyStore().getKey(KEY_ALIAS, null);
        if (key != null) return key;
        KeyGenerator generator = KeyGenerator.getInstance("AES", KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // The keystore must be loaded before use; the Android keystore takes no input stream, so
        // null is passed.
        keyStore.load(null);
        return keyStore;
    }
}
