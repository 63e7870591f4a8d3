// Stand-in for the WeChat app on the phone, for tests: it sends the app a sign-in answer as WeChat does.
package com.belterix.treeswitch.standin;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * The WeChat app as another app on the phone, not app code. When its user has answered a sign-in
 * request, WeChat starts the asking app's {@code <package>.wxapi.WXEntryActivity} with the answer in
 * the intent's extras. This stand-in writes that intent with the WeChat SDK's own classes: the
 * answer's fields come from {@link SendAuth.Resp#toBundle}, and the message envelope that
 * IWXAPI.handleIntent checks (sender package, SDK version, content and its checksum) from the SDK's
 * {@link MMessageActV2}, sent from a context that carries WeChat's package name. handleIntent also
 * reads the extra {@code wx_token_key}, which WeChat sets to {@code com.tencent.mm.openapi.token}.
 */
public final class WeChatStandIn {
    /** WeChat's package name, the sender that the intent names. */
    public static final String PACKAGE = "com.tencent.mm";

    private WeChatStandIn() {
    }

    /**
     * Answers a sign-in request of the app on the phone: errCode is one of BaseResp.ErrCode
     * (ERR_OK when the user agreed, then with a sign-in code). The app's activity is started
     * through {@code phone}, the app's context, as the system starts it for WeChat.
     */
    public static void answerSignIn(Context phone, int errCode) {
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = errCode;
        answer.code = errCode == BaseResp.ErrCode.ERR_OK ? "stand-in-code" : null;
        Bundle extras = new Bundle();
        answer.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");

        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = phone.getPackageName();
        args.bundle = extras;
        args.flags = MMessageActV2.Args.INVALID_FLAGS; // the SDK then adds its own new-task flags
        MMessageActV2.send(new ContextWrapper(phone) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
    }
}
