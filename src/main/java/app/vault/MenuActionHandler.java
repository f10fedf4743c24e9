package app.vault;

import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import app.concurrent.BackgroundThread;
import autofill.AutofillHelpers;
import site.serverlabor.passmobil.EditActivity;
import site.serverlabor.passmobil.MainActivity;

public final class MenuActionHandler implements Function1, Function0 {
    public final int action;
    public final MainActivity activity;

    public MenuActionHandler(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public Object invoke() {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 1: {
                mainActivity.setBusy(false);
                return Unit.INSTANCE;
            }
            case 2: {
                mainActivity.setBusy(true);
                return Unit.INSTANCE;
            }
            case 3: {
                try {
                    mainActivity.startActivity(new Intent("android.settings.REQUEST_SET_AUTOFILL_SERVICE", Uri.parse("package:" + mainActivity.getPackageName())));
                } catch (Exception e) {
                    AutofillHelpers.showToast(mainActivity, "Bitte in den Einstellungen unter „Autofill-Dienst“ PassMobil wählen");
                }
                return Unit.INSTANCE;
            }
            default: {
                mainActivity.startActivity(new Intent(mainActivity, EditActivity.class));
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object obj) {
        if (((Boolean) obj).booleanValue()) {
            MainActivity mainActivity = this.activity;
            mainActivity.refreshing = false;
            mainActivity.refresh();
            DialogCancelListener backgroundTask = new DialogCancelListener(new UiPostCallback(mainActivity, false), 2);
            BackgroundThread backgroundThread = new BackgroundThread(backgroundTask);
            backgroundThread.start();
        }
        return Unit.INSTANCE;
    }
}
