// Stand-in for ShareSDK's WeChat handler activity. Start intent: extra "wx_req" = "get" (a request from WeChat,
// onGetMessageFromWXReq) or "show" (onShowMessageFromWXReq); the message's mediaObject is a WXAppExtendObject
// holding extra "wx_ext_info", or else the plain String of extra "wx_text". Like the SDK's pass-through activity
// it closes itself after the hook.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage msg = new WXMediaMessage();
        if (intent.hasExtra("wx_ext_info")) {
            WXAppExtendObject ext = new WXAppExtendObject();
            ext.extInfo = intent.getStringExtra("wx_ext_info");
            msg.mediaObject = ext;
        } else {
            msg.mediaObject = intent.getStringExtra("wx_text");
        }
        if ("get".equals(intent.getStringExtra("wx_req"))) {
            onGetMessageFromWXReq(msg);
        } else if ("show".equals(intent.getStringExtra("wx_req"))) {
            onShowMessageFromWXReq(msg);
        }
        finish();
    }

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
