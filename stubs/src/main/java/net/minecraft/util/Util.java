/* Stand-in for Minecraft's Util: the background worker pool. */
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    /**
     * Fixed at two threads, unlike Minecraft's processor-sized pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {
    }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
