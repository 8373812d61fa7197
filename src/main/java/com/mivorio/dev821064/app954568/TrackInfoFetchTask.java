package com.mivorio.dev821064.app954568;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream server's status page, "/7.html" on the stream's host and port, and parses
 * it. The page holds one line inside simple HTML: current listeners, status (1 online), peak, max,
 * unique listeners, bitrate, then the song title, comma separated. For example
 * "<html><body>3,1,5,32,2,128,Artist - Song</body></html>".
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {
    // The progress dialog waits on this task and cancel(true) does not end a blocked read.
    private static final int TIMEOUT_MILLIS = 15000;

    public TrackInfoFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection)status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers send the stream itself to players; a browser gets the status page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            StringBuilder page = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        page.append(line);
                } finally {
                    reader.close();
                }
            } finally {
                connection.disconnect();
            }
            return parse(page.toString());
        } catch (IOException e) {
            return null;
        }
    }

    // Null for a page that is not in the status format. The title may itself hold commas.
    private static TrackInfo2 parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                fields[6].trim(), null, null, null, null, null);
    }
}
