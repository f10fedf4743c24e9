/*
 * Holds a view that a task needs but that is created after the task: LoginActivity builds the
 * submit task first and then the button that runs it, and puts the button here.
 */
package runtime;

import java.io.Serializable;

public final class ButtonHolder implements Serializable {

    public final int kind;
    public Object view;

    public ButtonHolder(int kind) {
        this.kind = kind;
    }
}
