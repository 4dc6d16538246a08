/*
 * Computes SHA-256 digests as lowercase hex and checks that a string has exactly that 64-character
 * form, so any digest made here passes the check.
 */
package dev.cloak.common.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** SHA-256 digests as 64 lowercase hex characters, the keys of the texture cache. */
public final class Hashing {
    private Hashing() {
    }

    public static boolean isSha256(String hash) {
        // A null hash is rejected before matching, and uppercase hex or any length other than 64
        // fails.
        return hash != null && hash.matches("[0-9a-f]{64}");
    }

    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is missing from this Java runtime", e);
        }
    }
}
