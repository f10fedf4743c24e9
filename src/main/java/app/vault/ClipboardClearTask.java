/*
 * Clears the clipboard's primary clip, but only while its first item's text still equals the
 * string given at construction, so a newer copy made meanwhile is left in place; any exception
 * from the clipboard is swallowed.
 */
package app.vault;

import android.content.ClipData;
import android.content.ClipboardManager;

import runtime.Assertions;

public final class ClipboardClearTask implements Runnable {

    public final ClipboardManager clipboardManager;

    public final String copiedText;

    public ClipboardClearTask(ClipboardManager clipboardManager, String copiedText) {
        this.clipboardManager = clipboardManager;
        this.copiedText = copiedText;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CharSequence text;
        ClipboardManager clipboardManager = this.clipboardManager;
        String copiedText = this.copiedText;
        try {
            ClipData primaryClip = clipboardManager.getPrimaryClip();
            // No clip, no first item or an item without text all become null before the comparison
            // below.
            ClipData.Item itemAt = primaryClip != null ? primaryClip.getItemAt(0) : null;
            // Only clear the clipboard if it still holds the text that was copied
            if (Assertions.areEqual((itemAt == null || (text = itemAt.getText()) == null) ? null : text.toString(), copiedText)) {
                clipboardManager.clearPrimaryClip();
            }
        } catch (Exception e) {
        }
    }
}
