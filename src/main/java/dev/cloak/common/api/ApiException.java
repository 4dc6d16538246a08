/*
 * Carries a status, an error code and a retry delay for failed CloakMC calls; the predicates
 * classify failures by status.
 */
package dev.cloak.common.api;

import dev.cloak.common.CloakLog;

/** API, network, or validation failure returned by a CloakMC operation. */
public final class ApiException extends RuntimeException {
    private final int status;
    private final String code;
    private final long retryAfterMs;

    public ApiException(int status, String code, String message, long retryAfterMs) {
        super(message);
        this.status = status;
        this.code = code;
        this.retryAfterMs = retryAfterMs;
    }

    /**
     * Status 0 marks a failure with no HTTP response; the cause is logged and kept.
     */
    public static ApiException network(Throwable cause) {
        CloakLog.warn("Cloak API request failed", cause);
        ApiException e = new ApiException(0, "network", "Unable to reach CloakMC.", 0);
        e.initCause(cause);
        return e;
    }

    public int status() { return status; }
    public String code() { return code; }
    public long retryAfterMs() { return retryAfterMs; }
    public boolean isNetwork() { return status == 0; }
    public boolean isUnauthorized() { return status == 401; }
    public boolean isPremiumRequired() { return status == 402 || "premium_required".equals(code); }
    public boolean isRateLimited() { return status == 429; }
    /**
     * Example: 503 or 429 counts as transient, 404 does not.
     */
    public boolean isTransient() { return status == 0 || status == 429 || status >= 500; }

    public static ApiException from(Throwable t) {
        // Walks the cause chain, so a CompletionException wrapping a 401 returns that 401;
        // anything else becomes a logged network error.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            if (cur instanceof ApiException api) return api;
        }
        return network(t);
    }
}
