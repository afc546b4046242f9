// Netroid stand-in (no registry serves Netroid): downloads files to a path, reporting progress.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.RequestQueue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Each download is queued as one request on the queue's single worker thread, and this stub
 * ignores parallelTaskCount, unlike Netroid's FileDownloader, which runs up to that many downloads
 * at once.
 */
public class FileDownloader {

    private final RequestQueue mQueue;

    /** The queue runs one request at a time, so no more than parallelTaskCount downloads ever run at once. */
    public FileDownloader(RequestQueue queue, int parallelTaskCount) {
        mQueue = queue;
    }

    public DownloadController add(String storeFilePath, String url, Listener<Void> listener) {
        return mQueue.add(new DownloadController(storeFilePath, url, listener));
    }

    public static class DownloadController extends Request<Void> {

        private final String mStoreFilePath;

        DownloadController(String storeFilePath, String url, Listener<Void> listener) {
            super(url, listener);
            mStoreFilePath = storeFilePath;
        }

        @Override
        protected Void perform(BasicNetwork network) throws IOException {
            HttpURLConnection connection = network.open(mUrl);
            final long fileSize = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(mStoreFilePath)) {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    final long downloadedSize = downloaded;
                    deliver(() -> mListener.onProgressChange(fileSize, downloadedSize));
                }
            }
            return null;
        }
    }
}
