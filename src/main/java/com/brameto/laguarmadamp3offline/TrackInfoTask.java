package com.brameto.laguarmadamp3offline;

import android.os.AsyncTask;

/**
 * A fetch of a track's info in the background; the screen keeps it to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
