/*
 * One class serves two roles, chosen by how it is constructed. As a Function0, invoke() either
 * moves a LoginActivity on to MainActivity or forwards to another Function0. As a Function1, invoke
 * takes a Boolean and then either builds the edit form on an EditActivity or closes that activity.
 * The form is filled from a vault entry found in VaultCache, or else from the activity's intent
 * extras. Each instance only works in the role that matches the runtime type of target, and a
 * mismatch throws ClassCastException.
 */
package app.model;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Iterator;

import app.vault.DomainUtils;
import app.vault.MultiCallback;
import app.vault.PasswordFieldAction;
import app.vault.SaveOrLoginTask;
import app.vault.VaultCache;
import app.vault.VaultEntry;

import autofill.AutofillHelpers;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import runtime.Assertions;

import kotlin.Unit;

import site.serverlabor.passmobil.EditActivity;
import site.serverlabor.passmobil.LoginActivity;
import site.serverlabor.passmobil.MainActivity;

public final class EditTask implements Function1, Function0 {

	public final int kind;
	public final Object target;

	public EditTask(int i, Object payload) {
		kind = i;
		target = payload;
	}

	@Override
	public final Object invoke() {
		int i = kind;
		Object payload = target;
		// Kind 2 treats target as a LoginActivity, and every other kind forwards to target's own
		// invoke().
		switch (i) {
		case 2:
			LoginActivity loginActivity = (LoginActivity) payload;
			Intent intent = new Intent(loginActivity, MainActivity.class);
			loginActivity.startActivity(intent);
			// Finishing after the start removes the login screen, so Back does not return to it.
			loginActivity.finish();
			return Unit.INSTANCE;
		default:
			((Function0) payload).invoke();
			return Unit.INSTANCE;
		}
	}

