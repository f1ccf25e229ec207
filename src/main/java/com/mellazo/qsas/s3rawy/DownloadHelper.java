package com.mellazo.qsas.s3rawy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET.
 */
public final class DownloadHelper {
    /**
     * The download is written next to its target under this suffix and renamed to the target once
     * it is complete, so the target only ever holds a whole file.
     */
    public static final String PARTIAL_SUFFIX = ".part";

    public interface ProgressListener {
        // Bytes to download between two onProgress calls
        int getProgressInterval();

        // Called with the bytes downloaded so far; returning true stops the download
        boolean onProgress(long downloadedBytes);

        // Called with the length the server gives (-1 if it gives none) before anything is read
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Downloads fromUri into file. The request carries acceptHeader as its Accept header, and a
     * response whose MIME type is one of unacceptableMimeTypes (an error page, for example) fails.
     * Progress goes to listener every getProgressInterval() bytes and once at the end; when it
     * asks to stop, the partial file is deleted and the method returns normally, leaving file
     * untouched. Failures throw IOException with a readable message, and leave no partial file.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        File partial = new File(file.getPath() + PARTIAL_SUFFIX);
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download failed: HTTP " + code + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            // "text/html; charset=utf-8" gives "text/html"
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Download failed: unacceptable content type " + mimeType + " for " + fromUri);
                }
            }

            listener.setTotalBytes(connection.getContentLength());
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                long nextProgress = listener.getProgressInterval();
                int n;
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (downloaded >= nextProgress) {
                        stopped = listener.onProgress(downloaded);
                        reported = downloaded;
                        nextProgress = downloaded + listener.getProgressInterval();
                    }
                }
                // the end is reported too, so the last progress shows the whole file
                if (!stopped && (downloaded != reported || downloaded == 0)) {
                    stopped = listener.onProgress(downloaded);
                }
            } finally {
                out.close();
                in.close();
            }

            if (stopped) {
                partial.delete();
            } else {
                file.delete();
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
