/*
 * Holds one video entry's metadata, and isRated checks Storage for a vote recorded under this
 * video's id.
 */
package com.cynovo.mainPackage;

public class Video {
    String title;
    String artist;
    int duration;
    int video_id;
    String cover_path;
    String video_path;
    boolean explicit;
    boolean isOfficial;
    int width;
    int height;

    /**
     * Leaves every field at its default: null strings, zero numbers and false flags.
     */
    public Video() {

    }

    public Video(int id, String title, String artist, int duration, boolean explicit, boolean isOfficial, String cover_path, String video_path, int width, int height) {
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.video_id = id;
        this.explicit = explicit;
        this.cover_path = cover_path;
        this.video_path = video_path;
        this.isOfficial = isOfficial;
        this.width = width;
        this.height = height;
    }

    public boolean isRated() {
        Storage store = Storage.getInstance();
        // Asks Storage on each call, keyed by Vote.VIDEO and video_id, so the answer reflects
        // votes made after this object was built.
        return store.isVoted(Vote.VIDEO, video_id);
    }
}
