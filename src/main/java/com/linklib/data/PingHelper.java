/*
 * Shared state of one background ping. The fields are volatile so that a worker thread and the UI
 * thread see each other's writes, but no two fields are updated together as one step.
 */
package com.linklib.data;

import java.util.concurrent.Future;

/** State of one ping task: host, output text and packet loss in percent. */
public class PingHelper {
    private volatile String host;
    private volatile boolean running;
    private volatile Future<?> task;
    private volatile String queue;
    private volatile int lossPkgNum;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setTask(Future<?> task) {
        this.task = task;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public int getLossPkgNum() {
        return lossPkgNum;
    }

    public void setLossPkgNum(int lossPkgNum) {
        this.lossPkgNum = lossPkgNum;
    }

    /** Cancels the ping task if it still runs. */
    public void release() {
        // The field is read once into a local, so a concurrent setTask cannot swap it between the
        // null check and cancel.
        Future<?> t = task;
        // cancel(true) interrupts the worker if it is running; a finished or already cancelled
        // task is left as it is.
        if (t != null) t.cancel(true);
        task = null;
        running = false;
    }
}
