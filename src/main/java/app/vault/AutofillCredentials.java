/*
 * Collects what one autofill pass found for an app: the ids and values of its user name and
 * password fields and, when known, the web domain. It supplies the ids to act on and a key naming
 * the site or app.
 */
package app.vault;

import android.view.autofill.AutofillId;
import java.util.ArrayList;
import kotlin.text.Regex;
import runtime.ButtonHolder;

public final class AutofillCredentials {

    public String webDomain;
    public AutofillId usernameId;
    public AutofillId passwordId;
    public String usernameValue;
    public final String packageName;
    public String passwordValue;

    public AutofillCredentials(String packageName) {
        this.packageName = packageName;
    }

    /**
     * Only ids that are set are returned, user name first, so the array has 0, 1 or 2 elements.
     */
    public final AutofillId[] getAutofillIds() {
        ArrayList list = new ArrayList();
        AutofillId[] autofillIdVarArr = new AutofillId[]{this.usernameId, this.passwordId};
        for (int i2 = 0; i2 < 2; i2++) {
            AutofillId autofillId = autofillIdVarArr[i2];
            if (autofillId != null) {
                list.add(autofillId);
            }
        }
        Object[] objArr = new AutofillId[0];
        return (AutofillId[]) list.toArray(objArr);
    }

    /**
     * A web domain wins: with one set the key is "web:" plus its registrable domain; otherwise it
     * is "app:" plus the package name, such as "app:com.example.app".
     */
    public final String getSaveKey() {
        String str = this.webDomain;
        if (str != null) {
            StringBuilder sb = new StringBuilder("web:");
            sb.append(DomainUtils.getRegistrableDomain(str));
            String sb2 = sb.toString();
            if (sb2 != null) {
                return sb2;
            }
        }
        StringBuilder sb3 = new StringBuilder("app:");
        sb3.append(this.packageName);
        return sb3.toString();
    }

    public static final ButtonHolder EMPTY_UNIT = new ButtonHolder(1);

    /** Field ids, names and hints that name a user name, an e-mail address or an account. */
    public static final Regex USERNAME_ID_REGEX = new Regex("user|login|e-?mail|account|konto|benutzer|nutzername|kennung");
}
