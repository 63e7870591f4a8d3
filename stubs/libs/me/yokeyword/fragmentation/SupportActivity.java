// Stand-in for me.yokeyword.fragmentation.SupportActivity (Fragmentation library, not served by any registry).
package me.yokeyword.fragmentation;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * A FragmentActivity whose back key goes through onBackPressedSupport, with helpers to load
 * several root fragments and find them again by tag.
 */
public class SupportActivity extends FragmentActivity {

    @Override
    public void onBackPressed() {
        onBackPressedSupport();
    }

    /**
     * Pops the fragment back stack when it has entries, otherwise finishes the activity.
     */
    public void onBackPressedSupport() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            ActivityCompat.finishAfterTransition(this);
        }
    }

    /**
     * The fragment added under this tag, or null.
     */
    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Adds all fragments to the container under their tags in one transaction and hides every one
     * except fragments[showPosition].
     */
    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment[] fragments, String[] tags) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            ft.add(containerId, fragments[i], tags[i]);
            if (i != showPosition) {
                ft.hide(fragments[i]);
            }
        }
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            Fragmentation.getDefault().handleException(e);
        }
    }
}
