/*
 * An abstract type that adds no members of its own to AutofillHelpers.
 */
package app.model;

import autofill.AutofillHelpers;

public abstract class UiActivity extends AutofillHelpers {
}
