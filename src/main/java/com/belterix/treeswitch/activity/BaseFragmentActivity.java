package com.belterix.treeswitch.activity;

import com.belterix.treeswitch.util.ToastUtil;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Base for the screens made of SupportFragments (loaded with loadMultipleRootFragment or a plain
 * transaction).
 */
public class BaseFragmentActivity extends SupportActivity {

    /**
     * Goes through ToastUtil, so it may be called from any thread and repeated calls replace the
     * text of one toast.
     */
    public void showToast(String msg) {
        ToastUtil.showLengthShort(getApplicationContext(), msg);
    }
}
