/*
 * An Action with three kinds. Kind 0 is the failure path of the biometric prompt: it falls back to
 * the master-password dialog. Kind 1 completes quick-unlock setup after a master-password unlock by
 * reporting true. Kind 2 syncs the vault with the server and reports null, or the error message,
 * to the callback, which may be null.
 */
package app.vault;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import autofill.AutofillHelpers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DialogCancelListener implements Function0<Unit> {

    public final Function1 callback;
    public final int kind;
    public final Activity activity;

    public DialogCancelListener(Function1 callback, int kind) {
        this(callback, kind, null);
    }

    public DialogCancelListener(Function1 callback, int kind, Activity activity) {
        this.callback = callback;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Unit invoke() {
        switch (kind) {
            case 0:
                AutofillHelpers.showMasterPasswordDialog(activity, callback);
                break;
            case 1:
                callback.invoke(Boolean.TRUE);
                break;
            default:
                String error = sync();
                if (callback != null) {
                    callback.invoke(error);
                }
        }
        return Unit.INSTANCE;
    }

    /**
     * Uploads the dirty entries and the gone ids, then merges what the server changed since the
     * newest updatedAt known here. The server only ever sees the encrypted "data".
     */
    private static String sync() {
        synchronized (VaultCache.syncLock) {
            SharedPreferences prefs = VaultCache.prefs;
            String token = prefs.getString("token", null);
            if (token == null) {
                return "Nicht angemeldet";
            }
            try {
                JSONObject cache = VaultCache.readCache();
                HashSet dirty = VaultCache.getStringSetCopy("dirty");
                HashSet gone = VaultCache.getStringSetCopy("gone");
                JSONArray changes = new JSONArray();
                long since = 0;
                for (Iterator<String> ids = cache.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    JSONObject item = cache.getJSONObject(id);
                    since = Math.max(since, item.optLong("updatedAt"));
                    if (dirty.contains(id)) {
                        changes.put(new JSONObject().put("id", id).put("data", item.getString("data")));
                    }
                }
                JSONObject body = new JSONObject().put("since", since).put("changes", changes).put("deleted", new JSONArray(gone));
                JSONArray received = ApiClient.request(VaultCache.serverUrl(), "POST", "/api/sync", body, token).getJSONArray("entries");
                synchronized (VaultCache.INSTANCE) {
                    // Read again: an entry saved while the request ran must not be lost.
                    JSONObject merged = VaultCache.readCache();
                    for (int i = 0; i < received.length(); i++) {
                        JSONObject entry = received.getJSONObject(i);
                        String id = entry.getString("id");
                        JSONObject local = merged.optJSONObject(id);
                        if (entry.optBoolean("deleted")) {
                            merged.remove(id);
                        } else if (local == null || local.optLong("updatedAt") < entry.getLong("updatedAt")) {
                            merged.put(id, new JSONObject().put("data", entry.getString("data")).put("updatedAt", entry.getLong("updatedAt")));
                        }
                    }
                    HashSet stillDirty = VaultCache.getStringSetCopy("dirty");
                    for (int i = 0; i < changes.length(); i++) {
                        stillDirty.remove(changes.getJSONObject(i).getString("id"));
                    }
                    HashSet stillGone = VaultCache.getStringSetCopy("gone");
                    stillGone.removeAll(gone);
                    prefs.edit().putString("cache", merged.toString()).putStringSet("dirty", stillDirty).putStringSet("gone", stillGone).apply();
                    VaultCache.loadEntries();
                }
                return null;
            } catch (ApiException e) {
                if (e.code == 401) {
                    prefs.edit().remove("token").apply();
                }
                return e.getMessage();
            } catch (Exception e) {
                return e.getMessage() != null ? e.getMessage() : "Abgleich fehlgeschlagen";
            }
        }
    }
}
