// Stand-in for me.yokeyword.fragmentation.SupportFragment (Fragmentation library, not served by any registry).
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A Fragment that reports when the user starts and stops seeing it. It counts as visible while it
 * is resumed and not hidden, so both the lifecycle and FragmentTransaction show/hide drive it.
 */
public class SupportFragment extends Fragment {
    private boolean mVisible;
    private boolean mLazyInitDone;
    private Bundle mSavedInstanceState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            setVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        setVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            setVisible(!hidden);
        }
    }

    private void setVisible(boolean visible) {
        if (visible == mVisible) {
            return;
        }
        mVisible = visible;
        if (visible) {
            if (!mLazyInitDone) {
                mLazyInitDone = true;
                onLazyInitView(mSavedInstanceState);
                mSavedInstanceState = null;
            }
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
    }

    /**
     * Hook for subclasses: runs once, the first time the fragment becomes visible, just before
     * that onSupportVisible. Gets the state bundle the fragment was recreated with, or null.
     */
    public void onLazyInitView(Bundle savedInstanceState) {
    }

    /**
     * Hook for subclasses: runs every time the fragment becomes visible.
     */
    public void onSupportVisible() {
    }

    /**
     * Hook for subclasses: runs every time the fragment stops being visible.
     */
    public void onSupportInvisible() {
    }
}
