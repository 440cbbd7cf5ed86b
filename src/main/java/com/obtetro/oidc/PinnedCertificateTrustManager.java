/*
 * Accepts a TLS server when any JVM default trust manager accepts its chain. Otherwise it accepts
 * the server when a chain certificate's SHA-1 fingerprint equals the configured one and, if that
 * certificate is not the leaf, the certificates below it PKIX-validate against it. socketFactory
 * wraps this manager in a fresh TLS context for HTTP clients. Client certificates are always
 * rejected, and a failed server check throws FingerPrintException carrying the chain.
 */
package com.obtetro.oidc;

import com.obtetro.runtimetrust.Fingerprint;
import com.obtetro.runtimetrust.FingerprintSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A {@link X509TrustManager} implementation which allows server certificates signed by any of the
 * CAs in the default system trust store without modification and also accepts (potentially
 * self-signed) certificates supplied via a fingerprint string.
 */
class PinnedCertificateTrustManager implements X509TrustManager {
    /**
     * Stored with surrounding whitespace and all spaces removed, so " AB CD " is compared as
     * "ABCD" with case-sensitive equality. Null disables pinning.
     */
    private final String fingerprint;
    private final List<X509TrustManager> defaultTrustManagers;

    PinnedCertificateTrustManager(String fingerprint) {
        this(fingerprint, jvmTrustManagers());
    }

    /**
     * The default trust managers are tried in list order. The one-argument constructor fills the
     * list from the JVM default trust store.
     */
    PinnedCertificateTrustManager(String fingerprint, List<X509TrustManager> defaultTrustManagers) {
        this.fingerprint = fingerprint == null ? null : fingerprint.trim().replace(" ", "");
        this.defaultTrustManagers = defaultTrustManagers;
    }

    /**
     * Builds a new SSLContext on each call, with no key managers and the default random source, so
     * connections present no client certificate.
     */
    SSLSocketFactory socketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{this}, null);

            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<X509TrustManager> jvmTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform default trust store.
            factory.init((KeyStore) null);
            List<X509TrustManager> trustManagers = new ArrayList<>();
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    trustManagers.add((X509TrustManager) trustManager);
                }
            }

            return trustManagers;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        throw new CertificateException("SSL fingerprint error.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        // Default CA validation comes first. The first trust manager that accepts returns at once,
        // and each rejection falls through to the next manager and finally to the pin.
        for (X509TrustManager trustManager : defaultTrustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                // Try the configured pinned certificate or next trust manager.
            }
        }

        if (fingerprint != null && chain != null) {
            // Only the first certificate whose fingerprint matches is considered. A leaf match
            // passes at once, a higher match must anchor the certificates below it, and otherwise
            // the check fails without looking further. An empty chain goes straight to the
            // not-found error.
            for (int i = 0; i < chain.length; i++) {
                if (fingerprint.equals(Fingerprint.sha1Fingerprint(chain[i].getEncoded()))) {
                    if (i == 0 || chainsUpTo(chain, i)) {
                        return;
                    }

                    throw new FingerprintSSLSocketFactory.FingerPrintException(
                        "Certificate with expected fingerprint did not issue the server certificate",
                        chain);
                }
            }
        }

        throw new FingerprintSSLSocketFactory.FingerPrintException(
            "Certificate with expected fingerprint not found",
            chain
        );
    }

    /**
     * Validates chain[0..anchorIndex-1] as a PKIX path, with chain[anchorIndex] as the sole trust
     * anchor and revocation checks off. For anchorIndex 2, the leaf and chain[1] must chain up to
     * chain[2]. Any security exception gives false.
     */
    private static boolean chainsUpTo(X509Certificate[] chain, int anchorIndex) {
        try {
            CertPath path = CertificateFactory.getInstance("X.509")
                .generateCertPath(Arrays.asList(chain).subList(0, anchorIndex));
            PKIXParameters parameters = new PKIXParameters(Collections.singleton(
                new TrustAnchor(chain[anchorIndex], null)));
            parameters.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(path, parameters);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Reports only the default CAs; the pinned certificate is not advertised as an issuer.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : defaultTrustManagers) {
            issuers.addAll(Arrays.asList(trustManager.getAcceptedIssuers()));
        }

        return issuers.toArray(new X509Certificate[0]);
    }
}
