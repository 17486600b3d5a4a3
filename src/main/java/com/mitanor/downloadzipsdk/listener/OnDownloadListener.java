/*
 * Callbacks for one fetch, download and unzip run: HucDownloader posts its download and unzip
 * events to the main thread, while HttpUtils calls the request callbacks on the caller's thread.
 */
package com.mitanor.downloadzipsdk.listener;

import java.io.File;

public interface OnDownloadListener
{
    void onRequestSuccess(String response);

    void onRequestFailed(Exception e);

    void onDownloadStart();

    void onDownloadPause();

    void onDownloading(long total, long totalProgress, int percent);

    void onDownloadCompleted(File file);

    void onDownloadFailed(Exception e);

    void onUnZipStart();

    void onUnZipProgress(int progress, String fileName);

    void onUnZipSuccess();

    void onUnZipFailed(Exception e);
}
