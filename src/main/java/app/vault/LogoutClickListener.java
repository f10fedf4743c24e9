package app.vault;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.KeyStore;

import app.concurrent.BackgroundThread;
import runtime.Assertions;
import site.serverlabor.passmobil.LoginActivity;
import site.serverlabor.passmobil.MainActivity;

public final class LogoutClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        VaultCache cache = VaultCache.INSTANCE;
        SharedPreferences sharedPreferences = VaultCache.prefs;
        if (sharedPreferences == null) {
            Assertions.fail("prefs");
            throw null;
        }
        String string = sharedPreferences.getString("token", null);
        String server = VaultCache.serverUrl();
        if (string != null) {
            MultiCallback logoutTask = new MultiCallback(server, string, 4);
            BackgroundThread thread = new BackgroundThread(logoutTask);
            thread.start();
        }
        cache.lock();
        SharedPreferences preferences = VaultCache.prefs;
        if (preferences != null) {
            // Keep only the server address so the login screen can prefill it.
            preferences.edit().clear().putString("server", server).apply();
            try {
                KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
                instance.load(null);
                instance.deleteEntry("passmobil_unlock");
            } catch (Exception e) {
            }
            MainActivity activity = this.activity;
            activity.startActivity(new Intent(activity, LoginActivity.class));
            activity.finish();
            return;
        } else {
            Assertions.fail("prefs");
            throw null;
        }
    }
}
