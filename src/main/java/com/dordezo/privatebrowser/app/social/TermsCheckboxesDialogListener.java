/*
 * Callback reporting, as one boolean, whether the terms were accepted.
 */
package com.dordezo.privatebrowser.app.social;

public interface TermsCheckboxesDialogListener {
    void onTermsAccepted(boolean isAccepted);
}
