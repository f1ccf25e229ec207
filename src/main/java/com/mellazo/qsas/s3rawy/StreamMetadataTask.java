package com.mellazo.qsas.s3rawy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of the SHOUTcast server of a live stream, executed with the stream's URL. The
 * status page is /7.html on the same server: one line of comma-separated values inside HTML,
 * current listeners, status, peak, max, unique, bitrate and the song title, which may itself hold
 * commas.
 */
public class StreamMetadataTask extends MetadataTask<String, ShoutcastInfo> {

    /**
     * Receives the result on the main thread. After an error, onError comes first and then
     * onDownloaded with ShoutcastInfo.empty(), so the screen can still close its progress dialog.
     */
    public interface DownloadListener {
        void onDownloaded(ShoutcastInfo info);

        /**
         * @param url  the stream URL that was asked about
         * @param code ERROR_REQUEST_FAILED or ERROR_PARSE_FAILED
         */
        void onError(String url, int code);
    }

    static final int ERROR_REQUEST_FAILED = -1;
    static final int ERROR_PARSE_FAILED = -3;

    // The servers send the page only to browsers; to anything else they send the stream itself.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final DownloadListener listener;
    // Written in doInBackground, read in onPostExecute.
    private String url;
    private int errorCode;

    public StreamMetadataTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = download(url);
        } catch (IOException e) {
            errorCode = ERROR_REQUEST_FAILED;
            return ShoutcastInfo.empty();
        }

        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_PARSE_FAILED;
            return ShoutcastInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onDownloaded(info);
    }

    private static String download(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + statusPage);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The info on the page, or null when the page is not a status line. For example
     * "&lt;html&gt;&lt;body&gt;3,1,12,100,5,128,Artist - Song, Live&lt;/body&gt;&lt;/html&gt;" gives
     * 3 listeners, online, peak 12, max 100, 5 unique, 128 kbps and "Artist - Song, Live".
     */
    private static ShoutcastInfo parse(String page) {
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values.length > 6 ? values[6] : "");
    }
}
