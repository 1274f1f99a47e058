/*
 * A plain, mutable record of one search hit. A search fills it field by field; SoundCloudBySearch,
 * for example, sets the title, artist, id, image and stream URL. The list adapter reads it back
 * only through the two name getters.
 */
package com.giao.lib.common.online;

/**
 * One song found by a search tab.
 */
public class MusicModel {
    /**
     * Pager tabs and tests refer to these constants by name; SearchTest expects rows of the KG tab
     * to carry KG.
     */
    public enum Platform {QQ, WY, KG, KW, JMD, SC, VK}

    public enum Type {ONLINE}

    /**
     * These three fields are public and written directly, beside setAlbumName, which writes the
     * same albumName field.
     */
    public String imageUrl;
    public String albumName;
    public Type tp;
    private String songName;
    private String artistName;
    private String id;
    private String albumId;
    private String songUrl;
    private String filePostfix;
    /**
     * SearchTest reads this private field by reflection under the name platform, so renaming it
     * breaks that test.
     */
    private Platform platform;

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public void setFilePostfix(String filePostfix) {
        this.filePostfix = filePostfix;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