	@Override
	public final Object invoke(Object obj) {
		EditActivity editActivity = (EditActivity) target;
		Boolean bool = (Boolean) obj;
		// A false result closes the activity without building anything, and a null obj throws on
		// unboxing.
		if (bool.booleanValue()) {
			String stringExtra = editActivity.getIntent().getStringExtra("link");
			String stringExtra2 = editActivity.getIntent().getStringExtra("username");
			// A missing username becomes empty so that the comparison and the username field never
			// receive null.
			if (stringExtra2 == null) {
				stringExtra2 = "";
			}
			String stringExtra3 = editActivity.getIntent().getStringExtra("password");
			String stringExtra4 = editActivity.getIntent().getStringExtra("id");
			// Look the entry up by id first, then by link and username.
			VaultEntry vaultEntry = null;
			VaultEntry cachedEntry = null;
			if (stringExtra4 != null) {
				// The id lookup reads the shared entries map while holding the VaultCache instance
				// lock.
				synchronized (VaultCache.INSTANCE) {
					cachedEntry = (VaultEntry) VaultCache.entries.get(stringExtra4);
				}
			}
			if (cachedEntry != null) {
				vaultEntry = cachedEntry;
			} else {
				// With no link, no scan runs, so an entry can then only be found by id, and with
				// neither id nor link the form is for a new entry.
				if (stringExtra != null) {
					Iterator it = VaultCache.INSTANCE.getAllEntries().iterator();
					// vaultEntry is overwritten on each step and reset to null when the entries
					// run out, so it ends as the first match or null.
					while (true) {
						if (!it.hasNext()) {
							vaultEntry = null;
							break;
						}
						VaultEntry entry2 = (VaultEntry) it.next();
						vaultEntry = entry2;
						// A match needs the same username, ignoring case, plus either the exact
						// link among the entry's links or, for web: links, the string "web:"
						// followed by the registrable domain of the entry's non-blank URL equal to
						// the link.
						if (entry2.getUsername().equalsIgnoreCase(stringExtra2)) {
							if (entry2.getLinks().contains(stringExtra)) {
								break;
							} else if (stringExtra.startsWith("web:")) {
								if (!StringUtils.isBlank(entry2.getUrl())) {
									if (Assertions.areEqual("web:" + DomainUtils.getRegistrableDomain(entry2.getUrl()), stringExtra)) {
										break;
									}
								}
							}
						}
					}
				}
			}
			// Whether a match was found decides both the title and whether a delete button is
			// added.
			editActivity.setTitle(vaultEntry != null ? "Eintrag bearbeiten" : "Neuer Eintrag");
			LinearLayout layout = AutofillHelpers.createContainer(editActivity);
			EditText titleText = AutofillHelpers.addLabeledEditText(editActivity, layout, "Titel", 16385);
			EditText usernameText = AutofillHelpers.addLabeledEditText(editActivity, layout, "Benutzername / E-Mail", 524321);
			EditText passwordText = AutofillHelpers.addLabeledEditText(editActivity, layout, "Passwort", 129);
			// The button row is placed directly after the password field, and its buttons are
			// attached once that field exists.
			LinearLayout actionRow = new LinearLayout(editActivity);
			layout.addView(actionRow);
			EditText urlText = AutofillHelpers.addLabeledEditText(editActivity, layout, "Website / App (z. B. amazon.de)", 524305);
			EditText notesText = AutofillHelpers.addLabeledEditText(editActivity, layout, "Notizen", 131073);
			EditActivity.addRowButton(actionRow, editActivity, "Zeigen", new PasswordFieldAction(passwordText, 0));
			EditActivity.addRowButton(actionRow, editActivity, "Generieren", new PasswordFieldAction(passwordText, 1));
			EditActivity.addRowButton(actionRow, editActivity, "Kopieren", new MultiCallback(editActivity, passwordText, 1));
			// Entry values win, and otherwise the title and url extras are used, with empty as the
			// default.
			titleText.setText(vaultEntry != null ? vaultEntry.getTitle() : editActivity.getIntent().getStringExtra("title") == null ? "" : editActivity.getIntent().getStringExtra("title"));
			usernameText.setText(vaultEntry != null ? vaultEntry.getUsername() : stringExtra2);
			// A password extra takes priority over the stored password, and with neither the field
			// stays empty.
			if (stringExtra3 == null) {
				if (vaultEntry != null) {
					stringExtra3 = vaultEntry.json.optString("password");
					Assertions.checkNotNullValue(stringExtra3, "optString(...)");
				} else {
					stringExtra3 = null;
				}
				if (stringExtra3 == null) {
					stringExtra3 = "";
				}
			}
			passwordText.setText(stringExtra3);
			urlText.setText(vaultEntry != null ? vaultEntry.getUrl() : editActivity.getIntent().getStringExtra("url") == null ? "" : editActivity.getIntent().getStringExtra("url"));
			String optString;
			if (vaultEntry != null) {
				optString = vaultEntry.json.optString("notes");
				Assertions.checkNotNullValue(optString, "optString(...)");
			} else {
				optString = "";
			}
			notesText.setText(optString);
			// The spacer spans the full width (-1) and is 12 dp tall, which separates the fields
			// from the buttons.
			layout.addView(new View(editActivity), -1, AutofillHelpers.dpToPx(editActivity, 12));
			// Save receives the field views, the matched entry or null, and the requested link.
			AutofillHelpers.addButton(editActivity, layout, "Speichern", new SaveOrLoginTask(titleText, editActivity, vaultEntry, usernameText, passwordText, urlText, notesText, stringExtra));
			if (vaultEntry != null) {
				// The delete button appears only for an existing entry, and it hands that entry to
				// MultiCallback mode 2.
				AutofillHelpers.addButton(editActivity, layout, "L\u00f6schen", new MultiCallback(editActivity, vaultEntry, 2));
			}
			ScrollView scrollView = new ScrollView(editActivity);
			scrollView.addView(layout);
			editActivity.setContentView(scrollView);
		} else {
			editActivity.finish();
		}
		// Both branches return the unit value because the callback produces no result.
		return Unit.INSTANCE;
	}
}
