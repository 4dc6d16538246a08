package dev.cloak.mc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in host in a child JVM, driven line by line as a player would type: each call sends
 * one line and returns what the host printed for it, up to its {@code > ok} marker.
 */
public final class HostSession implements AutoCloseable {
    final Path gameDir;
    private final Process process;
    private final Writer in;
    private final BufferedReader out;

    public HostSession(String loader, Path gameDir, String... properties) throws IOException {
        this.gameDir = gameDir;
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory"));
        // Properties come before -cp, so they are JVM options and not program arguments.
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "dev.cloak.stubs.host.Host",
                loader, gameDir.toString()));
        // The directory must exist before stderr can be redirected into host.log.
        Files.createDirectories(gameDir);
        // Stderr goes to a file so it never fills an unread pipe and stalls the child.
        process = new ProcessBuilder(command).redirectError(gameDir.resolve("host.log").toFile()).start();
        in = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** A fabric host against the API stand-in on {@code apiPort}, started with {@code config} as cloak.json. */
    public static HostSession fabric(Path gameDir, int apiPort, String config) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/cloak.json"), config);
        // The API override uses http, which the config allows only for localhost.
        return new HostSession("fabric", gameDir, "-Dcloak.api=http://localhost:" + apiPort);
    }

    /** The line of a {@code frame} output that describes the named player, or "". */
    public static String player(String frame, String name) {
        return frame.lines().filter(l -> l.startsWith("player " + name + ":")).findFirst().orElse("");
    }

    /** Sends one line; returns its output, or everything left when the host ends. */
    public String send(String line) throws IOException {
        in.write(line + "\n");
        in.flush();
        StringBuilder text = new StringBuilder();
        // readLine gives null once the host exits, and then whatever was read so far is returned.
        for (String l; (l = out.readLine()) != null; ) {
            // "> ok" ends a reply and is left out; an "> error" line is kept and also ends it.
            if (l.equals("> ok")) break;
            text.append(l).append('\n');
            if (l.startsWith("> error")) break;
        }
        return text.toString();
    }

    /** Repeats {@code line} until its output contains {@code wanted} (at most 40 tries, a tick apart). */
    public String until(String line, String wanted) throws IOException {
        String text = "";
        // After 40 tries the last output is returned even without wanted, so callers must still
        // check it.
        for (int i = 0; i < 40 && !text.contains(wanted); i++) {
            // The tick runs first, and both outputs are joined so wanted may appear in either.
            text = send("tick 1") + send(line);
        }
        return text;
    }

    public String log() throws IOException {
        return Files.readString(gameDir.resolve("host.log"));
    }

    @Override
    public void close() throws Exception {
        // quit is sent only to a live host, then the session waits up to 20 s before killing it.
        if (process.isAlive()) {
            try {
                send("quit");
            } catch (IOException ignored) {
                // the host already ended
            }
        }
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
