package dev.cloak.common;

/** Compile-time defaults shared by the mod. */
public final class CloakConstants {
    public static final String MOD_ID = "cloak";
    public static final String NAME = "CloakMC";

    /** Primary API domain. */
    public static final String DEFAULT_API_URL = "https://cape-service.example";

    /** Fallback used when the primary domain is unreachable. */
    public static final String FALLBACK_API_URL = "https://cape-service-backup.example";

    /**
     * Website link shown to the user; the fallback path in the core overwrites the config's
     * website URL, not this constant.
     */
    public static final String DEFAULT_WEBSITE_URL = "https://cape-service.example";

    /**
     * Passed nowhere; it is a plain compile-time constant.
     */
    public static final int API_VERSION = 1;

    private CloakConstants() {
    }
}
