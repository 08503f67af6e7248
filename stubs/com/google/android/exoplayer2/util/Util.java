// Stand-in for the player engine's utilities.
package com.google.android.exoplayer2.util;

import android.os.Build;

import java.net.URLConnection;

public final class Util {
    /** The SDK level. */
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /** {userid, usertoken} for the stream requests, null until setStreamCredentials. */
    private static volatile String[] credentials;

    private Util() {
    }

    /**
     * Index of the first element of the sorted array greater than key (or equal, when inclusive);
     * array.length if none (the last index when stayInBounds).
     */
    public static int binarySearchCeil(long[] array, long key, boolean inclusive, boolean stayInBounds) {
        int index = count(array, key, !inclusive);
        return stayInBounds ? Math.min(index, array.length - 1) : index;
    }

    /**
     * Index of the last element of the sorted array less than key (or equal, when inclusive);
     * -1 if none (0 when stayInBounds).
     */
    public static int binarySearchFloor(long[] array, long key, boolean inclusive, boolean stayInBounds) {
        int index = count(array, key, inclusive) - 1;
        return stayInBounds ? Math.max(index, 0) : index;
    }

    /**
     * Sets the stream credentials. The middle argument is not used by the stand-in.
     */
    public static void setStreamCredentials(String token, String unused, String id) {
        credentials = new String[] {id, token};
    }

    /** Adds the credentials set by setStreamCredentials as the headers userid and usertoken. */
    public static void addStreamHeaders(URLConnection conn) {
        String[] c = credentials;
        if (c != null) {
            conn.setRequestProperty("userid", c[0]);
            conn.setRequestProperty("usertoken", c[1]);
        }
    }

    /** Number of elements less than key, plus those equal to it when withEqual (binary search). */
    private static int count(long[] array, long key, boolean withEqual) {
        int low = 0;
        int high = array.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (array[mid] < key || (withEqual && array[mid] == key)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }
}
