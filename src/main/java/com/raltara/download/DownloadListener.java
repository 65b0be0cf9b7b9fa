package com.raltara.download;

/**
 * Callbacks for one download. Only onCompleted and onCanceled carry the task info.
 */
public interface DownloadListener {

    void onCompleted(DownloadTaskInfo taskInfo);

    void onStart();

    void onError(Exception e);

    void onCanceled(DownloadTaskInfo taskInfo);

    void onProgress(long totalLength);

    void onBlockProgress(long currentOffset, long totalLength);
}
