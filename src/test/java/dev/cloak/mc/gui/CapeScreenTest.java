/*
 * Tests the cape menu end to end. Each test opens a HostSession (fabric) whose API points at a
 * CloakApiServer on a free port, sends it text commands such as click, key, scroll, drop and tick,
 * and asserts on the text that screen and frame return. JUnit builds a new instance for each test,
 * so each test gets its own server and temporary directory, and stopServer shuts that server down
 * afterwards. cards and texture read those dumps: cards lists the names drawn in the grid, and
 * texture polls until a card's texture appears. The first test stays unlinked. The second links
 * with a code and runs each later step on the state the step before it left.
 */
package dev.cloak.mc.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cloak.mc.HostSession;
import dev.cloak.stubs.api.CloakApiServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cape menu under the stand-in host (fabric), clicked, typed and dropped on as a player does. */
class CapeScreenTest {
    /**
     * Port 0 gives a free port, which host() passes to the session as the API address.
     */
    CloakApiServer server = CloakApiServer.start(0);
    @TempDir Path dir;

    @AfterEach
    void stopServer() { server.stop(); }

    HostSession host() throws IOException {
        // UTF-8 encodings keep the ✔ and ♥ marks intact in the screen text that the second test
        // searches.
        return new HostSession("fabric", dir, "-Dcloak.api=http://localhost:" + server.port(),
                "-Dfile.encoding=UTF-8", "-Dstdout.encoding=UTF-8");
    }

    /** Names drawn in the grid (right of the preview panel, inside the content band), in order. */
    static List<String> cards(String screen) {
        // A name is kept when x >= 150 and y is within 67 of 126 (59 to 193), so text at 178,90
        // counts and text at 20,90 does not. The leading letter keeps marks such as ✔ or ♥ out of
        // the list.
        return Pattern.compile("text \"([A-Za-z][^\"]*)\" at (\\d+),(\\d+)").matcher(screen).results()
                .filter(r -> Integer.parseInt(r.group(2)) >= 150 && Math.abs(Integer.parseInt(r.group(3)) - 126) < 68)
                .map(r -> r.group(1)).toList();
    }

