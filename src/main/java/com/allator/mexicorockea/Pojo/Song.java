/*
 * Plain holder for one queue entry that Gson fills from JSON; keys absent from the JSON leave
 * their fields null.
 */
package com.allator.mexicorockea.Pojo;

/**
 * A song of the play queue, read from JSON by Gson.
 */
public class Song {

    private String id;
    private String song;
    private String album;
    private String artist;
    private String image;
    /**
     * The address that PlayerService hands to MediaPlayer.setDataSource when this song is played.
     */
    private String url;

    public String getId() {
        return id;
    }

    public String getSong() {
        return song;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
