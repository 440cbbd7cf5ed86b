/*
 * Tests how OidcLibrary finishes a login against a FakeIdp, checking each refusal by an error code
 * inside the Left message. Most tests change the provider's fields first, or edit the ID token
 * claims through the callback given to idp.login, then run a full login. idp.tokenRequest shows
 * what the library sent to the token endpoint.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.io.IOException;
import java.util.List;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.mockwebserver.MockResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResumeTest {
    private final OidcLibrary oidc = new OidcLibrary(new ObjectWriter(), new ObjectReader());
    private final FakeIdp idp = new FakeIdp();

    /**
     * The constructor must declare IOException because the FakeIdp field initializer can throw it;
     * JUnit builds a new instance, and so a new FakeIdp, for each test.
     */
    ResumeTest() throws IOException {
    }

    @AfterEach
    void stop() throws IOException {
        // Shuts down the fake provider after each test.
        idp.close();
    }

    private Either<String, OidcData> login(final HashMap<String, Object> config) {
        // Runs a full login without changing any ID token claim.
        return idp.login(oidc, config, claims -> { });
    }

    static void assertLeft(final String code, final Either<String, OidcData> result) {
        // The code only has to appear inside the Left message, and the whole result is printed if
        // the assertion fails.
        assertTrue(result.isLeft() && result.getLeft().contains(code), result.toString());
    }

    @Test
    void stateMismatchIsRefusedBeforeTheCodeIsSpent() {
        // Stops after discovery, so the authorization code has not been exchanged yet.
        final OidcData data = oidc.authFlow(idp.config(HashMap.empty())).flatMap(oidc::discover).get();

        assertLeft("OIDC-IQ1QPNB9NK", oidc.resume(data, "other-state", "code-1"));
        // A null tokenRequest proves the state check failed before any request reached the token
        // endpoint.
        assertNull(idp.tokenRequest);
    }

    @Test
    void tokenRequestAuthenticatesAsTheIdpAllows() {
        final String methods = "token_endpoint_auth_methods_supported";

        // "none" is listed first, yet the secret-based method is chosen, so a client secret method
        // wins when both are offered.
        assertEquals("client_secret_basic", login(HashMap.of(methods, "[\"none\", \"client_secret_basic\"]")).get().get("auth_method_used").get());
        assertTrue(idp.tokenRequest.getHeader("Authorization").startsWith("Basic "));

        assertEquals("client_secret_post", login(HashMap.of(methods, "[\"none\", \"client_secret_post\"]", "client_secret", "s+cret")).get().get("auth_method_used").get());
        assertNull(idp.tokenRequest.getHeader("Authorization"));
        // The "+" in the secret must be form-encoded as %2B, or the server would read it as a
        // space.
        assertTrue(idp.tokenRequest.getBody().readUtf8().contains("client_secret=s%2Bcret"));

        assertEquals("none", login(HashMap.of(methods, "[\"none\"]")).get().get("auth_method_used").get());
        assertNull(idp.tokenRequest.getHeader("Authorization"));
        assertTrue(!idp.tokenRequest.getBody().readUtf8().contains("client_secret"));

        // No listed method is usable, so login fails with this exact message.
        final Either<String, OidcData> incompatible = login(HashMap.of(methods, "[\"private_key_jwt\"]"));
        assertEquals("token_endpoint_auth_methods_supported at IDP not compatible.", incompatible.getLeft());
    }

    @Test
    void tokenTypeMustBeBearer() {
        idp.tokenType = "mac";

        assertLeft("OIDC-RV67SUJAG2", login(HashMap.empty()));
    }

    @Test
    void idTokenClaimsAreChecked() {
        // A foreign issuer is refused unless the issuer_allowlist names it, as the next assertion
        // shows.
        assertLeft("OIDC-4MKEL6LIBS", idp.login(oidc, HashMap.empty(), claims -> claims.put("iss", "https://elsewhere")));
        assertTrue(idp.login(oidc, HashMap.of("issuer_allowlist", new String[]{"https://elsewhere"}),
                claims -> claims.put("iss", "https://elsewhere")).isRight());
        assertLeft("OIDC-QE4SODB4P1", idp.login(oidc, HashMap.empty(), claims -> claims.put("aud", "another-client")));
        assertLeft("OIDC-STFHQ38H2J", idp.login(oidc, HashMap.empty(), claims -> claims.remove("sub")));
        assertLeft("OIDC-UXBRKQ93GH", idp.login(oidc, HashMap.empty(), claims -> claims.put("nonce", "replayed")));
    }

    @Test
    void requiredAmrMustAllBeInTheIdToken() {
        // require_amr lists its values separated by spaces; the amr claim may be an array or a
        // space-separated string, and it may hold extra values.
        final HashMap<String, Object> mfa = HashMap.of("require_amr", "mfa pwd");

        assertTrue(idp.login(oidc, mfa, claims -> claims.put("amr", List.of("pwd", "mfa", "otp"))).isRight());
        assertTrue(idp.login(oidc, mfa, claims -> claims.put("amr", "pwd mfa")).isRight());
        assertLeft("OIDC-QPUHZZ0D27", idp.login(oidc, mfa, claims -> claims.put("amr", List.of("pwd"))));
    }

    @Test
    void websudoNeedsARecentAuthTime() {
        final HashMap<String, Object> websudo = HashMap.of("is_websudo", true);
        // auth_time is in seconds since the epoch: 10 seconds ago passes, 600 seconds ago fails,
        // and no auth_time at all fails.
        final long now = System.currentTimeMillis() / 1000;

        assertTrue(idp.login(oidc, websudo, claims -> claims.put("auth_time", now - 10)).isRight());
        assertLeft("OIDC-W5ALORA2DE", idp.login(oidc, websudo, claims -> claims.put("auth_time", now - 600)));
        assertLeft("OIDC-W5ALORA2DE", login(websudo));
    }

    @Test
    void unsignedIdTokenNeedsPermissionAndHttps() {
        // With alg null the ID token is expected to go out unsigned.
        idp.alg = null;

        assertLeft("OIDC-UXBRKQ93GH", login(HashMap.empty()));
        // Even with allow_unsigned_claims, the token endpoint here is plain HTTP, so the login is
        // still refused.
        final Either<String, OidcData> overHttp = login(HashMap.of("allow_unsigned_claims", true));
        assertTrue(overHttp.getLeft().contains("only accepted when the token endpoint uses HTTPS"), overHttp.getLeft());
    }

    @Test
    void idTokenSignedWithEcOrRsaPssKeysIsAccepted() {
        // ES256 and PS256 show that EC and RSA-PSS signatures are both checked.
        idp.keys = FakeIdp.EC_KEYS;
        idp.alg = "ES256";
        assertEquals("alice", login(HashMap.empty()).get().getClaims().get().getSubject());

        idp.keys = FakeIdp.RSA_KEYS;
        idp.alg = "PS256";
        assertEquals("alice", login(HashMap.empty()).get().getClaims().get().getSubject());
    }

    @Test
    void userinfoMayBeASignedJwtAndMustNameTheSameSubject() {
        idp.userinfo = new MockResponse().setHeader("Content-Type", "application/jwt")
                .setBody(idp.sign(java.util.Map.of("sub", "alice", "name", "Alice")));
        assertEquals("Alice", login(HashMap.empty()).get().getProfile().get().getString("name"));

        // The userinfo answer names a different subject than the ID token, so it is refused.
        idp.userinfo = FakeIdp.json(new org.json.JSONObject().put("sub", "mallory"));
        assertLeft("OIDC-HQP1VZ666O", login(HashMap.empty()));
    }
}
