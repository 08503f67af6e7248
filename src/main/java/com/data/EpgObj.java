/*
 * Plain holder for one programme entry, with equals and hashCode so that lists or sets of
 * programmes can find repeats.
 */
package com.data;

import java.util.Objects;

/**
 * A programme of a channel's day: shown times "HH:mm", timestamps in epoch seconds. Two entries
 * are equal when name and both timestamps are.
 */
public class EpgObj {
    private String showName;
    private String showPlayTime;
    private String showEndTime;
    private String playTimestamp;
    private String endTimestamp;

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getShowPlayTime() {
        return showPlayTime;
    }

    public void setShowPlayTime(String showPlayTime) {
        this.showPlayTime = showPlayTime;
    }

    public String getShowEndTime() {
        return showEndTime;
    }

    public void setShowEndTime(String showEndTime) {
        this.showEndTime = showEndTime;
    }

    public String getPlayTimestamp() {
        return playTimestamp;
    }

    public void setPlayTimestamp(String playTimestamp) {
        this.playTimestamp = playTimestamp;
    }

    public String getEndTimestamp() {
        return endTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also rejects null, and it lets a subclass instance compare equal to this
        // class.
        if (!(o instanceof EpgObj)) return false;
        EpgObj other = (EpgObj) o;
        // The shown times play no part, so two entries with the same name and timestamps are equal
        // even when their HH:mm text differs; Objects.equals lets any of the three fields be null.
        return Objects.equals(showName, other.showName)
                && Objects.equals(playTimestamp, other.playTimestamp)
                && Objects.equals(endTimestamp, other.endTimestamp);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal entries always hash alike; when a
        // field is added to one, add it to the other too.
        return Objects.hash(showName, playTimestamp, endTimestamp);
    }
}
