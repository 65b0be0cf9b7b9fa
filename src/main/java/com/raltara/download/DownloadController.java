/*
 * Describes a download that reports an integer status, can be started and accepts listeners. The
 * Status constants give the status values from NONE (-1) through FAILED (4); they are public
 * static but not final, so they can be reassigned.
 */
package com.raltara.download;

public interface DownloadController {

    int getStatus();

    void start();

    void addListener(DownloadListener listener);

    public static class Status {
        public static int PENDING = 0;
        public static int CONNECTED = 1;
        public static int RUNNING = 2;
        public static int COMPLETED = 3;
        public static int FAILED = 4;
        public static int NONE = -1;
    }
}
