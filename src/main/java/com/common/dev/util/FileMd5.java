/*
 * Computes a file's MD5 by streaming it through MessageDigest in 8 KB chunks.
 */
package com.common.dev.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileMd5 {

    /** 文件MD5，32位小写十六进制；读取失败为"" */
    public static String md5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
            // BigInteger drops leading zero bytes, so %032x pads the result back to 32 digits; a
            // digest starting with 0x0a would otherwise print only 31.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            AppUtils.closeQuietly(in);
        }
    }
}
