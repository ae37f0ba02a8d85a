/*
 * Holds the listener counts, stream status, bitrate and song title that a Shoutcast server
 * reports. parse turns one comma-separated status line into an instance, and any line it cannot
 * read yields the one shared EMPTY instance.
 */
package com.evronor.lautaru;

/**
 * The status that a Shoutcast server reports on its /7.html page.
 */
public class ShoutcastInfo {
    /**
     * Zero counts and an empty title: the value returned for any unreadable line.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while a source feeds the stream. */
    public final int streamStatus;
    public final int currentListeners, uniqueListeners, peakListeners, maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    /**
     * Parameters follow the order of the fields in a 7.html line, not the order the fields are
     * declared in.
     */
    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Reads the comma separated line of a 7.html body: currentlisteners, streamstatus,
     * peaklisteners, maxlisteners, uniquelisteners, bitrate and songtitle, which may itself hold
     * commas.
     *
     * @return The info, or {@link #empty()} when the line does not have that form.
     */
    static ShoutcastInfo parse(String line) {
        // The limit of 7 keeps commas in the title: "12,1,40,100,9,128,Artist - Song, Live" gives
        // "Artist - Song, Live" as the seventh field.
        String[] fields = line.split(",", 7);
        // A line with fewer than six commas cannot hold all seven fields.
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** The song playing now, "" when the server gives none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for "no info"; callers compare it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
