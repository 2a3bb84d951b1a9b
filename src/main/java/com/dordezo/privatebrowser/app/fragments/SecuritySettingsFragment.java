/*
 * Lets the user choose the local lock method from a list, and keeps the list's marked entry in
 * sync with LocalSecurityManager. Each row carries its own click action. None clears the current
 * security, passcode and pattern open editor fragments, and password opens a dialog. Fingerprint
 * is listed only when the feature is enabled; it applies fingerprint security or shows a
 * no-fingerprint dialog. The fragment listens for security changes between onViewCreated and
 * onDestroyView, and refreshes the adapter on those changes, on resume and after a password is
 * set.
 */
package com.dordezo.privatebrowser.app.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dordezo.privatebrowser.PrivateBrowserApplication;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.list.SecurityListAdapter;
import com.dordezo.privatebrowser.app.managers.PrivateBrowserFragmentManager;
import com.dordezo.privatebrowser.app.security.local.FingerprintLocalSecurity;
import com.dordezo.privatebrowser.app.security.local.LocalSecurity;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityManager;
import com.dordezo.privatebrowser.app.security.local.PasswordLocalSecurity;
import com.dordezo.privatebrowser.app.security.local.fingerprints.KSFingerprintManager;
import com.dordezo.privatebrowser.app.views.BrowserToast;

import java.util.ArrayList;
import java.util.List;

