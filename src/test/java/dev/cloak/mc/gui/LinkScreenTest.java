/*
 * Tests the link screen, reached through the cape menu's Link button, in one pass. A short code is
 * rejected on screen, an unknown code shows the server's error, and a valid code links. After
 * linking, the dashboard and unlink controls appear. Unlinking restores the code field, and the
 * core's status stops naming the user.
 */
package dev.cloak.mc.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloak.mc.HostSession;
import dev.cloak.stubs.api.CloakApiServer;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The link screen under the stand-in host (fabric), opened from the cape menu's Link button. */
class LinkScreenTest {
    /**
     * One server per test instance, with port 0 picking a free port that the session's cloak.api
     * property points at.
     */
    CloakApiServer server = CloakApiServer.start(0);

    @AfterEach
    void stopServer() { server.stop(); }

    @Test
    void codeCheckLinkLinksAndUnlink(@TempDir Path dir) throws Exception {
        try (HostSession host = new HostSession("fabric", dir, "-Dcloak.api=http://localhost:" + server.port())) {
            host.send("tick 2");
            host.send("/cloak");
            host.send("tick 1");
            host.send("click Link");
            host.send("type ABC-72");
            // Key 88 is X. Pressing it must neither submit nor add the malformed-code message.
            host.send("key 88");
            assertFalse(host.send("screen").contains("That doesn't look like a link code."), "X does not submit");
            // Enter with ABC-72 in the field: the code is too short, so the message appears
            // locally and the EditBox stays.
            host.send("key 257");
            host.send("tick 3");
            String s = host.send("screen");
            assertTrue(s.contains("\"That doesn't look like a link code.\"") && s.contains("EditBox"), "malformed, not sent: " + s);

            // Six presses of key 259, one for each character of ABC-72, before the next code is
            // typed.
            for (int i = 0; i < 6; i++) host.send("key 259");
            host.send("type ZZZ-222");
            host.send("key 257");
            s = host.until("screen", "\"That link code is invalid or has already been used.\"");
            assertTrue(s.contains("has already been used") && s.contains("EditBox"), "the server's message: " + s);

            // Seven presses this time, matching ZZZ-222. The valid code is then sent with the Link
            // button instead of Enter.
            for (int i = 0; i < 7; i++) host.send("key 259");
            host.send("type ABC-72K");
            host.send("click Link");
            s = host.until("screen", "widget Button \"Unlink\"");
            assertTrue(s.contains("Linked as alice") && s.contains("\"Open dashboard\"") && !s.contains("EditBox"), s);
            // The trailing newline in the expected text makes the link match exactly, so no #link
            // fragment may follow it, unlike Get a code below.
            assertTrue(host.send("click Open dashboard").contains("[link] https://cape-service.example/dashboard\n"));

            host.send("click Unlink");
            s = host.until("screen", "This installation is no longer linked.");
            assertTrue(s.contains("EditBox") && !s.contains("Open dashboard"), s);
            assertTrue(host.send("click Get a code").contains("[link] https://cape-service.example/dashboard#link"));
            assertFalse(host.send("/cloak status").contains("alice"), "unlinked for the core too");
        }
    }
}
