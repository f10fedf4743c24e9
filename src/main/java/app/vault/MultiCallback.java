/*
 * Bundles several small callbacks into one class, where two untyped fields carry the context and
 * kind selects the behaviour. As a Function0, kind 2 asks the user to confirm deleting an entry, and
 * any other kind sends a logout. As a Function1, kind 0 finishes autofill authentication,
 * kind 1 copies a password field, and any other kind wraps the master key with a biometric cipher.
 * Each branch casts first and second without checks, so the field types must match the kind.
 */
package app.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.service.autofill.FillResponse;
import android.text.InputType;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import javax.crypto.Cipher;

import autofill.AutofillHelpers;
import autofill.CollectionUtils;
import kotlin.Unit;
import app.concurrent.BackgroundThread;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import runtime.Assertions;
import kotlin.jvm.internal.Ref;
import site.serverlabor.passmobil.AutofillAuthActivity;
import site.serverlabor.passmobil.EditActivity;

public final class MultiCallback implements Function1, Function0 {

    public final Object first;

    public final Object second;

    // Selects which of the bundled callbacks this instance performs
    public final int kind;

    public MultiCallback(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 2:
                EditActivity editActivity = (EditActivity) first;
                VaultEntry vaultEntry = (VaultEntry) second;
                // Deletion happens only in EntryMenuListener on the positive button; cancel does
                // nothing.
                new AlertDialog.Builder(editActivity).setMessage("„" + vaultEntry.getDisplayName() + "“ wirklich löschen?").setPositiveButton("Löschen", new EntryMenuListener(vaultEntry, editActivity)).setNegativeButton("Abbrechen", null).show();
                return Unit.INSTANCE;
            default:
                String server = (String) first;
                String token = (String) second;
                try {
                    // first is the server and second the token; any failure of the logout request
                    // is ignored.
                    ApiClient.request(server, "POST", "/api/logout", null, token);
                    return Unit.INSTANCE;
                } catch (Exception ignored) {
                    return Unit.INSTANCE;
                }
        }
    }

    @Override
    public Object invoke(Object result) {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                AutofillAuthActivity autofillAuthActivity = (AutofillAuthActivity) first;
                AutofillCredentials autofillCredentials = (AutofillCredentials) second;
                // result is the unlock outcome; on false the activity finishes without setting a
                // result.
                boolean unlocked = ((Boolean) result).booleanValue();
                if (!unlocked) {
                    autofillAuthActivity.finish();
                } else if (autofillAuthActivity.getIntent().getBooleanExtra("pick", false)) {
                    // Entries that match the requesting domain come first, ahead of the name order
                    // from getAllEntries.
                    List sortedEntries = CollectionUtils.sortedWith(VaultCache.INSTANCE.getAllEntries(), new FavoriteComparator(autofillCredentials));
                    EntryAdapter entryAdapter = new EntryAdapter(autofillAuthActivity, sortedEntries);
                    // Converts 16 dp to pixels: at density 2.0 this is 32 px, and the top padding
                    // is half of that, 16 px.
                    int padding = (int) (16.0f * autofillAuthActivity.getResources().getDisplayMetrics().density);
                    EditText editText = new EditText(autofillAuthActivity);
                    editText.setHint("Suchen …");
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                    editText.addTextChangedListener(new SearchTextWatcher(entryAdapter));
                    ListView listView = new ListView(autofillAuthActivity);
                    listView.setAdapter(entryAdapter);
                    LinearLayout linearLayout = new LinearLayout(autofillAuthActivity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(padding, padding / 2, padding, 0);
                    linearLayout.addView(editText);
                    linearLayout.addView(listView);
                    // The dismiss listener and the item click listener share picked. A click sets
                    // it before dismissing, so only a cancel or back press finishes the activity
                    // with no result.
                    Ref.BooleanRef picked = new Ref.BooleanRef();
                    AlertDialog dialog = new AlertDialog.Builder(autofillAuthActivity).setTitle(sortedEntries.isEmpty() ? "Noch keine Einträge" : "Eintrag wählen").setView(linearLayout).setNegativeButton("Abbrechen", null).setOnDismissListener(new DialogDismissListener(picked, autofillAuthActivity, 0)).show();
                    // The listener is attached after show() because it needs the created dialog in
                    // order to dismiss it.
                    listView.setOnItemClickListener(new AutofillItemClickListener(picked, entryAdapter, autofillCredentials, dialog, autofillAuthActivity));
                } else {
                    // Starts the same background task that saveEntry starts, then answers at once
                    // with a FillResponse built from the request and any inline suggestion request
                    // in the intent.
                    new BackgroundThread(new DialogCancelListener(null, 2)).start();
                    FillResponse fillResponse = AutofillHelpers.buildFillResponse(autofillAuthActivity, autofillCredentials, (InlineSuggestionsRequest) autofillAuthActivity.getIntent().getParcelableExtra("inline"));
                    autofillAuthActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, fillResponse));
                    autofillAuthActivity.finish();
                }
                break;
            case 1:
                EditActivity editActivity = (EditActivity) first;
                EditText passwordField = (EditText) second;
                Button button = (Button) result;
                Assertions.checkParameter(button, "it");
                // The button is only null-checked; the password is read from the field at the
                // moment of the click.
                AutofillHelpers.copyToClipboard(editActivity, "Passwort", passwordField.getText().toString());
                break;
            default:
                byte[] masterKey = (byte[]) first;
                Function0 action = (Function0) second;
                Cipher cipher = (Cipher) result;
                Assertions.checkParameter(cipher, "c");
                try {
                    // The cipher unlocked by biometrics encrypts the master key, and its IV is
                    // stored beside the result. On failure any stored wrapped key is removed, and
                    // action runs in both cases.
                    VaultCache.saveWrappedKey(cipher.getIV(), cipher.doFinal(masterKey));
                } catch (Exception ignored) {
                    VaultCache.saveWrappedKey(null, null);
                }
                action.invoke();
                break;
        }
        // Every kind returns Unit.INSTANCE; the useful work is in the side effects.
        return Unit.INSTANCE;
    }
}
