/*
 * Keeps screen navigation on one FragmentManager, which init takes from the activity or
 * getFragmentManager fetches lazily. showFragment, addFragment and replaceFragment lead into
 * addOrReplaceFragment, which skips a screen whose tag already tops the stack or that is already
 * added. getCurrentFragment looks up the top back-stack entry's name as a tag and otherwise scans
 * the added fragments from newest to oldest. popBackStack pops entry by entry, or clears
 * everything for a non-positive count, stops at a lock screen, and reschedules itself for resume
 * once the activity has saved its state.
 */
package com.dordezo.privatebrowser.app.managers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.Unit.LogUtil;
import com.dordezo.privatebrowser.app.activity.AbstractActivity;
import com.dordezo.privatebrowser.app.browser.BrowserTabsManager;
import com.dordezo.privatebrowser.app.browser.SessionManager;
import com.dordezo.privatebrowser.app.fragments.AbstractFragment;
import com.dordezo.privatebrowser.app.fragments.BrowserFragment;
import com.dordezo.privatebrowser.app.security.local.LocalSecurityFragment;

import java.util.List;

/**
 * Wraps one FragmentManager. The browser fragment lives in its own container. Every other screen
 * goes into containerResId, and its back-stack entry name equals its tag. While locked, new
 * screens are refused.
 */
public class PrivateBrowserFragmentController {

    private static final String LOG_TAG = PrivateBrowserFragmentController.class.getSimpleName();

    /**
     * Set by init or lazily by getFragmentManager. showRootFragment, showSnackbar and the
     * no-argument getCurrentFragment read the field directly, so they see null until one of those
     * has run.
     */
    private FragmentManager fragmentManager;

    private boolean mIsLocked;
    /**
     * True while a pop runs; other code reads it through isPopBackStackInProgress.
     */
    private boolean mPopBackStackInProgress = false;

    private int containerResId;

    private AbstractActivity activity;
    private BrowserFragment mBrowserFragment;
    /**
     * Shown by setLocked(false) and then cleared, so it is shown at most once.
     */
    private AbstractFragment importantFragmentOpenedInLockMode;

    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * mIsLocked is assigned before goBack and showFragment run, so on unlock showFragment sees the
     * controller as unlocked and does not refuse the held screen.
     */
    public void setLocked(boolean isLocked) {
        mIsLocked = isLocked;
        if (!isLocked) {
            goBack();

            if (importantFragmentOpenedInLockMode != null) {
                showFragment(importantFragmentOpenedInLockMode);
                importantFragmentOpenedInLockMode = null;
            }

        }
    }

    /**
     * One browser fragment per controller, so isBrowserFragmentAdded and showRootFragment always
     * test the same instance.
     */
    public PrivateBrowserFragmentController() {
        mBrowserFragment = new BrowserFragment();
    }

    /**
     * Must run before showRootFragment, which uses the fragmentManager field without the lazy
     * lookup.
     */
    public void init(final AbstractActivity activity, int containerResId) {
        this.activity = activity;
        fragmentManager = activity.getSupportFragmentManager();
        this.containerResId = containerResId;
    }

    public AbstractActivity getActivity() {
        return activity;
    }

    public FragmentManager getFragmentManager() {
        if (fragmentManager == null && getActivity() != null) {
            fragmentManager = getActivity().getSupportFragmentManager();
        }

        return fragmentManager;
    }

    public boolean isBrowserFragmentAdded() {
        return mBrowserFragment.isAdded();
    }

    /**
     * Clears every other screen, then attaches the browser fragment only if it is not already
     * added.
     */
    public void showRootFragment() {
        // a non-positive count clears the whole back stack
        popBackStack(-1);

        if (!mBrowserFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // Attached without a back-stack entry and outside containerResId, so clearing the
            // back stack leaves it in place.
            fragmentTransaction.replace(R.id.browserFragmentContainer, mBrowserFragment, mBrowserFragment.getFragmentManagerTag());
            fragmentTransaction.commitAllowingStateLoss();

            // The tab check runs only when the browser fragment is attached here, not when it was
            // already present.
            if (SessionManager.getInstance().getTabList().isEmpty()) {
                BrowserTabsManager.getInstance().showNewTab();
            }
        }
    }

