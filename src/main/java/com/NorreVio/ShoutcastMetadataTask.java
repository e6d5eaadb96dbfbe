package com.NorreVio;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its Shoutcast v1 status page, /7.html on the stream's host and
 * port, whose body is "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". A failed request or an unreadable page gives
 * StreamMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String> {
    public interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MILLIS = 15000;
    /** The page is one short line; more is not read, in case a server answers with its stream. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final Listener streamListener;

    public ShoutcastMetadataTask(Listener listener) {
        super(null);
        this.streamListener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast v1 server answers 7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int read;
                while (page.length() < MAX_PAGE_CHARS && (read = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses the status page: the markup is dropped and the text split at its first six commas,
     * so the song title may hold commas. Fewer than seven fields or a non-numeric count give
     * StreamMetadata.empty().
     */
    static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        metadata.streamTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        this.streamListener.onMetadataLoaded((StreamMetadata) result);
    }
}
