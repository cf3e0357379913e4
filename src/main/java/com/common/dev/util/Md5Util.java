package com.common.dev.util;

import java.io.File;

public class Md5Util {

    public static String md5Of(File file) {
        return FileMd5.md5(file);
    }
}
