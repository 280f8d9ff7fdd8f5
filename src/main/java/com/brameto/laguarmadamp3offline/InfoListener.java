package com.brameto.laguarmadamp3offline;

/**
 * Receives the tags read from a bundled or stored track; null when none could be read.
 */
public interface InfoListener {
    void onInfo(TrackDetails details);
}
