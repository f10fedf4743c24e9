/*
 * Stand-in for androidx.autofill.inline.UiVersions, which no registry here serves. It holds only
 * what PassMobil calls: the name of inline UI version 1 and the versions that an IME's style
 * bundle supports. A style supports a version when it carries a bundle under that version's name.
 */
package androidx.autofill.inline;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class UiVersions {

    public static final String INLINE_UI_VERSION_1 = "androidx.autofill.inline.ui.version:v1";

    private UiVersions() {
    }

    public static List<String> getVersions(Bundle style) {
        List<String> versions = new ArrayList<>();
        if (style != null && style.getBundle(INLINE_UI_VERSION_1) != null) {
            versions.add(INLINE_UI_VERSION_1);
        }
        return versions;
    }
}