    /** The texture a card draws once it is loaded, without its frame number. */
    static String texture(HostSession host, String cape) throws IOException {
        // Matches a blit line directly followed by the card's own text line. (\S+) stops before
        // the last "/digits", so the frame number is dropped.
        Pattern card = Pattern.compile("blit (\\S+)/\\d+ at \\S+\ntext \"" + cape + "\"");
        // Each try advances one tick before reading the screen. The helper fails after 40 tries,
        // when the texture has still not loaded.
        for (int i = 0; i < 40; i++) {
            Matcher m = card.matcher(host.send("tick 1") + host.send("screen"));
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("no texture on " + cape);
    }

    @Test
    void tabsScrollPreviewLinkGatesDoneAndOffline() throws Exception {
        try (HostSession host = host()) {
            host.send("tick 2");
            host.send("pause");
            host.send("click Capes");
            String s = host.until("screen", "text \"Gold\"");
            // Grid order is the catalog order. Cards later sit at x 178, 240 and 302 on row y 90:
            // Crimson, Ocean, Gold.
            assertEquals(List.of("Crimson", "Ocean", "Gold", "Rainbow"), cards(s), s);
            host.send("click Animated");
            assertEquals(List.of("Rainbow"), cards(host.send("screen")));
            host.send("click Premade");
            assertEquals(List.of("Crimson", "Ocean", "Forest", "Sunset"), cards(host.send("screen")));
            // Scrolling -10 at 300,100 moves the grid to later cards. Scrolling +10 returns it, so
            // that the click at 178 90 lands on Crimson again.
            host.send("scroll 300 100 -10");
            assertEquals(List.of("Amethyst", "Creeper", "Pumpkin", "Sakura", "Royal", "Rainbow"), cards(host.send("screen")));
            host.send("scroll 300 100 10");

            host.send("click 178 90");
            String crimson = texture(host, "Crimson");
            assertTrue(host.send("frame").contains("cape=" + crimson + "/"), "the preview wears the selected cape");
            // While unlinked, both Equip and Upload open the link screen instead of acting. close
            // must return to the menu each time, and the preview must survive.
            for (String button : List.of("Equip", "Upload")) {
                host.send("click " + button);
                s = host.send("screen");
                assertTrue(s.contains("title \"Link your account\"") && s.contains("\"Link your account first.\""), s);
                host.send("close");
            }
            assertTrue(host.send("frame").contains("cape=" + crimson + "/"), "preview back after the link screen");

            host.send("click Done");
            assertTrue(host.send("screen").contains("title \"Game Menu\""));
            assertTrue(host.send("frame").contains("cape=none"), "Done clears the preview");

            // With the server gone, reopening the menu must show the offline message instead of
            // cards.
            server.stop();
            host.send("click Capes");
            s = host.until("screen", "Can't reach CloakMC");
            assertTrue(s.contains("\"Can't reach CloakMC. Check your connection.\""), s);
        }
    }

    @Test
    void linkedEquipFavouriteKeysDropsAndUpload() throws Exception {
        Path txt = Files.writeString(dir.resolve("notes.txt"), "hi");
        // 4,194,305 bytes of zeros, one byte past 4 MB, named .png like a real upload.
        Path big = Files.write(dir.resolve("big.png"), new byte[4 * 1024 * 1024 + 1]);
        Path png = dir.resolve("mine.png");
        // A real PNG from the test resources. Its file name, mine, is the card name the final
        // upload must show.
        Files.copy(getClass().getResourceAsStream("/stubs/api/ocean.png"), png);
        try (HostSession host = host()) {
            host.send("tick 2");
            host.send("/cloak link ABC-72K");
            host.until("tick 1", "Linked!");
            host.send("/cloak");
            host.until("screen", "text \"Gold\"");
            // Opening the menu re-resolves the local player; those replies land before anything is equipped.
            host.send("tick 20");
            // 302 90 is Gold, a premium cape. The unpaid user gets the premium notice and stays
            // unequipped.
            host.send("click 302 90");
            host.send("click Equip");
            assertTrue(host.until("screen", "That needs CloakMC Premium.").contains("Premium."), "premium cape, unpaid user");

            host.send("click 178 90");
            String crimson = texture(host, "Crimson");
            host.send("click Equip");
            String s = host.until("screen", "Cape equipped!");
            // The ✔ marks the worn card. The check after Unequip requires it to be gone.
            assertTrue(s.contains("Wearing: Crimson") && s.contains("\"✔\""), s);
            host.send("click Done");
            assertTrue(host.send("frame").contains("cape=" + crimson + "/"), "equipped, not only previewed");
            host.send("/cloak");
            host.until("screen", "Wearing: Crimson");
            // Same wait as after the first opening: /cloak reopened the menu, so the re-resolve
            // replies must land before Unequip.
            host.send("tick 20");
            host.send("click Unequip");
            s = host.until("screen", "Cape removed.");
            assertTrue(s.contains("No cape equipped") && !s.contains("✔"), s);

            // 240 90 is Ocean. Favoriting flips the button to Unfavorite and draws a ♥.
            host.send("click 240 90");
            host.send("click Favorite");
            assertTrue(host.until("screen", "\"Unfavorite\"").contains("\"♥\""));
            host.send("click Favorites");
            assertEquals(List.of("Ocean"), cards(host.send("screen")));
            host.send("click Unfavorite");
            // Ocean was the only favorite, so unfavoriting it on the Favorites tab leaves that tab
            // empty.
            s = host.until("screen", "No favorites yet.");
            assertFalse(s.contains("♥"), s);

            host.send("click Premade");
            host.send("click 178 90");
            // Starting from Crimson, the selection moves down, then right, and Enter equips the
            // card it reaches, Snow.
            for (String key : List.of("264", "262", "257")) host.send("key " + key);
            assertTrue(host.until("screen", "Wearing: Snow").contains("Wearing: Snow"), "down, right, Enter");
            host.send("click 240 90 double");
            assertTrue(host.until("screen", "Wearing: Ocean").contains("Wearing: Ocean"), "double-click equips");

            host.send("click Upload");
            assertTrue(host.send("screen").contains("That needs CloakMC Premium."), "upload: premium notice");
            // Three drops in turn: the text file is refused by type, the oversized file by size,
            // and the real PNG gets the premium notice while the user is unpaid.
            host.send("drop " + txt);
            assertTrue(host.send("screen").contains("Only PNG and GIF files can be uploaded."));
            host.send("drop " + big);
            assertTrue(host.until("screen", "That file is too large (max 4 MB).").contains("too large"));
            host.send("drop " + png);
            assertTrue(host.until("screen", "That needs CloakMC Premium.").contains("Premium."), "PNG while unpaid");
            host.send("click Account");
            assertTrue(host.send("screen").contains("Linked as alice"));
            host.send("close");

            host.send("click My uploads");
            assertTrue(host.send("screen").contains("Uploading your own capes needs Premium."));
            // setPremium changes only server state. The client must learn of it through Refresh,
            // as the assertion message says.
            server.setPremium("alice", true);
            host.send("click Refresh");
            assertTrue(host.until("screen", "You have no uploads yet.").contains("no uploads"), "refresh reads premium");
            // The click's own reply carries the upload page as a [link] line.
            assertTrue(host.send("click Upload").contains("[link] https://"), "upload page");
            assertTrue(host.send("screen").contains("Drop a PNG or GIF on this screen to upload it."));
            host.send("drop " + png);
            s = host.until("screen", "Cape uploaded!");
            assertEquals(List.of("mine"), cards(s), s);
        }
    }
}
