/*
 * A checked exception that carries a numeric code together with its message.
 */
package app.vault;

public final class ApiException extends Exception {

    public final int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }
}