public class SecuritySettingsFragment extends AbstractFragment
    implements LocalSecurityManager.OnLocalSecurityChanged {
  private static final String LOG_TAG = SecuritySettingsFragment.class.getSimpleName();

  private RecyclerView listView;
  private SecurityListAdapter adapter;

  /**
   * Fields of the password dialog that is currently open; they are reassigned each time the dialog
   * is built, so the OK handler reads the newest dialog's inputs.
   */
  EditText first;
  EditText confirmation;

  @Override public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
    View mainLayout = setContentView(R.layout.security_fragment);

    adapter = new SecurityListAdapter(getActivity());
    prepareToolbar(getString(R.string.S_LOCAL_SECURITY), R.id.toolbar, true);

    listView = findViewById(R.id.listView);

    // Rows are added in display order; the fingerprint row comes last and depends on the feature
    // check made when the view is created.
    List<SecurityListAdapter.SecurityItemModel> list = new ArrayList<>();
    list.add(new SecurityListAdapter.SecurityItemModel(getBitmap(R.drawable.ic_security_not_used),
        getString(R.string.S_NONE), LocalSecurity.SecurityType.NONE, (v) -> {
      // Setting null as the current security is what the None row means; no replacement object is
      // created.
      LocalSecurityManager.getInstance().setCurrentLocalSecurity(null);
    }));
    list.add(new SecurityListAdapter.SecurityItemModel(getBitmap(R.drawable.ic_security_passcode),
        getString(R.string.S_PASSCODE), LocalSecurity.SecurityType.PIN, (v) -> {
      PrivateBrowserFragmentManager.getInstance().showPinEditLocalSecurityFragment();
    }));
    list.add(new SecurityListAdapter.SecurityItemModel(getBitmap(R.drawable.ic_security_password),
        getString(R.string.S_PASSWORD), LocalSecurity.SecurityType.PASSWORD, (v) -> {
     showPasswordSelectionDialog();
    }));
    list.add(new SecurityListAdapter.SecurityItemModel(getBitmap(R.drawable.ic_security_pattern),
        getString(R.string.S_PATTERN), LocalSecurity.SecurityType.PATTERN, (v) -> {
      PrivateBrowserFragmentManager.getInstance().showPatternEditLocalSecurityFragment();
    }));

    // init must run before isFeatureEnabled is queried. The row's click handler repeats init and
    // checks enrolled fingerprints at tap time, so a fingerprint added after the screen opened is
    // seen.
    KSFingerprintManager.getInstance().init(getActivity());
    if (KSFingerprintManager.getInstance().isFeatureEnabled()) {
      list.add(
          new SecurityListAdapter.SecurityItemModel(getBitmap(R.drawable.ic_security_touch),
              getString(R.string.S_FINGERPRINT_TITLE), LocalSecurity.SecurityType.FINGERPRINT,
              (v) -> {
                KSFingerprintManager.getInstance().init(getActivity());
                if (KSFingerprintManager.getInstance().isFingerPrintAdded()) {
                  FingerprintLocalSecurity fps = new FingerprintLocalSecurity();
                  LocalSecurityManager.getInstance().setCurrentLocalSecurity(fps);
                } else {
                  KSFingerprintManager.getInstance().showNoFingerprintDialog(getActivity());
                }
              }));
    }
    // Called through the class name, so the model list is handed to SecurityListAdapter itself
    // rather than to the adapter instance created above.
    SecurityListAdapter.setModel(list);

    listView.setAdapter(adapter);
    listView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // Marks the row of whichever security is active when the screen is built.
    adapter.setSecurity(LocalSecurityManager.getInstance().getCurrentLocalSecurity());
    return mainLayout;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    PrivateBrowserApplication.getInstance()
        .trackScreenView(getResources().getString(R.string.local_security_screen));
    // Registered here and removed in onDestroyView, so change callbacks arrive only while the view
    // and its adapter exist.
    LocalSecurityManager.getInstance().addOnLocalSecurityChanged(this);
  }

  @Override public void onDestroyView() {
    LocalSecurityManager.getInstance().removeOnLocalSecurityChanged(this);
    super.onDestroyView();
  }

  @Override public void onResume() {
    super.onResume();
    // Passcode and pattern are set in separate fragments, so the current security can change while
    // this screen is not in front; resuming re-reads it.
    adapter.setSecurity(LocalSecurityManager.getInstance().getCurrentLocalSecurity());
  }

  private void showPasswordSelectionDialog() {

    // autoDismiss(false) keeps the dialog open after OK, so a failed check leaves the user's input
    // in place; only a valid, matching password dismisses it from the OK handler.
    final MaterialDialog passwordSelectionDialog =
        new MaterialDialog.Builder(getActivity()).theme(Theme.LIGHT)
            .title(getString(R.string.S_ENTER_PASSWORD))
            .cancelable(true)
            .autoDismiss(false)
            .negativeText(android.R.string.cancel)
            .customView(R.layout.password_selection_dialog, true)
            .positiveText(android.R.string.ok)
            .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
            .onPositive((materialDialog, dialogAction) -> {
              // At least 8 characters, one non-lower-case letter and one digit
              if (first.getText().length() >= 8
                  && !first.getText().toString().toLowerCase().equals(first.getText().toString())
                  && first.getText().toString().matches(".*\\d+.*")) {
                // Strength has already passed here. For example, "Abcdefg1" has eight characters,
                // its 'A' changes under toLowerCase and it contains the digit 1, whereas
                // "abcdefg1" fails and shows the requirements toast. The confirmation must then
                // match exactly, case included.
                if (first.getText().toString().equals(confirmation.getText().toString())) {
                  PasswordLocalSecurity security = new PasswordLocalSecurity();
                  security.setPassword(first.getText().toString());
                  LocalSecurityManager.getInstance().setCurrentLocalSecurity(security);
                  // The adapter is updated directly, as well as through any change callback the
                  // manager may send.
                  adapter.setSecurity(security);
                  materialDialog.dismiss();
                } else {
                  // Toasts are shown only while the activity is still present and not finishing.
                  if (getActivity() != null && !getActivity().isFinishing()) {
                    BrowserToast.show(getActivity(), getString(R.string.S_PASSWORD_NOT_MATCH));
                  }
                }
              } else {
                if (getActivity() != null && !getActivity().isFinishing()) {
                  BrowserToast.show(getActivity(), getString(R.string.S_PASSWORD_REQUIREMENTS));
                }
              }
            })
            .build();

    // Cancel and dismiss both return the activity to an unspecified orientation.
    passwordSelectionDialog.setOnCancelListener(dialog -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    });

    passwordSelectionDialog.setOnDismissListener(dialog -> {
      if (getActivity() != null && !getActivity().isFinishing()) {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      }
    });

    // Both lambdas read the first and confirmation fields when clicked, not when created, so
    // assigning those fields on the following lines is early enough.
    final View loginClear = passwordSelectionDialog.getCustomView().findViewById(R.id.clearLogin);
    final View passwordClear =
        passwordSelectionDialog.getCustomView().findViewById(R.id.clearPassword);
    loginClear.setOnClickListener(view -> first.setText(""));
    passwordClear.setOnClickListener(view -> confirmation.setText(""));
    first = passwordSelectionDialog.getCustomView().findViewById(R.id.password_first);
    confirmation = passwordSelectionDialog.getCustomView().findViewById(R.id.password_confirm);
    // Sets the right padding of both fields to the 32dp dimension, leaving room at their ends.
    first.setPadding(first.getPaddingLeft(), first.getPaddingTop(), (int)getResources().getDimension(R.dimen.layout_height_32dp), first.getPaddingBottom());
    confirmation.setPadding(confirmation.getPaddingLeft(), confirmation.getPaddingTop(), (int)getResources().getDimension(R.dimen.layout_height_32dp), confirmation.getPaddingBottom());

    first.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each clear button is shown only while its field has text; before the first edit, its
        // visibility comes from the layout.
        if (s.length() == 0) {
          loginClear.setVisibility(View.INVISIBLE);
        } else {
          loginClear.setVisibility(View.VISIBLE);
        }
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });

    confirmation.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() == 0) {
          passwordClear.setVisibility(View.INVISIBLE);
        } else {
          passwordClear.setVisibility(View.VISIBLE);
        }
      }

      @Override public void afterTextChanged(Editable s) {

      }
    });

    passwordSelectionDialog.show();
  }

  /**
   * Called by LocalSecurityManager after the current security changes; it refreshes the marked
   * row.
   */
  @Override public void OnLocalSecurityChanged() {
    adapter.setSecurity(LocalSecurityManager.getInstance().getCurrentLocalSecurity());
  }

  @Override public boolean isNestedFragment() {
    return false;
  }
}
