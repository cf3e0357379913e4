// Stand-in for ShareSDK's WeChat message: e is its media object.
package cn.sharesdk.wechat.utils;

public class b {
    public Object e;
}
