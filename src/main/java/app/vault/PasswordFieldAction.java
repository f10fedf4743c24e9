/*
 * Click handler for a password field's buttons: mode 0 flips the field between hidden and visible
 * text and relabels the button, and any other mode fills the field with a newly generated random
 * password.
 */
package app.vault;

import android.widget.Button;
import android.widget.EditText;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import runtime.Assertions;

public final class PasswordFieldAction implements Function1 {

    /** 0 toggles visibility, anything else generates. */
    public final int mode;
    public final EditText passwordField;

    public PasswordFieldAction(EditText editText, int n) {
        mode = n;
        passwordField = editText;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                int n = 1;
                Button button = (Button) obj;
                Assertions.checkParameterNotNull(button, "b");
                final EditText editText = this.passwordField;
                // 129 is text with the password variation (hidden) and 145 is text with the
                // visible-password variation; any type other than 129 counts as visible, so the
                // next click hides the field.
                if (editText.getInputType() != 129) {
                    n = 0;
                }

                editText.setInputType(n != 0 ? 145 : 129);
                String string = n != 0 ? "Verbergen" : "Zeigen";
                button.setText(string);
                return Unit.INSTANCE;
            default:
                Button button2 = (Button) obj;
                Assertions.checkParameterNotNull(button2, "it");
                final EditText editText2 = this.passwordField;
                editText2.setInputType(145);
                char[] charArray = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!#$%&*+-=?@".toCharArray();
                char[] cArr = new char[20];

                // Each of the 20 characters is drawn independently and uniformly from the
                // alphabet, which leaves out look-alikes such as I, O, l, 0 and 1.
                for (int i = 0; i < 20; i++) {
                    cArr[i] = charArray[CryptoUtils.random.nextInt(charArray.length)];
                }
                editText2.setText(new String(cArr));
                return Unit.INSTANCE;
        }
    }
}
