/*
 * The common base of the app's activities; it adds no members of its own to Activity.
 */
package app.model;

import android.app.Activity;

public abstract class UiActivity extends Activity {
}
