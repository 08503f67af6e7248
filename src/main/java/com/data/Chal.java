/*
 * Plain holder for one channel entry as ChalParser fills it: id, shown name, channel id and stream
 * url, all kept as the strings the answer gave.
 */
package com.data;

/**
 * A channel of the 1-1-8 list: id is its order as shown, url its stream (relative to the data host
 * when it does not start with http).
 */
public class Chal {
    private String id;
    private String showName;
    private String channelId;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Fields are joined by single spaces, and a null field prints as "null".
        return "Chal[" + id + " " + showName + " " + channelId + " " + url + "]";
    }
}
