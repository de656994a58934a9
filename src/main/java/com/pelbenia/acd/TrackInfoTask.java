package com.pelbenia.acd;

import android.os.AsyncTask;

/**
 * A task that reads what the track-info dialog shows about one track: the tags of its file, or the
 * status page of a live stream's server. A screen keeps the running one in a field of this type so
 * that it can cancel it; a cancelled task reports nothing. Each task reports to its listener on the
 * main thread.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
