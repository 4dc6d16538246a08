/*
 * Starts the mod under the fabric, forge and neoforge loaders in a child host process, pointed at
 * a local CloakApiServer. It drives the host line by line like a player: status command, menu key,
 * /cloak, pause-menu button, then linking and unlinking. A second host on the same directory runs
 * the self-test and checks its log line.
 */
package dev.cloak.mc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloak.stubs.api.CloakApiServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The mod started by each loader under the stand-in host: commands, key, pause button, self-test. */
class LoaderStartTest {
    /**
     * Port 0 gives a free port, and each test instance starts its own server, which is stopped
     * after the test.
     */
    CloakApiServer server = CloakApiServer.start(0);

    @AfterEach
    void stopServer() { server.stop(); }

    @ParameterizedTest
    @ValueSource(strings = {"fabric", "forge", "neoforge"})
    void loaderStartsTheMod(String loader, @TempDir Path dir) throws Exception {
        String api = "http://localhost:" + server.port();
        try (HostSession host = new HostSession(loader, dir, "-Dcloak.api=" + api)) {
            // The host is ticked before any command is sent.
            host.send("tick 2");
            String status = host.send("/cloak status");
            // Status must name the game version, the loader under test and the API URL from the
            // property.
            assertTrue(status.contains("for Minecraft 26.3 (" + loader + ")") && status.contains("API: " + api), status);

            // The key press only takes effect on the next tick, so a tick comes before the screen
            // is read.
            host.send("press key.cloak.open_menu");
            host.send("tick 1");
            assertTrue(host.send("screen").contains("title \"CloakMC\""), "key opens the cape menu");
            host.send("close");
            host.send("/cloak");
            host.send("tick 1");
            assertTrue(host.send("screen").contains("title \"CloakMC\""), "/cloak opens the cape menu");
            host.send("close");

            host.send("pause");
            assertTrue(host.send("screen").contains("SpriteIconButton \"Capes\""), "pause menu button");
            host.send("click Capes");
            String menu = host.send("screen");
            // The menu must contain no raw cloak. translation keys.
            assertTrue(menu.contains("title \"CloakMC\"") && !menu.contains("cloak."), menu);
            host.send("close");

            // The link request is answered asynchronously, so until keeps ticking until the
            // success message appears.
            host.send("/cloak link ABC-72K");
            assertTrue(host.until("tick 1", "Linked! Your capes will now sync to").contains("Player"));
            // The device token is saved to auth.json with its cloak_dt_ prefix.
            assertTrue(Files.readString(dir.resolve("cloak/auth.json")).contains("cloak_dt_"));
            assertTrue(host.send("/cloak reload").contains("Refreshing capes"));
            host.send("/cloak unlink");
            // Unlinking is also polled until its message appears.
            assertTrue(host.until("tick 1", "no longer linked").contains("no longer linked"));
            assertTrue(Files.isRegularFile(dir.resolve("config/cloak.json")));
        }
        // Only ticks: the screen-init event the self-test needs must come from the host's own start.
        try (HostSession host = new HostSession(loader, dir, "-Dcloak.api=" + api, "-Dcloak.selftest=true")) {
            // Seventy ticks give the self-test time to run before its pass line is read from
            // host.log.
            host.send("tick 70");
            assertTrue(host.log().contains("CLOAK SELFTEST PASS (26.3)"), host.log());
        }
    }
}
