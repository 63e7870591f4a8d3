/*
 * Checks each sign-in answer WeChatStandIn delivers to WXEntryActivity: success closes it without
 * a toast, and each error closes it with its own toast text. toastAfter sends one answer, pumps
 * and returns the latest toast, so the error checks must come after the success check.
 */
package com.belterix.treeswitch.activity.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belterix.treeswitch.AppHost;
import com.belterix.treeswitch.standin.WeChatStandIn;
import com.clj.fastble.BleManager;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/** WeChat's answer to a sign-in, as the WeChat app sends it to the app's entry activity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WXEntryActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
    }

    @Test
    public void failedSignInsShowWhyAndSuccessShowsNothingAndEachCloses() {
        WeChatStandIn.answerSignIn(host.app, BaseResp.ErrCode.ERR_OK);
        host.pump();
        assertTrue(host.get(WXEntryActivity.class).isFinishing());
        // Toasts are counted for the whole test, so this zero must be checked before any error
        // answer is sent.
        assertEquals(0, ShadowToast.shownToastCount());

        assertEquals("用户拒绝授权", toastAfter(BaseResp.ErrCode.ERR_AUTH_DENIED));
        assertEquals("用户取消", toastAfter(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("授权失败", toastAfter(BaseResp.ErrCode.ERR_SENT_FAILED));
    }

    private String toastAfter(int errCode) {
        WeChatStandIn.answerSignIn(host.app, errCode);
        host.pump();
        // Each answer starts a new entry activity, which is fetched fresh and must finish as well.
        assertTrue(host.get(WXEntryActivity.class).isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}
