// Stand-in for ShareSDK's WeChat message: mediaObject is its media object.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {
    public Object mediaObject;
}
