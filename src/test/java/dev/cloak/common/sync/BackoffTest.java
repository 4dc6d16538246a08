/*
 * Tests Backoff with a 5 s base and a 60 s cap, where fail(now, hint) returns the delay and
 * ready(now) turns true once that delay has passed.
 */
package dev.cloak.common.sync;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BackoffTest {
    @Test
    void doublesUpToCapHonoursHintAndResets() {
        Backoff b = new Backoff(5_000, 60_000);
        assertTrue(b.ready(0));
        // A failure at 100 gives a 5000 ms delay, so ready is false at 5099 and true at 5100.
        assertEquals(5_000, b.fail(100, 0));
        assertFalse(b.ready(5_099));
        assertTrue(b.ready(5_100));
        // The delay doubles to 60 s and stays there, and a hint shorter than the current delay
        // does not shorten it.
        for (long want : new long[] {10_000, 20_000, 40_000, 60_000}) assertEquals(want, b.fail(0, 1_000));
        for (int i = 0; i < 40; i++) assertEquals(60_000, b.fail(0, 0));
        b.succeed();
        assertTrue(b.ready(0));
        // After succeed, a 30 s hint is used as given, while a 900 s hint is capped at 60 s.
        assertEquals(30_000, b.fail(0, 30_000));
        assertEquals(60_000, new Backoff(5_000, 60_000).fail(0, 900_000));
    }
}
