/*
 * Holds the unlocked vault in static state: the master key, the decrypted entries by id and the
 * last access time, backed by a SharedPreferences store that must be assigned to prefs first.
 * login derives the master key and stores the account settings. unlock copies a key in and
 * decrypts the stored cache into entries. saveEntry encrypts one entry back, marks it dirty and
 * starts a background task. The instance methods synchronize on INSTANCE, and isUnlocked drops the
 * key after five idle minutes.
 */
package app.vault;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

import app.model.StringUtils;
import autofill.AutofillHelpers;
import autofill.CollectionUtils;
import kotlin.collections.SetsKt;
import kotlin.Pair;
import app.concurrent.BackgroundThread;
import runtime.Assertions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class VaultCache {
    public static final VaultCache INSTANCE;
    /**
     * Decrypted entries by id in cache order; loadEntries and saveEntry fill it and lock empties
     * it.
     */
    public static final LinkedHashMap entries;
    public static final Object syncLock;
    /**
     * Each method here that reads prefs calls throwUninitialized while it is still null.
     */
    public static SharedPreferences prefs;

    /**
     * Master key while unlocked and null when locked; lock zeroes this array, so unlock stores its
     * own copy rather than the caller's array.
     */
    public static byte[] key;
    /**
     * Milliseconds from elapsedRealtime, so changes to the wall clock do not affect the idle
     * timeout.
     */
    public static long lastAccess;

    static {
        VaultCache vaultCache = new VaultCache();
        INSTANCE = vaultCache;
        entries = new LinkedHashMap();
        syncLock = new Object();
    }

    /**
     * Parses the "cache" preference, which maps each entry id to an object whose "data" holds the
     * encrypted entry. A missing value gives an empty object, and malformed JSON is rethrown
     * unchecked.
     */
    public static JSONObject readCache() {
        try {
            SharedPreferences sharedPreferences = prefs;
            if (sharedPreferences == null) {
                Assertions.throwUninitialized("prefs");
                throw null;
            }
            String string = sharedPreferences.getString("cache", "{}");
            return new JSONObject(string == null ? "{}" : string);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Does nothing while locked. Each entry is decrypted with the key and its own id, the same id
     * that saveEntry passes to encrypt.
     */
    public static void loadEntries() {
        byte[] currentKey = key;
        if (currentKey == null) {
            return;
        }
        JSONObject cache = readCache();
        LinkedHashMap cachedEntries = entries;
        // Clearing first also removes from memory any entries that are no longer in the stored
        // cache.
        cachedEntries.clear();
        Iterator<String> ids = cache.keys();
        Assertions.checkExpressionValue(ids, "keys(...)");
        while (ids.hasNext()) {
            String id = ids.next();
            try {
                Assertions.checkNotNull(id);
                cachedEntries.put(id, new VaultEntry(id, new JSONObject(CryptoUtils.decrypt(currentKey, id, cache.getJSONObject(id).getString("data")))));
            } catch (Exception ignored) {
                // Entries that cannot be decrypted are skipped
            }
        }
    }

    public static String serverUrl() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Assertions.throwUninitialized("prefs");
            throw null;
        }
        String string = sharedPreferences.getString("server", null);
        // Falls back to a fixed default address when no server has been saved yet.
        return string == null ? "https://vault.example" : string;
    }

    /**
     * Returns a new HashSet because the set from getStringSet must not be modified; callers can
     * change the copy and write it back.
     */
    public static HashSet getStringSetCopy(String name) {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences == null) {
            Assertions.throwUninitialized("prefs");
            throw null;
        }
        Set emptySet = SetsKt.emptySet();
        Set<String> stringSet = sharedPreferences.getStringSet(name, emptySet);
        return new HashSet(stringSet != null ? stringSet : emptySet);
    }

    /**
     * Derives the master key from the password, then registers or logs in and returns the key;
     * network and JSON failures are rethrown unchecked. The username is trimmed and lowercased, so
     * " User1 " and "user1" name the same account.
     */
    public static byte[] login(String server, String user, char[] password, boolean register, String inviteCode) {
        try {
            byte[] masterKey;
            String salt;
            String token;
            int iterations;
            Assertions.checkParameter(server, "server");
            Assertions.checkParameter(user, "user");
            String username = StringUtils.trim(user).toString().toLowerCase(Locale.ROOT);
            Assertions.checkExpressionValue(username, "toLowerCase(...)");
            String device = Build.MODEL;
            if (device == null) {
                device = "Android";
            }
            // Registration draws a new random 16-byte salt and fixes 600000 iterations, while
            // login first asks the server for the salt and iteration count.
            if (register) {
                byte[] saltBytes = new byte[16];
                CryptoUtils.random.nextBytes(saltBytes);
                salt = AutofillHelpers.toHex(saltBytes);
                // deriveKey gives a pair: the first part is kept locally as the master key, and
                // only the second part, the authKey, goes to the server.
                Pair derived = CryptoUtils.deriveKey(password, salt, 600000);
                masterKey = (byte[]) derived.getFirst();
                token = ApiClient.request(server, "POST", "/api/register", new JSONObject().put("username", username).put("salt", salt).put("iterations", 600000).put("authKey", (String) derived.getSecond()).put("inviteCode", StringUtils.trim(inviteCode).toString()).put("device", device), null).getString("token");
                Assertions.checkExpressionValue(token, "getString(...)");
                iterations = 600000;
            } else {
                JSONObject prelogin = ApiClient.request(server, "POST", "/api/prelogin", new JSONObject().put("username", username), null);
                salt = prelogin.getString("salt");
                Assertions.checkExpressionValue(salt, "getString(...)");
                iterations = prelogin.getInt("iterations");
                Pair derived = CryptoUtils.deriveKey(password, salt, iterations);
                masterKey = (byte[]) derived.getFirst();
                token = ApiClient.request(server, "POST", "/api/login", new JSONObject().put("username", username).put("authKey", (String) derived.getSecond()).put("device", device), null).getString("token");
                Assertions.checkExpressionValue(token, "getString(...)");
            }
            SharedPreferences sharedPreferences = prefs;
            if (sharedPreferences != null) {
                // clear() drops every earlier setting, including the cached entries, the dirty and
                // gone sets and any wrapped key, before the new account is stored. The server is
                // saved without a trailing '/', and the verifier is "ok" encrypted under the new
                // key.
                sharedPreferences.edit().clear().putString("server", StringUtils.removeTrailingChar(server, '/')).putString("username", username).putString("salt", salt).putInt("iterations", iterations).putString("token", token).putString("verifier", CryptoUtils.encrypt(masterKey, "verifier", "ok")).apply();
                return masterKey;
            }
            Assertions.throwUninitialized("prefs");
            throw null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stores a wrapped master key as Base64 without line breaks (flag 2). If either argument is
     * null, both values are removed, so the pair is always written or cleared together.
     */
    public static void saveWrappedKey(byte[] iv, byte[] ciphertext) {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (iv != null && ciphertext != null) {
                edit.putString("wrapIv", Base64.encodeToString(iv, 2)).putString("wrapCt", Base64.encodeToString(ciphertext, 2));
            } else {
                edit.remove("wrapIv").remove("wrapCt");
            }
            edit.apply();
            return;
        }
        Assertions.throwUninitialized("prefs");
        throw null;
    }

    public final synchronized List getAllEntries() {
        touch();
        // Listing counts as activity and resets the idle timer; the entries are returned in
        // NameComparator order.
        return CollectionUtils.sortedWith(entries.values(), new NameComparator());
    }

    public final synchronized boolean isUnlocked() {
        // Lock automatically after five minutes without access
        if (key != null && SystemClock.elapsedRealtime() - lastAccess > 300000) {
            // Example: with lastAccess at 1000 ms, a call at 301001 ms is 300001 ms later, over
            // the limit, so the vault locks.
            lock();
        }
        return key != null;
    }

    public final synchronized void lock() {
        byte[] currentKey = key;
        if (currentKey != null) {
            // Zeroes the key bytes so the array no longer holds the key once the reference is
            // dropped.
            Arrays.fill(currentKey, 0, currentKey.length, (byte) 0);
        }
        key = null;
        entries.clear();
    }

    /**
     * Does nothing while locked. It encrypts the entry into the stored cache, adds its id to
     * "dirty" and removes it from "gone" in one apply. It then updates memory and starts a kind-2
     * DialogCancelListener on a BackgroundThread.
     */
    public final synchronized void saveEntry(VaultEntry vaultEntry) {
        try {
            byte[] currentKey = key;
            if (currentKey == null) {
                return;
            }
            touch();
            JSONObject cache = readCache();
            String id = vaultEntry.id;
            // The entry is encrypted with its own id, and updatedAt is written as 0 for a local
            // change.
            cache.put(id, new JSONObject().put("data", CryptoUtils.encrypt(currentKey, id, vaultEntry.json.toString())).put("updatedAt", 0));
            SharedPreferences sharedPreferences = prefs;
            if (sharedPreferences == null) {
                Assertions.throwUninitialized("prefs");
                throw null;
            }
            SharedPreferences.Editor putString = sharedPreferences.edit().putString("cache", cache.toString());
            HashSet dirtyIds = getStringSetCopy("dirty");
            dirtyIds.add(id);
            SharedPreferences.Editor putStringSet = putString.putStringSet("dirty", dirtyIds);
            HashSet goneIds = getStringSetCopy("gone");
            goneIds.remove(id);
            putStringSet.putStringSet("gone", goneIds).apply();
            entries.put(id, vaultEntry);
            new BackgroundThread(new DialogCancelListener(null, 2)).start();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final synchronized void touch() {
        lastAccess = SystemClock.elapsedRealtime();
    }

    public final synchronized void unlock(byte[] newKey) {
        Assertions.checkParameter(newKey, "k");
        // The private copy keeps the stored key independent of the caller's array; loadEntries
        // then fills entries with this key.
        byte[] copyOf = Arrays.copyOf(newKey, newKey.length);
        Assertions.checkExpressionValue(copyOf, "copyOf(...)");
        key = copyOf;
        touch();
        loadEntries();
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception pass through unchanged, and the return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
