package dev.cloak.common.sync;

/**
 * Exponential retry delay that doubles per consecutive failure, capped at maxMs. Not thread-safe
 * by itself.
 */
public final class Backoff {

    private final long baseMs;
    private final long maxMs;
    private int failures;
    private long nextAttemptAt;

    public Backoff(long baseMs, long maxMs) {
        this.baseMs = baseMs;
        this.maxMs = maxMs;
    }

    /** True when an attempt is allowed at the given instant. */
    public boolean ready(long now) {
        return now >= nextAttemptAt;
    }

    /** Records a failure and schedules the next attempt; returns the delay applied in ms. */
    public long fail(long now, long hintMs) {
        // Counter capped at 20 and exponent at 16 so the shift cannot overflow a long.
        failures = Math.min(failures + 1, 20);
        // E.g. base 5 s: 5, 10, 20, 40 s... until maxMs.
        long delay = Math.min(maxMs, baseMs * (1L << Math.min(failures - 1, 16)));
        // A server retry hint can lengthen the delay but never beyond maxMs.
        delay = Math.max(delay, Math.min(hintMs, maxMs)); // honor a server hint
        nextAttemptAt = now + delay;
        return delay;
    }

    /** Clears the failure streak after a success. */
    public void succeed() {
        failures = 0;
        nextAttemptAt = 0L;
    }

    public int failures() {
        return failures;
    }
}
