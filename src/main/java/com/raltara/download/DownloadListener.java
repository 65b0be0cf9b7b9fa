package com.raltara.download;

/**
 * Callbacks for one download. Only onConnected and onFinished carry the task info.
 */
public interface DownloadListener {

    void onConnected(DownloadTaskInfo taskInfo);

    void onStart();

    void onError(Exception e);

    void onFinished(DownloadTaskInfo taskInfo);

    void onProgress(long downloadSize);

    void onBlockProgress(long blockIndex, long downloadSize);
}
