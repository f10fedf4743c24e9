package app.vault;

import android.content.Intent;
import android.content.SharedPreferences;

import autofill.AutofillHelpers;
import runtime.Assertions;
import site.serverlabor.passmobil.LoginActivity;
import site.serverlabor.passmobil.MainActivity;

public final class StatusMessageRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;
    public final boolean showSuccess;

    public StatusMessageRunnable(MainActivity activity, String message, boolean showSuccess) {
        this.activity = activity;
        this.message = message;
        this.showSuccess = showSuccess;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            VaultCache vaultCache = VaultCache.INSTANCE;
            SharedPreferences sharedPreferences = VaultCache.prefs;
            if (sharedPreferences != null) {
                if (sharedPreferences.getString("token", null) == null) {
                    AutofillHelpers.showToast(activity, "Bitte neu anmelden");
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                    return;
                }
                String str = this.message;
                if (str != null) {
                    AutofillHelpers.showToast(activity, str);
                } else if (this.showSuccess) {
                    AutofillHelpers.showToast(activity, "Abgeglichen");
                }
                if (vaultCache.isUnlocked()) {
                    activity.refresh();
                    return;
                }
                return;
            }
            Assertions.fail("prefs");
            throw null;
        }
    }
}
