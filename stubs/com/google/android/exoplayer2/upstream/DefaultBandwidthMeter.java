// Stand-in for the player engine's bandwidth meter: nothing is measured, since nothing adapts to it.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
