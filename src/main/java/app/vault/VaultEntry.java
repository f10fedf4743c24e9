/*
 * Wraps one vault entry: a fixed id and a mutable JSON object holding its fields. Getters read
 * fields with optString, so a missing field reads as an empty string. addLink changes the JSON in
 * place, and other code, such as the edit form, writes fields into json directly.
 */
package app.vault;

import kotlin.collections.CollectionsKt;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;
import runtime.Assertions;

public final class VaultEntry {
    public final String id;
    public final JSONObject json;

    public VaultEntry(@NotNull String str, @NotNull JSONObject jSONObject) {
        this.id = str;
        this.json = jSONObject;
    }


    /**
     * Returns the shared empty list when there is no "links" array, otherwise a new list holding
     * each element as a string.
     */
    public final List<String> getLinks() {
        JSONArray optJSONArray = this.json.optJSONArray("links");
        if (optJSONArray == null) {
            return CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList(optJSONArray.length());
        for (int i = 0; i < optJSONArray.length(); i++) {
            arrayList.add(optJSONArray.optString(i));
        }
        return arrayList;
    }

    public final String getUsername() {
        String optString = this.json.optString("username");
        Assertions.checkExpressionNotNull(optString, "optString(...)");
        return optString;
    }

    public final String getUrl() {
        String optString = this.json.optString("url");
        Assertions.checkExpressionNotNull(optString, "optString(...)");
        return optString;
    }

    public final String getTitle() {
        String optString = this.json.optString("title");
        Assertions.checkExpressionNotNull(optString, "optString(...)");
        return optString;
    }


    /**
     * Falls back from title to url to a placeholder: an empty title with url "example.com" shows
     * "example.com".
     */
    public final String getDisplayName() {
        String title = getTitle();
        if (title.length() == 0) {
            title = getUrl();
            if (title.length() == 0) {
                return "(ohne Titel)";
            }
        }
        return title;
    }


    public final void addLink(@NotNull String str) {
        try {
            Assertions.checkParameterNotNull(str, "link");

            // A link that is already present is left alone, so the links hold no duplicates.
            if (getLinks().contains(str)) {
                return;
            }
            JSONObject jSONObject = this.json;
            // Appends to the existing array in place, or to a new one when it is missing; put then
            // stores that array under "links".
            JSONArray put = (jSONObject.optJSONArray("links") != null ? jSONObject.optJSONArray("links") : new JSONArray()).put(str);
            jSONObject.put("links", put);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
