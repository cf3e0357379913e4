// Stand-in for ShareSDK's WeChat app-extend media object: a is its extra info text.
package cn.sharesdk.wechat.utils;

public class a {
    public String a;
}
