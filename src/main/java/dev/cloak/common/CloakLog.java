package dev.cloak.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's log, a thin wrapper over the SLF4J logger that Minecraft and every loader ship. */
public final class CloakLog {
    /**
     * Named by CloakConstants.NAME, so every line from the mod shows under that one name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CloakConstants.NAME);

    private CloakLog() {
    }

    public static void info(String message) { LOG.info(message); }

    public static void warn(String message) { LOG.warn(message); }

    public static void warn(String message, Throwable error) { LOG.warn(message, error); }

    /**
     * Shows only where the logging setup enables the debug level.
     */
    public static void debug(String message) { LOG.debug(message); }
}
