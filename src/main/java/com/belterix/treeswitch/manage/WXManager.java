/*
 * Lazily creates and registers one Tencent open SDK API object from the application context, then
 * uses it to send an authorization request.
 */
package com.belterix.treeswitch.manage;

import com.belterix.treeswitch.app.App;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public enum WXManager {
    instance;
    private static final String APP_ID = "";
    private IWXAPI api;
    public IWXAPI getApi() {

        // The first call creates and registers the object; later calls reuse it.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(App.getApp(), APP_ID, true);
            api.registerApp(APP_ID);
        }
        return api;
    }

    public void sendReq() {

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "dodo易控——sendReq";
        // getApi ensures the object exists before the request is sent.
        getApi().sendReq(req);
    }

}
