/*
 * Dialog click handler with two modes set by the constructor. Mode 0 deletes the entry: it drops
 * it from the cached JSON and the in-memory map, takes its id out of the "dirty" set and puts it
 * in the "gone" set, starts a sync and closes the editor. Mode 1 serves the entry's menu in the
 * main list, copying its password or user name or opening it for editing.
 */
package app.vault;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import autofill.AutofillHelpers;
import java.util.HashSet;
import org.json.JSONObject;
import runtime.Assertions;
import site.serverlabor.passmobil.EditActivity;
import site.serverlabor.passmobil.MainActivity;
import app.concurrent.BackgroundThread;

public final class EntryMenuListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final VaultEntry entry;
    public final Activity activityRef;

    public EntryMenuListener(VaultEntry vaultEntry, EditActivity editActivity) {
        mode = 0;
        entry = vaultEntry;
        activityRef = editActivity;
    }

    public EntryMenuListener(MainActivity mainActivity, VaultEntry vaultEntry) {
        mode = 1;
        activityRef = mainActivity;
        entry = vaultEntry;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        switch (this.mode) {
            case 0:
                VaultEntry vaultEntry = this.entry;
                final EditActivity editActivity = (EditActivity) this.activityRef;
                final VaultCache instance = VaultCache.INSTANCE;
                String id = vaultEntry.id;
                // Drop the entry locally and mark it as deleted for the next sync.
                synchronized (instance) {
                    JSONObject cache = VaultCache.readCache();
                    cache.remove(id);
                    SharedPreferences prefs = VaultCache.prefs;
                    if (prefs == null) {
                        Assertions.throwUninitialized("prefs");
                        throw null;
                    }
                    // The new cache and both sets go through one editor and are applied
                    // asynchronously.
                    SharedPreferences.Editor editor = prefs.edit().putString("cache", cache.toString());
                    HashSet dirty = VaultCache.getStringSetCopy("dirty");
                    dirty.remove(id);
                    SharedPreferences.Editor editor2 = editor.putStringSet("dirty", dirty);
                    HashSet gone = VaultCache.getStringSetCopy("gone");
                    gone.add(id);
                    editor2.putStringSet("gone", gone).apply();
                    VaultCache.entries.remove(id);
                    // The sync runs on its own thread, so finishing the activity below does not
                    // wait for it.
                    DialogCancelListener syncTask = new DialogCancelListener(null, 2);
                    new BackgroundThread(syncTask).start();
                }
                editActivity.finish();
                break;
            default:
                final MainActivity mainActivity = (MainActivity) this.activityRef;
                final VaultEntry entry = this.entry;
                VaultCache.INSTANCE.touch();
                // Item 0 copies the password, 1 the user name, and 2 opens EditActivity with the
                // entry's id as the "id" extra; other indexes do nothing.
                switch (n) {
                    case 2:
                        Intent intent = new Intent(mainActivity, EditActivity.class);
                        intent.putExtra("id", entry.id);
                        mainActivity.startActivity(intent);
                        break;
                    case 1:
                        AutofillHelpers.copyToClipboard(mainActivity, "Benutzername", entry.getUsername());
                        break;
                    case 0:
                        String optString2 = entry.json.optString("password");
                        Assertions.checkExpressionNotNull(optString2, "optString(...)");
                        AutofillHelpers.copyToClipboard(mainActivity, "Passwort", optString2);
                        break;
                }
        }
    }
}
