/*
 * Stand-in for androidx.autofill.inline.v1.InlineSuggestionUi, which no registry here serves. It
 * holds only what PassMobil calls: a content builder that puts the start icon, title, subtitle and
 * attribution intent of one inline suggestion into a framework Slice.
 */
package androidx.autofill.inline.v1;

import android.app.PendingIntent;
import android.app.slice.Slice;
import android.app.slice.SliceSpec;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.util.Collections;

import androidx.autofill.inline.UiVersions;

public final class InlineSuggestionUi {

    private InlineSuggestionUi() {
    }

    public static Content.Builder newContentBuilder(PendingIntent attribution) {
        return new Content.Builder(attribution);
    }

    public static final class Content {

        private final Slice slice;

        Content(Slice slice) {
            this.slice = slice;
        }

        public Slice getSlice() {
            return slice;
        }

        public static final class Builder {

            private final PendingIntent attribution;
            private Icon startIcon;
            private CharSequence title;
            private CharSequence subtitle;

            Builder(PendingIntent attribution) {
                this.attribution = attribution;
            }

            public Builder setStartIcon(Icon icon) {
                startIcon = icon;
                return this;
            }

            public Builder setTitle(CharSequence text) {
                title = text;
                return this;
            }

            public Builder setSubtitle(CharSequence text) {
                subtitle = text;
                return this;
            }

            public Content build() {
                Uri uri = Uri.parse("inline.slice://content/v1");
                Slice.Builder builder = new Slice.Builder(uri, new SliceSpec(UiVersions.INLINE_UI_VERSION_1, 1));
                if (startIcon != null) {
                    builder.addIcon(startIcon, null, Collections.singletonList("inline_start_icon"));
                }
                if (title != null) {
                    builder.addText(title, null, Collections.singletonList("inline_title"));
                }
                if (subtitle != null) {
                    builder.addText(subtitle, null, Collections.singletonList("inline_subtitle"));
                }
                builder.addAction(attribution, new Slice.Builder(uri, null).build(), "inline_attribution");
                return new Content(builder.build());
            }
        }
    }
}
