/*
 * Checks certificate pinning during discovery against FakeIdp servers with chosen TLS chains, plus
 * an unsigned ID token accepted over pinned HTTPS. privateChain sends a localhost server
 * certificate signed by a private root, and the root itself. The helper pins the given
 * fingerprint, or none when it is null, and runs discover. The tests show that a match counts only
 * for a certificate that actually issued the server's certificate, or for the server's own.
 */
package com.obtetro.oidc;

import com.obtetro.runtimetrust.Fingerprint;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.security.cert.CertificateEncodingException;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PinnedCertificateTrustManagerTest {
    private final OidcLibrary oidc = new OidcLibrary(new ObjectWriter(), new ObjectReader());
    /**
     * certificateAuthority(0) makes a CA whose path length allows it to sign only end-entity
     * certificates, such as the server below.
     */
    private final HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).commonName("Private CA").build();
    private final HeldCertificate server = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").signedBy(root).build();
    private final HandshakeCertificates privateChain = new HandshakeCertificates.Builder()
            .heldCertificate(server, root.certificate()).build();

    private static String fingerprint(final HeldCertificate certificate) throws CertificateEncodingException {
        return Fingerprint.sha1Fingerprint(certificate.certificate().getEncoded());
    }

    private Either<String, OidcData> discover(final FakeIdp idp, final String fingerprint) {
        // A null fingerprint leaves trusted_tls_fingerprint unset, so only the JVM's default trust
        // applies.
        return oidc.discover(oidc.authFlow(idp.config(fingerprint == null
                ? HashMap.empty()
                : HashMap.of("trusted_tls_fingerprint", fingerprint))).get());
    }

    @Test
    void selfSignedServerIsRefusedWithoutItsFingerprint() throws Exception {
        final HeldCertificate selfSigned = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        try (FakeIdp idp = new FakeIdp(new HandshakeCertificates.Builder().heldCertificate(selfSigned).build())) {
            // Without a pin the self-signed server fails with this code; pinning an unrelated
            // certificate also fails.
            assertTrue(discover(idp, null).getLeft().contains("OIDC-MW1EJY4X7F"));
            assertTrue(discover(idp, fingerprint(root)).isLeft());
        }
    }

    @Test
    void privateCaIsTrustedWhenItIssuedTheServerCertificate() throws Exception {
        try (FakeIdp idp = new FakeIdp(privateChain)) {
            // Pinning only the root is enough, because the root signed the server's certificate.
            assertTrue(discover(idp, fingerprint(root)).isRight());
        }

        // A CA of the same name but another key is in the chain and pinned, yet did not sign it.
        final HeldCertificate impostor = new HeldCertificate.Builder().certificateAuthority(0).commonName("Private CA").build();
        try (FakeIdp idp = new FakeIdp(new HandshakeCertificates.Builder().heldCertificate(server, impostor.certificate()).build())) {
            // The impostor's fingerprint matches a certificate in the chain, yet the check still
            // fails because that key did not sign the server certificate.
            assertTrue(discover(idp, fingerprint(impostor)).isLeft());
        }
    }

    @Test
    void unsignedIdTokenIsAcceptedOverHttpsWhenAllowed() throws Exception {
        try (FakeIdp idp = new FakeIdp(privateChain)) {
            // A null alg makes FakeIdp issue an unsigned ID token; with allow_unsigned_claims over
            // the pinned HTTPS connection its claims are accepted.
            idp.alg = null;

            final Either<String, OidcData> resumed = idp.login(oidc,
                    HashMap.of("trusted_tls_fingerprint", fingerprint(root), "allow_unsigned_claims", true), claims -> { });

            assertEquals("alice", resumed.get().getClaims().get().getSubject());
        }
    }
}
