/*
 * Stand-in for the phone's sound device: a player that goes through MIDP's states and plays
 * silently for the length of its media, then returns to PREFETCHED at end of media.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

final class SilentPlayer implements Player, VolumeControl {
    private final long durationMs;
    private final String contentType;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private long startedAt;
    private int level = 100;
    private boolean muted;

    SilentPlayer(long durationMs, String contentType) {
        this.durationMs = durationMs;
        this.contentType = contentType;
    }

    /** Ends a play that has run for all its loops: end of media returns to PREFETCHED. */
    private void update() {
        if (state == STARTED && loopCount != -1
                && System.currentTimeMillis() - startedAt >= durationMs * loopCount) {
            state = PREFETCHED;
        }
    }

    private void check() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public synchronized void realize() {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() {
        prefetch();
        update();
        if (state == PREFETCHED) {
            state = STARTED;
            startedAt = System.currentTimeMillis();
        }
    }

    public synchronized void stop() {
        check();
        update();
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        check();
        if (state >= PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        state = CLOSED;
    }

    public synchronized int getState() {
        update();
        return state;
    }

    /**
     * Unlike MIDP, which throws IllegalArgumentException for a count of 0 and
     * IllegalStateException while started or closed, this stub stores any count unchecked.
     */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public long getDuration() {
        return durationMs * 1000L;
    }

    public String getContentType() {
        return contentType;
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) ? this : null;
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public long setMediaTime(long time) {
        throw new UnsupportedOperationException();
    }

    public long getMediaTime() {
        throw new UnsupportedOperationException();
    }

    /**
     * MIDP players accept listeners and send them events such as END_OF_MEDIA. This stub throws
     * instead, so any code that adds a listener fails here.
     */
    public void addPlayerListener(PlayerListener listener) {
        throw new UnsupportedOperationException();
    }

    public void removePlayerListener(PlayerListener listener) {
        throw new UnsupportedOperationException();
    }
}
