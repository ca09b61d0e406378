package com.cynovo.mainPackage;

/**
 * An album of the catalogue (Albums table); remote is the absolute cover URL. res_local and
 * res_cover stand for a bundled cover, which catalogue albums never have.
 */
public class Album {
    int album_id;
    String title;
    String artist;
    boolean res_local;
    int res_cover;
    String remote;
    String buyPath;
    int prodYear;

    /**
     * Only the catalogue fields come in; the bundled-cover pair is always left unset here.
     */
    public Album(int album_id, String title, String artist, String remote, String buyPath, int prodYear) {
        this.album_id = album_id;
        this.title = title;
        this.artist = artist;
        this.remote = remote;
        this.buyPath = buyPath;
        this.prodYear = prodYear;
        this.res_local = false;
        this.res_cover = 0;
    }
}
