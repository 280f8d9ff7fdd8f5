package com.brameto.laguarmadamp3offline;

/**
 * How the player gets a track: streamed from its address or played from a downloaded copy.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
