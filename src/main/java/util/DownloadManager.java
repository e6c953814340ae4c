/*
 * Fetches a URL on a new thread for each call and writes it to dir/fileName. It reports progress,
 * the finished File or the IOException to the listener from that thread. save requires status 200,
 * creates the folder if needed, streams the body into a ".part" file next to the target and then
 * renames it into place. The connection is disconnected in a finally block on both success and
 * failure.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into dir/fileName on a worker thread. The listener is called on that thread.
 */
public class DownloadManager {

    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public interface DownloadListener {
        void onDownloading(int progress);

        void onDownloadSuccess(File file);

        void onDownloadFailed(Exception e);
    }

    public void download(final String url, final String dir, final String fileName, final DownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only IOException reaches onDownloadFailed; the success callback runs only
                    // after save has returned the renamed file.
                    listener.onDownloadSuccess(save(url, dir, fileName, listener));
                } catch (IOException e) {
                    listener.onDownloadFailed(e);
                }
            }
        }).start();
    }

    private File save(String url, String dir, String fileName, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            // Any status other than 200, such as 206 or 404, fails before anything is written.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            File folder = new File(dir);
            // mkdirs is tried only when the folder is missing; if it fails, the call stops before
            // the body is read.
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            File file = new File(folder, fileName);
            // Written under a temporary name first, so a broken download never looks finished.
            File part = new File(folder, fileName + ".part");
            // This is -1 when the server sends no length, and then no progress is reported.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (total > 0) {
                        // The product is computed in long arithmetic before the division; for
                        // example, 4096 of 16384 bytes gives 25.
                        listener.onDownloading((int) (done * 100 / total));
                    }
                }
            }
            // The file appears under fileName only after the whole body is written; if the rename
            // fails, the call fails with an IOException.
            if (!part.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
            return file;
        } finally {
            connection.disconnect();
        }
    }
}
