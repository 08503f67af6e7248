/*
 * A single call delivers the whole list for one channel and day.
 */
package listener;

import android.util.SparseArray;

import com.data.EpgObj;

/** Receives the EPG of a channel and day (keys 0..count-1), possibly off the UI thread. */
public interface OnEpgListener {
    void onEpgData(SparseArray<EpgObj> epgArray);
}
