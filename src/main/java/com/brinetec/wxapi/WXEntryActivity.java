/*
 * Handles app messages delivered through the ShareSDK handler activity: a get-message request
 * relaunches this app through its launcher intent, and a show-message request pops a short toast
 * with the extension info of an app-extend payload.
 */
package com.brinetec.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {


	@Override
	public void onGetMessageFromWXReq(WXMediaMessage req) {
		// A null request is ignored. Otherwise the app is brought up through its own launch
		// intent.
		if(req != null) {
			Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(iLaunchMyself);
		}
	}

	@Override
	public void onShowMessageFromWXReq(WXMediaMessage msg) {
		// Payloads that are not app-extend objects are skipped without feedback.
		if(msg != null && msg.mediaObject != null && msg.mediaObject instanceof WXAppExtendObject) {
			WXAppExtendObject appdata = (WXAppExtendObject) msg.mediaObject;
			Toast.makeText(this, appdata.extInfo, Toast.LENGTH_SHORT).show();
		}
	}

}
