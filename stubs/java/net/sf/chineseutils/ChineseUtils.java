// Stand-in for chineseutils' ChineseUtils: hands on to com.luhuiguo:chinese-utils.
package net.sf.chineseutils;

public class ChineseUtils {
    public static String simpToTrad(String text) {
        return com.luhuiguo.chinese.ChineseUtils.toTraditional(text);
    }
}
