package com.obtetro.runtimetrust;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Fingerprint {
    private Fingerprint() {
    }

    /**
     * SHA-1 of the given bytes (a certificate's DER encoding) as upper-case hex without
     * separators, e.g. "3FA2...". PinnedCertificateTrustManager compares this with the configured
     * fingerprint after removing its spaces.
     */
    public static String sha1Fingerprint(final byte[] encoded) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(encoded)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
