package com.common.dev.util;

import android.text.TextUtils;

import com.common.dev.base.BaseMarker;

import java.util.regex.Pattern;

/**
 * 视频网站匹配
 * 
 */
public class VideoSiteMatcher extends BaseMarker {

	/**
	 * siteDomains[i] pairs with siteNames[i]. Both arrays must keep the same order and length.
	 */
	private static final String siteDomains[] = new String[] { "fenrario.com",
			"sohu.com", "iqiyi.com", ".bilibili.", "qq.com", "pptv.com",
			"mgtv.com", "le.com", "acfun.cn", "youku.com", "baidu.com", };

	private static final String siteNames[] = new String[] { "推屏", "搜狐", "爱奇艺",
			"哔哩哔哩", "腾讯", "PPTV", "芒果TV", "乐视", "ACFUN", "优酷", "百度", };

	/**
	 * 查询所属网站
	 * 
	 * @param domain
	 * @return
	 */
	public static int findSiteIndex(String domain) {
		int match = -1;
		if (!TextUtils.isEmpty(domain)) {
			// A domain matches at the start or after a dot or slash, so "apple.com" is not
			// "le.com"; the first entry in array order wins. For example, "v.qq.com" gives index 4.
			for (int i = 0; i < siteDomains.length; i++) {
				if (Pattern.compile((siteDomains[i].startsWith(".") ? "" : "(^|[./])")
						+ Pattern.quote(siteDomains[i])).matcher(domain).find()) {
					match = i;
					Logger.log("robin", "match = " + match + "  site: " + siteDomains[i]);
					break;
				}
			}
		}
		return match;
	}

	public static String getSiteName(String domain) {
		int index = findSiteIndex(domain);
		// No match gives -1, which maps to "未知".
		if (index >= 0 && index < siteNames.length) {
			return siteNames[index];
		} else {
			return "未知";
		}
	}
}
