package com.brameto.laguarmadamp3offline;

/**
 * The tags of a track's file.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}
