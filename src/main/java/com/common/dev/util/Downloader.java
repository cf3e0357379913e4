package com.common.dev.util;

/**
 * Same download as DownloadHelper, under the names some callers use.
 */
public class Downloader extends DownloadHelper {

    public interface DownloadListener extends Listener {
    }
}