    void showFragment(AbstractFragment fragment) {
        showFragment(fragment, true);
    }

    /**
     * While locked the fragment is only logged and dropped, not queued for later.
     */
    void showFragment(AbstractFragment fragment, boolean isAddToBackStack) {
        if (mIsLocked) {
            LogUtil.e(LOG_TAG, "can not show fragment " + fragment.getClass().getName() + " - lock");
            return;
        }

        replaceFragment(fragment, fragment.getFragmentManagerTag(), isAddToBackStack);
    }

    public void addFragment(AbstractFragment fragment, String tag, boolean isAddToBackStack) {
        addOrReplaceFragment(fragment, tag, isAddToBackStack, true);
    }

    public void replaceFragment(AbstractFragment fragment, String tag, boolean isAddToBackStack) {
        addOrReplaceFragment(fragment, tag, isAddToBackStack, false);
    }

    /**
     * Returns silently when there is no manager, when the current top fragment has the same tag (a
     * second tap on one menu item adds no second entry) or when the fragment is already added,
     * which is also reported to Crashlytics.
     */
    private void addOrReplaceFragment(AbstractFragment fragment, String tag, boolean isAddToBackStack, boolean isAddInsteadReplace) {
        FragmentManager fm = getFragmentManager();

        if (fm == null) {
            return;
        }

        if (lastFragmentSame(tag)) {
            return;
        }

        if (fragment.isAdded()) {
            Crashlytics.logException(new Exception("addOrReplaceFragment isAdded " + tag));
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();

        if (isAddToBackStack) {
            // Naming the entry with the tag lets getCurrentFragment find the fragment from the top
            // entry.
            ft.addToBackStack(tag);
        }

        if (isAddInsteadReplace) {
            ft.add(containerResId, fragment, tag);
        } else {
            ft.replace(containerResId, fragment, tag);
        }

        // Allowed after onSaveInstanceState, at the cost of losing this transaction if the saved
        // state is restored.
        ft.commitAllowingStateLoss();
    }

    /**
     * False when there is no manager or no current fragment, so the first screen is never treated
     * as a duplicate.
     */
    boolean lastFragmentSame(String tag) {
        FragmentManager fm = getFragmentManager();

        if (fm == null) {
            return false;
        }

        AbstractFragment currentFragment = getCurrentFragment();

        if (currentFragment != null) {
            LogUtil.e(LOG_TAG, "lastFragmentSame tag = " + tag + " currentFragment = " + currentFragment.getFragmentManagerTag());
        }

        return currentFragment != null && currentFragment.getFragmentManagerTag().equals(tag);
    }

    /**
     * Leaves back handling to the activity; nothing happens while a dialog is visible or the
     * activity is missing or finishing.
     */
    public void goBack() {
        if (DialogManager.getInstance().isDialogVisible() || activity == null || activity.isFinishing()) {
            LogUtil.e(LOG_TAG, "can't goBack!");
            return;
        }

        getActivity().onBackPressed();
    }

    /**
     * Shows the message only on a current fragment that is added and whose activity is alive.
     */
    public void showSnackbar(String message) {
        FragmentManager fm = fragmentManager;

        AbstractFragment currentFragment = getCurrentFragment(fm);

        if (currentFragment != null
                && currentFragment.getActivity() != null
                && !currentFragment.getActivity().isFinishing()
                && currentFragment.isAdded()) {
            currentFragment.showSnackbar(message);
        }
    }

    public boolean isPopBackStackInProgress() {
        return mPopBackStackInProgress;
    }

    public static AbstractFragment getCurrentFragment(AbstractActivity activity) {
        return getCurrentFragment(activity, AbstractFragment.class);
    }

    public static <T> T getCurrentFragment(AbstractActivity activity, Class<T> templateType) {
        if (activity == null) {
            return null;
        }

        return getCurrentFragment(activity.getSupportFragmentManager(), templateType);
    }

    public AbstractFragment getCurrentFragment() {
        return getCurrentFragment(fragmentManager, AbstractFragment.class);
    }

    public AbstractFragment getCurrentFragment(FragmentManager fm) {
        return getCurrentFragment(fm, AbstractFragment.class);
    }

    /**
     * The top entry's name is used as a tag. If that gives no fragment of templateType, the added
     * fragments are scanned from last to first. With stack [settings, downloads], the fragment
     * tagged downloads is returned. With an empty stack, the newest added fragment of the type is
     * returned, or null.
     */
    public static <T> T getCurrentFragment(FragmentManager fm, Class<T> templateType) {
        if (fm == null) {
            return null;
        }

        if (fm.getBackStackEntryCount() > 0) {
            Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
            if (templateType.isInstance(fragment)) {
                return templateType.cast(fragment);
            }
        }

        List<Fragment> fragments = fm.getFragments();

        if (fragments != null && !fragments.isEmpty()) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment fragment = fragments.get(i);
                if (templateType.isInstance(fragment)) {
                    return templateType.cast(fragment);
                }
            }
        }

