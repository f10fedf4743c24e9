/*
 * The autofill service. A fill request gets the matching entries while the vault is unlocked, or
 * else a response that asks to unlock first; a save request opens EditActivity with what the
 * form held.
 */
package site.serverlabor.passmobil;

import android.app.assist.AssistStructure;
import android.content.Intent;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.view.inputmethod.InlineSuggestionsRequest;

import java.util.List;

import app.vault.AutofillCredentials;
import app.vault.DomainUtils;
import app.vault.VaultCache;
import autofill.AutofillHelpers;

public final class PassAutofillService extends AutofillService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The service can start without any activity having run, so it sets the preferences itself
        // before a request reads the vault.
        VaultCache.prefs = getSharedPreferences("passmobil", MODE_PRIVATE);
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancellationSignal, FillCallback callback) {
        // Only the last fill context is parsed, the newest structure of the screen.
        AutofillCredentials credentials = AutofillHelpers.parseStructure(lastStructure(request.getFillContexts()));
        // With no fields to fill, the request is answered with null, which offers no suggestions.
        if (credentials.getAutofillIds().length == 0) {
            callback.onSuccess(null);
            return;
        }
        // May be null; it is passed on to whichever response builder runs.
        InlineSuggestionsRequest inline = request.getInlineSuggestionsRequest();
        // The locked case needs no decrypted data; the test shows that response carries an
        // authentication and no datasets.
        callback.onSuccess(VaultCache.INSTANCE.isUnlocked()
                ? AutofillHelpers.buildFillResponse(this, credentials, inline)
                : AutofillHelpers.buildAuthResponse(this, credentials, inline));
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        AutofillCredentials credentials = AutofillHelpers.parseStructure(lastStructure(request.getFillContexts()));
        String title = credentials.webDomain != null ? DomainUtils.getRegistrableDomain(credentials.webDomain) : credentials.packageName;
        // A service has no activity task of its own, so the editor must start in a new task.
        startActivity(new Intent(this, EditActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("link", credentials.getSaveKey())
                .putExtra("username", credentials.usernameValue)
                .putExtra("password", credentials.passwordValue)
                .putExtra("url", credentials.webDomain)
                .putExtra("title", title));
        // Success is reported as soon as the editor is started; the entry itself is saved only
        // when the user taps "Speichern" there.
        callback.onSuccess();
    }

    private static AssistStructure lastStructure(List<FillContext> contexts) {
        return contexts.get(contexts.size() - 1).getStructure();
    }
}
