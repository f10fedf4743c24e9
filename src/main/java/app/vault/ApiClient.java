/*
 * Sends one JSON request to the sync server and returns its JSON answer. A token, when given, goes
 * along as a bearer token. An answer outside 2xx throws ApiException with the server's "error"
 * text, and an empty answer gives an empty JSONObject.
 */
package app.vault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Charsets;
import app.model.StringUtils;

public final class ApiClient {

    /**
     * Has no instances; request is its only entry point.
     */
    private ApiClient() {
    }

    public static JSONObject request(String server, String method, String path, JSONObject body, String token) throws IOException, JSONException, ApiException {
        // Trailing slashes are stripped from the server before the path is appended, so a server
        // ending in "/" plus "/api/sync" still yields a single slash between them.
        HttpURLConnection connection = (HttpURLConnection) new URL(StringUtils.removeTrailingChar(server, '/') + path).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting may take up to 15 s and each read up to 30 s; a stall beyond that
            // surfaces as an IOException from the calls below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A null body sends headers only; output is switched on just when there is something
            // to write.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(Charsets.UTF8));
                }
            }
            int code = connection.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // A non-2xx answer carries its body on the error stream, which may be null; read turns
            // null into an empty string.
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) {
                String message = null;
                try {
                    // A body that is not JSON, or has no "error" key, leaves message null, so the
                    // status-code text is used instead: a 502 with an HTML page gives
                    // "Serverfehler 502".
                    message = new JSONObject(text).optString("error", null);
                } catch (JSONException ignored) {
                }
                throw new ApiException(code, message == null || message.isEmpty() ? "Serverfehler " + code : message);
            }
            return StringUtils.isBlank(text) ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs on every path, including the thrown ApiException.
            connection.disconnect();
        }
    }

    /**
     * Closes the stream it is given and decodes only after all bytes are in, so a multi-byte UTF-8
     * character split across two 8192-byte reads still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), Charsets.UTF8);
        }
    }
}