        return null;
    }

    /**
     * Classes are compared by simple name only. If no match is found, the loop pops until the
     * stack is empty.
     */
    public void popBackStackToFragmentByClass(Class className) {
        mPopBackStackInProgress = true;
        while (haveFragmentInBackStack()) {
            AbstractFragment currentFragment = getCurrentFragment();
            if (currentFragment != null && currentFragment.getClass().getSimpleName().equals(className.getSimpleName()))
                break;
            int entries = getFragmentManager().getBackStackEntryCount();
            popBackStack(1);
            // popBackStack resets the flag to false when it returns normally, so it is set again
            // to keep it true until the loop ends.
            mPopBackStackInProgress = true;
            // A lock screen on top or a saved state pops nothing (the latter replays the pop at
            // resume), so the loop ends there.
            if (getFragmentManager().getBackStackEntryCount() == entries)
                break;
        }
        mPopBackStackInProgress = false;
    }

    public boolean isLastFragmentIsLockScreen() {
        Fragment currentFragment = getCurrentFragment();
        return currentFragment instanceof LocalSecurityFragment;
    }

    public boolean haveFragmentInBackStack() {
        FragmentManager fm = getFragmentManager();
        return fm != null && fm.getBackStackEntryCount() > 0;
    }

    /**
     * Defaults to immediate pops, so counts read straight after the call are already updated.
     */
    public boolean popBackStack(int count) {
        return popBackStack(count, true);
    }

    /**
     * Returns whether back-stack entries remain. It returns true, without popping, while a lock
     * screen is the current fragment.
     */
    public boolean popBackStack(int count, boolean immediate) {
        LogUtil.i(LOG_TAG, "popBackStack " + count);

        if (isLastFragmentIsLockScreen()) {
            return true;
        }

        mPopBackStackInProgress = true;

        FragmentManager fm = getFragmentManager();

        if (fm == null) {
            return false;
        }

        if (count > 0) {
            // After onSaveInstanceState no pop happens now; the same call is queued with
            // addRunAtResume and repeats all checks at resume.
            if (activity != null && activity.isOnSaveInstanceStateCalled()) {
                activity.addRunAtResume(
                        () -> popBackStack(count, immediate)
                );
            } else {
                // The lock check runs before each pop. For example, count 3 with stack [A, Lock,
                // B] pops B, finds Lock on top and returns true with two entries left.
                for (int i = 0; i < count; i++) {
                    if (isLastFragmentIsLockScreen()) {
                        return true;
                    }

                    if (haveFragmentInBackStack()) {
                        if (immediate) {
                            fm.popBackStackImmediate();
                        } else {
                            // This only enqueues the pop, so later iterations still count the
                            // entries that have not been popped yet.
                            fm.popBackStack();
                        }
                    } else {
                        break;
                    }
                }
            }
        } else {
            if (activity != null && activity.isOnSaveInstanceStateCalled()) {
                activity.addRunAtResume(
                        () -> popBackStack(count, immediate)
                );
            } else {
                // After all entries are popped, any remaining fragment other than BrowserFragment
                // is removed, such as screens shown without a back-stack entry.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                for (Fragment fragment : fm.getFragments()) {
                    if (fragment != null && fragment.getClass() != BrowserFragment.class) {
                        fm.beginTransaction().remove(fragment).commit();
                    }
                }
            }
        }

        mPopBackStackInProgress = false;
        return haveFragmentInBackStack();
    }
}
