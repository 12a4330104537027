/*
 * Fetches and parses a stream's status page off the main thread, then hands the result to a
 * DownloadCallback. doInBackground runs fetch and then parse, and records in the error field which
 * step failed. onPostExecute reads that field together with the stored uri, reports a failure
 * through onError, and then always calls onResolved. Callers therefore always receive a
 * StreamInfo, with the shared empty instance standing in for a failure.
 */
package com.velvevex.sidhumoosewala;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's SHOUTcast status page: the stream's scheme://host:port + "/7.html".
 * Its body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title", and the song title may itself hold commas. execute(new String[]{streamUri}).
 */
public class RemoteInfoTask extends MetadataLoader<String, StreamInfo> {
    /** The page could not be fetched (bad uri, no connection, an HTTP status other than 200). */
    public static final int ERROR_NOT_FETCHED = -1;
    /** The page came but does not hold the seven fields. */
    public static final int ERROR_BAD_PAGE = -3;

    /**
     * Applied to both connecting and reading, so a silent server fails after about ten seconds in
     * each phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadCallback callback;
    /**
     * uri and error are written in the background step and read in onPostExecute; error only means
     * something when the result is null.
     */
    private String uri;
    private int error;

    public RemoteInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        // Only the first uri is used.
        this.uri = uris[0];
        String page;
        try {
            page = fetch(this.uri);
        } catch (IOException e) {
            this.error = ERROR_NOT_FETCHED;
            return null;
        }
        StreamInfo info = parse(page);
        if (info == null) {
            this.error = ERROR_BAD_PAGE;
        }
        return info;
    }

    /**
     * A failure is reported to onError with the stream uri, then resolved as StreamInfo.empty().
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            this.callback.onError(this.uri, this.error);
            info = StreamInfo.empty();
        }
        this.callback.onResolved(info);
    }

    /**
     * SHOUTcast servers answer 7.html only to a browser-like User-Agent.
     */
    private static String fetch(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 becomes an IOException, which doInBackground reports as
            // ERROR_NOT_FETCHED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            return Playlist.PlaylistLoader.read(connection.getInputStream());
        } finally {
            // Runs even when reading fails, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Null unless the text inside <body>...</body> has six numbers before the song title.
     */
    static StreamInfo parse(String page) {
        // The tags are searched case-insensitively, but the fields are cut from the original page
        // so the song title keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if ((start < 0) || (end < start)) {
            return null;
        }
        // A limit of 7 keeps commas inside the title: "5,1,10,100,4,128,Artist, Song" gives the
        // seventh field "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // Six fields are enough; a missing title becomes "" below.
        if (fields.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // trim allows spaces around the numbers; any field that is not an integer,
                // including an empty one, rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String songTitle = fields.length > 6 ? fields[6].trim() : "";
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
    }
}
