package com.brinetec.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WechatHandlerActivity;
import cn.sharesdk.wechat.utils.a;
import cn.sharesdk.wechat.utils.b;

public class WXEntryActivity extends WechatHandlerActivity {


	@Override
	public void onGetMessageFromWXReq(b req) {
		// A non-null request brings up this app's own launch activity.
		if(req != null) {
			Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(iLaunchMyself);
		}
	}

	@Override
	public void onShowMessageFromWXReq(b resp) {
		// The toast shows only when the field holds the expected type; other messages are ignored.
		if(resp != null && resp.e != null && resp.e instanceof a) {
			a appdata = (a) resp.e;
			Toast.makeText(this, appdata.a, Toast.LENGTH_SHORT).show();
		}
	}

}
