package app.vault;

import app.common.ResultCallback;
import app.common.UnitValue;
import site.serverlabor.passmobil.MainActivity;

public final class UiPostCallback implements ResultCallback {
    public final MainActivity activity;
    public final boolean showSuccess;

    public UiPostCallback(MainActivity activity, boolean showSuccess) {
        this.activity = activity;
        this.showSuccess = showSuccess;
    }

    @Override
    public final Object onResult(Object resultMessage) {
        String message = (String) resultMessage;
        int marker = MainActivity.initMarker;
        MainActivity activity = this.activity;
        boolean showSuccess = this.showSuccess;
        activity.runOnUiThread(new StatusMessageRunnable(activity, message, showSuccess));
        return UnitValue.INSTANCE;
    }
}
