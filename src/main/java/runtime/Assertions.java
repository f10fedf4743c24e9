/*
 * The null checks and equality test that the vault's classes share. A failed check throws at
 * once, naming the value, parameter or property that was missing.
 */
package runtime;

import kotlin.UninitializedPropertyAccessException;

public final class Assertions {

    private Assertions() {
    }

    /**
     * The bare check: the exception carries no message.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /**
     * The message names the expression: "prefs" gives "prefs must not be null".
     */
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    /**
     * This and the next two aliases share that message by delegating to checkNotNullValue.
     */
    public static void checkNotNullExpressionValue(Object value, String expression) {
        checkNotNullValue(value, expression);
    }

    public static void checkExpressionNotNull(Object value, String expression) {
        checkNotNullValue(value, expression);
    }

    public static void checkExpressionValue(Object value, String expression) {
        checkNotNullValue(value, expression);
    }

    /**
     * Parameters get their own wording: "text" gives "Parameter specified as non-null is null:
     * text".
     */
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkParameter(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    public static void checkParameterNotNull(Object value, String name) {
        checkNotNullParameter(value, name);
    }

    /**
     * Two nulls are equal, null never equals a non-null, and otherwise first.equals decides.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Always throws, naming the property: "view" gives "lateinit property view has not been
     * initialized"; fail does the same.
     */
    public static void throwUninitialized(String name) {
        throw new UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }

    public static void fail(String name) {
        throwUninitialized(name);
    }
}
