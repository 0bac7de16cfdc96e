package com.dortario.burungnuri;

import android.os.AsyncTask;

/**
 * A background read of a track's info, with P the task's parameter and R what it yields. Only the
 * task is kept by the activity, so any of them can be cancelled the same way.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
