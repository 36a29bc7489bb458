/*
 * Tracks recording state and elapsed time across pause and resume, using monotonic timestamps
 * supplied by the caller. Closed segments add into accumulatedMs, while segmentStart marks the
 * open one. start, pause and resume return false, and stop returns 0, without changing anything
 * when called from the wrong state. Two static formatters turn milliseconds into clock text.
 */
package com.dallanix.recorder;

/**
 * Mutable holder of the current recorder state (idle / recording / paused).
 */
public final class RecState {

    public static final int IDLE = 0;
    public static final int RECORDING = 1;
    public static final int PAUSED = 2;

    private int state = IDLE;
    private long accumulatedMs;
    private long segmentStart;
    private long startedAtWall;

    public int state() {
        return state;
    }

    public boolean isActive() {
        return state != IDLE;
    }

    public boolean isRecording() {
        return state == RECORDING;
    }

    public boolean isPaused() {
        return state == PAUSED;
    }

    /** Wall-clock time at which the current recording started. */
    public long startedAtWall() {
        return startedAtWall;
    }

    public boolean start(long nowRealtime) {
        if (state != IDLE) return false;
        accumulatedMs = 0;
        segmentStart = nowRealtime;
        // Wall-clock time is taken here, while durations use the caller's clock. stop leaves this
        // value set so the hub can name the file after stopping; only reset clears it.
        startedAtWall = System.currentTimeMillis();
        state = RECORDING;
        return true;
    }

    public boolean pause(long nowRealtime) {
        if (state != RECORDING) return false;
        // Example: start at 1000 and pause at 4000 adds 3000; resume at 10000 and stop at 12000
        // adds 2000, so stop returns 5000. The max guards against a timestamp earlier than
        // segmentStart.
        accumulatedMs += Math.max(0, nowRealtime - segmentStart);
        state = PAUSED;
        return true;
    }

    public boolean resume(long nowRealtime) {
        if (state != PAUSED) return false;
        segmentStart = nowRealtime;
        state = RECORDING;
        return true;
    }

    /** @return total duration ms */
    public long stop(long nowRealtime) {
        if (state == IDLE) return 0;
        if (state == RECORDING) {
            accumulatedMs += Math.max(0, nowRealtime - segmentStart);
        }
        long total = accumulatedMs;
        state = IDLE;
        accumulatedMs = 0;
        segmentStart = 0;
        return total;
    }

    public long elapsed(long nowRealtime) {
        if (state == RECORDING) {
            return accumulatedMs + Math.max(0, nowRealtime - segmentStart);
        }
        return accumulatedMs;
    }

    public void reset() {
        state = IDLE;
        accumulatedMs = 0;
        segmentStart = 0;
        startedAtWall = 0;
    }

    /** {@code mm:ss} or {@code h:mm:ss}. */
    public static String clock(long ms) {
        // Truncates to whole seconds, unlike RecFileName.lengthSuffix, which rounds: 59999 ms
        // shows "00:59" and 3725000 ms shows "1:02:05".
        long total = Math.max(0, ms) / 1000L;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return h + ":" + two(m) + ":" + two(s);
        return two(m) + ":" + two(s);
    }

    /** Compact clock (drops leading zeros on minutes). */
    public static String shortClock(long ms) {
        long total = Math.max(0, ms) / 1000L;
        long h = total / 3600;
        long m = (total % 3600) / 60;
        long s = total % 60;
        if (h > 0) return h + ":" + two(m) + ":" + two(s);
        // Minutes are unpadded below one hour: 65000 ms gives "1:05".
        return m + ":" + two(s);
    }

    private static String two(long v) {
        return v < 10 ? "0" + v : String.valueOf(v);
    }
}
