package app.vault;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import site.serverlabor.passmobil.MainActivity;

public final class UiPostCallback implements Function1 {
    public final MainActivity activity;
    public final boolean showSuccess;

    public UiPostCallback(MainActivity activity, boolean showSuccess) {
        this.activity = activity;
        this.showSuccess = showSuccess;
    }

    @Override
    public final Object invoke(Object resultMessage) {
        String message = (String) resultMessage;
        MainActivity activity = this.activity;
        boolean showSuccess = this.showSuccess;
        activity.runOnUiThread(new StatusMessageRunnable(activity, message, showSuccess));
        return Unit.INSTANCE;
    }
}
