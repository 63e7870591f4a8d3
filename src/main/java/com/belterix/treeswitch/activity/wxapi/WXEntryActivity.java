/*
 * Receives callbacks from the WeChat open SDK. Each intent that reaches the activity, whether it
 * launches it or arrives later, goes to the shared API's handleIntent with this activity as the
 * handler. That call then invokes onReq or onResp.
 */
package com.belterix.treeswitch.activity.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belterix.treeswitch.manage.WXManager;
import com.belterix.treeswitch.util.ToastUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WXManager.instance.getApi().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent below hands the SDK the new intent, not the
		// one that first started the activity.
		setIntent(intent);
		WXManager.instance.getApi().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq)
	{

	}

	@Override
	public void onResp(BaseResp baseResp)
	{
		// ERR_OK shows nothing. Denied, cancelled and every other code each get their own long
		// toast: authorization refused, cancelled, or authorization failed.
		if (baseResp.errCode != BaseResp.ErrCode.ERR_OK)
		{
			if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED)
			{
				ToastUtil.showLengthLong("用户拒绝授权");
			} else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL)
			{
				ToastUtil.showLengthLong("用户取消");
			} else
			{
				ToastUtil.showLengthLong("授权失败");
			}
		}
		// Nothing to show here, so the screen closes and the app is back on top.
		finish();
	}
}
