/*
 * Builds the /7.html status Url from the stream Url, fetches it with a browser User-Agent, takes
 * the text between the body tags and hands it to ShoutcastInfo.parse. A bad Url, failed
 * connection, non-200 reply or missing body all give ShoutcastInfo.empty(). doInBackground
 * produces the result and onPostExecute hands it to the listener.
 */
package com.evronor.lautaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks the Shoutcast server of a live stream, at the stream's host and port, for its status
 * page /7.html. The listener gets the info read, or {@link ShoutcastInfo#empty()} when the server
 * gives no status line.
 */
public class ShoutcastInfoLoader extends TrackInfoLoader<String, ShoutcastInfo> {
    public interface Listener { void onShoutcastInfoLoaded(ShoutcastInfo info); }

    /** Shoutcast servers answer /7.html only to browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Non-greedy and DOTALL, so the first body is matched even when it spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    public ShoutcastInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // An error page is not parsed, so its text cannot be read as status fields.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastInfo.empty();
            }
            Matcher body = BODY.matcher(read(connection.getInputStream()));
            return body.find() ? ShoutcastInfo.parse(body.group(1)) : ShoutcastInfo.empty();
        } catch (IOException e) {
            // A malformed stream Url also ends here, since MalformedURLException is an
            // IOException.
            return ShoutcastInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // The listener always gets a result: an info read from the page or the empty instance.
        listener.onShoutcastInfoLoaded(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered first, then decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
