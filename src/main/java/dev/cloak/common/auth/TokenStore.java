/*
 * Keeps device tokens per account UUID in an in-memory map mirrored to auth.json in the given
 * directory. The constructor loads the file once, keeping only values that start with "cloak_dt_".
 * Every put or remove rewrites the whole file by writing a temporary sibling and moving it over
 * the original. Public methods synchronize on the instance, so map changes and file writes do not
 * interleave. Read and write failures are logged, never thrown.
 */
package dev.cloak.common.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dev.cloak.common.CloakLog;

import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-account device tokens in one file keyed by UUID, so several accounts on
 * one install keep independent sessions.
 * JSON map: { "uuid": "cloak_dt_…", … }, written 0600 where supported.
 */
public final class TokenStore {
    private static final Gson GSON = new Gson();

    private final Path file;
    private final Map<String, String> tokens = new HashMap<>();

    public TokenStore(Path dir) {
        this.file = dir.resolve("auth.json");
        load();
    }

    private synchronized void load() {
        // A missing file leaves the store empty.
        if (!Files.isRegularFile(file)) return;
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Type mapType = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> raw = GSON.fromJson(r, mapType);
            if (raw != null) {
                // Honour the device-token prefix contract so a hand-edited or corrupt
                // entry can't masquerade as a valid token in a bearer header.
                raw.forEach((k, v) -> { if (v != null && v.startsWith("cloak_dt_")) tokens.put(k, v); });
            }
        } catch (Exception e) {
            CloakLog.warn("Could not read auth.json", e);
        }
    }

    public synchronized String get(UUID account) {
        return account == null ? null : tokens.get(account.toString());
    }

    public synchronized void put(UUID account, String token) {
        // A null token deletes the entry; either way the whole map is saved again.
        if (token == null) tokens.remove(account.toString());
        else tokens.put(account.toString(), token);
        save();
    }

    public synchronized void remove(UUID account) {
        put(account, null);
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            // The full map goes to a temporary file first, so auth.json is only replaced once a
            // complete write has finished.
            Path tmp = file.resolveSibling("auth.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(tokens, w);
            }
            try {
                // Permissions are set on the temporary file before the move, so the final file
                // never exists with wider access.
                Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException ignored) {
                // non-POSIX filesystem
            }
            // If the atomic replace fails, the exception is logged and the previous auth.json
            // stays in place, while memory already holds the new value.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            CloakLog.warn("Could not save auth.json", e);
        }
    }
}
