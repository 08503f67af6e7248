// Stand-in for the player engine's HTTP data source factory.
package com.google.android.exoplayer2.upstream;

/**
 * The meter is not read (see DefaultBandwidthMeter).
 */
public final class DefaultHttpDataSourceFactory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        this.userAgent = userAgent;
    }

    public DefaultHttpDataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent);
    }
}
