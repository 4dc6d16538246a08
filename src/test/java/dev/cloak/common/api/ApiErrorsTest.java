/*
 * Tests CloakApi.parse, ApiException's classification and unwrapping, and ResolvedCape.isValid,
 * with no server involved. parse is checked on good and malformed success bodies, on client and
 * server errors with and without a JSON error body, and on Retry-After handling.
 */
package dev.cloak.common.api;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

public class ApiErrorsTest {
    /**
     * Every call parses as MeResponse; the target type only matters for the 200 cases.
     */
    private static ApiException fail(int status, String body, String retryAfter) {
        return assertThrows(ApiException.class, () -> CloakApi.parse(status, body, retryAfter, ApiModels.MeResponse.class));
    }

    @Test
    void parseMapsEveryResponse() {
        assertEquals("u", CloakApi.parse(200, "{\"user\":{\"username\":\"u\"}}", null, ApiModels.MeResponse.class).user.username);
        // An empty body, a JSON null and non-JSON text on a 200 all count as malformed, never as a
        // null result.
        for (String body : new String[] {"", "null", "<html>"}) assertEquals("malformed", fail(200, body, null).code(), body);

        String err = "{\"error\":{\"code\":\"bad_code\",\"message\":\"Code expired.\"}}";
        ApiException client = fail(400, err, null);
        assertEquals("bad_code", client.code());
        assertEquals("Code expired.", client.getMessage());
        // On a 5xx the body's code is kept but its message is replaced with a generic one, unlike
        // the 400 above, whose message passes through.
        ApiException server = fail(500, err, null);
        assertEquals("bad_code", server.code());
        assertEquals("CloakMC services are temporarily unavailable.", server.getMessage());
        // A non-JSON error body falls back to the code http_ followed by the status, plus a
        // generic message.
        ApiException html = fail(404, "<html>nope</html>", null);
        assertEquals("http_404", html.code());
        assertEquals("Request failed (404).", html.getMessage());

        // A Retry-After given in seconds is trimmed and converted to milliseconds, so 120 gives
        // 120000. The HTTP-date form is not parsed and yields 0.
        assertEquals(120_000, fail(429, "", " 120 ").retryAfterMs());
        assertEquals(0, fail(429, "", "Wed, 21 Oct 2015 07:28:00 GMT").retryAfterMs());
    }

    @Test
    void exceptionClasses() {
        // Status 0 counts as transient alongside 429 and 5xx; the 4xx statuses listed do not.
        for (int s : new int[] {0, 429, 500, 503}) assertTrue(new ApiException(s, "x", "m", 0).isTransient(), "" + s);
        for (int s : new int[] {400, 401, 402, 404}) assertFalse(new ApiException(s, "x", "m", 0).isTransient(), "" + s);
        assertTrue(new ApiException(402, "x", "m", 0).isPremiumRequired());
        // Premium counts as required on 402, and on 403 only when the code is premium_required.
        assertTrue(new ApiException(403, "premium_required", "m", 0).isPremiumRequired());
        assertFalse(new ApiException(403, "forbidden", "m", 0).isPremiumRequired());

        ApiException inner = new ApiException(401, "not_linked", "m", 0);
        // from digs through wrapping layers and returns the same ApiException instance.
        assertSame(inner, ApiException.from(new CompletionException(new RuntimeException(inner))));
        IOException io = new IOException("down");
        // A bare IOException becomes a network error, which is transient, with the IOException
        // reachable as the cause of its cause.
        ApiException net = ApiException.from(new CompletionException(io));
        assertTrue(net.isNetwork() && net.isTransient());
        assertSame(io, net.getCause().getCause());
    }

    @Test
    void resolvedCapeValidity() {
        // The accepted cases show frameCount limits of 1 to 64, frame times from 20 to 5000 ms,
        // and a hash of exactly 64 lowercase hex characters.
        assertTrue(cape(c -> { }).isValid());
        assertTrue(cape(c -> { c.frameCount = 64; c.frameTimeMs = 20; }).isValid());
        assertTrue(cape(c -> c.frameTimeMs = 5000).isValid());
        List<Consumer<ApiModels.ResolvedCape>> bad = List.of(c -> c.capeId = null, c -> c.textureUrl = null,
            c -> c.hash = null, c -> c.hash = c.hash.toUpperCase(), c -> c.hash = c.hash.substring(1),
            c -> c.frameCount = 0, c -> c.frameCount = 65, c -> c.frameTimeMs = 19, c -> c.frameTimeMs = 5001);
        // Each edit breaks one rule, and the index in the message names the failing case.
        for (int i = 0; i < bad.size(); i++) assertFalse(cape(bad.get(i)).isValid(), "case " + i);
    }

    /** A valid cape, then edited. */
    public static ApiModels.ResolvedCape cape(Consumer<ApiModels.ResolvedCape> edit) {
        // Every field that isValid checks starts in range, so each edit alone decides the result.
        ApiModels.ResolvedCape c = new ApiModels.ResolvedCape();
        c.capeId = "c";
        c.textureUrl = "https://cape-service.example/t.png";
        c.hash = "ab".repeat(32);
        edit.accept(c);
        return c;
    }
}
