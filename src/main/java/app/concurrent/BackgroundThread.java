/*
 * Runs a Function0 (a Kotlin () -> Unit) on a new thread of its own, so that network and key
 * derivation work stays off the UI thread.
 */
package app.concurrent;

import kotlin.jvm.functions.Function0;

public final class BackgroundThread extends Thread {

    public final Function0 action;

    public BackgroundThread(Function0 action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.invoke();
    }
}
