package com.obtetro.runtimetrust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class FingerprintSSLSocketFactory {
    private FingerprintSSLSocketFactory() {
    }

    /**
     * Thrown when no certificate of the server's chain matches the pinned fingerprint. The message
     * names the server certificate's subject when the chain has one.
     */
    public static class FingerPrintException extends CertificateException {
        public FingerPrintException(final String message, final X509Certificate[] chain) {
            super(chain == null || chain.length == 0
                ? message
                : message + ": " + chain[0].getSubjectX500Principal().getName());
        }
    }
}
