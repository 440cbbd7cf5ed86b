/*
 * Checks oauth2ResourceServer on access tokens issued by mock-oauth2-server for audience "api".
 * check() merges each test's overrides over a config that accepts GOOD_CLAIMS, then runs authFlow,
 * discover and oauth2ResourceServer. Rejection tests change exactly one input and expect a
 * specific error code. Further tests cover a custom audience value, a custom client-id claim and
 * introspection at the identity provider.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.obtetro.oidc.ResumeTest.assertLeft;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourceServerTest {
    private static final MockOAuth2Server IDP = new MockOAuth2Server();
    /**
     * scp equals the required scope "api.read", and appid "client" is in the trusted-client
     * allowlist.
     */
    private static final Map<String, Object> GOOD_CLAIMS = Map.of("scp", "api.read", "appid", "client");
    private final OidcLibrary oidc = new OidcLibrary(new ObjectWriter(), new ObjectReader());

    @BeforeAll
    static void start() {
        IDP.start(InetAddress.getLoopbackAddress(), 0);
    }

    @AfterAll
    static void stop() {
        IDP.shutdown();
    }

    /**
     * An access token the identity provider issued for the API, checked with the overrides on top
     * of a config that accepts it.
     */
    private Either<String, OidcData> check(final Map<String, Object> claims, final HashMap<String, Object> overrides) {
        final String issuer = IDP.issuerUrl("rs").toString();
        // merge keeps the overrides' value on collision, so one entry can replace a single
        // default.
        return oidc.authFlow(overrides.merge(HashMap.of(
                        "access_token", IDP.issueToken("rs", "api-user", "api", claims).serialize(),
                        "client_id", "api",
                        "discovery_url", IDP.wellKnownUrl("rs").toString(),
                        "issuer", issuer,
                        "issuer_allowlist", new String[]{issuer},
                        "rs_introspection_trusted_client_allowlist", new String[]{"client"},
                        "workaround", "azure_ad",
                        "rs_introspection_method", TokenValidationMethod.JWT,
                        "rs_ksso_api_access_scope", "api.read",
                        "rs_access_token_jwt_scope_claim", "scp")))
                .flatMap(oidc::discover)
                .flatMap(oidc::oauth2ResourceServer);
    }

    @Test
    void resourceServerAcceptsAnAccessTokenForTheApi() {
        assertEquals("api-user", check(GOOD_CLAIMS, HashMap.empty()).get().getClaims().get().getSubject());
    }

    @Test
    void eachCheckOfTheAccessTokenRejects() {
        // In turn: issuer not in the allowlist, client_id not matching the token's audience, an
        // untrusted appid, and a non-azure_ad workaround, which is rejected with the same code as
        // an untrusted appid.
        assertLeft("OIDC-BOVP9289YJ", check(GOOD_CLAIMS, HashMap.of("issuer_allowlist", new String[]{"https://elsewhere"})));
        assertLeft("OIDC-UCMPJTQKZQ", check(GOOD_CLAIMS, HashMap.of("client_id", "another-api")));
        assertLeft("OIDC-YAYFNQB8D9", check(Map.of("scp", "api.read", "appid", "stranger"), HashMap.empty()));
        assertLeft("OIDC-YAYFNQB8D9", check(GOOD_CLAIMS, HashMap.of("workaround", "adfs")));
        // A scope claim holding an extra scope beyond "api.read" is rejected.
        assertLeft("OIDC-F59VW3GBGX", check(Map.of("scp", "api.read api.write", "appid", "client"), HashMap.empty()));
    }

    @Test
    void customAudienceAndClientIdClaimAreHonoured() {
        // rs_custom_aud_claim_value "api" lets the token pass even though client_id no longer
        // matches its audience.
        assertTrue(check(GOOD_CLAIMS, HashMap.of("client_id", "other", "rs_custom_aud_claim_value", "api")).isRight());
        // The client id is read from a list-valued custom claim; it passes because its second
        // element, "client", is trusted.
        assertTrue(check(Map.of("scp", "api.read", "azp_list", java.util.List.of("x", "client")),
                HashMap.of("rs_access_token_client_id_custom_claim", "azp_list")).isRight());
    }

    @Test
    void introspectionAsksTheIdp() {
        // Introspection also needs a client secret and the server's introspection endpoint; its
        // response is kept and reports active true.
        final OidcData introspected = check(GOOD_CLAIMS, HashMap.of(
                "rs_introspection_method", TokenValidationMethod.INTROSPECTION,
                "client_secret", "secret",
                "rs_introspection_endpoint", IDP.url("rs/introspect").toString())).get();

        assertTrue(introspected.getIntrospectionResponse().get().getBoolean("active"));
        // Client authentication defaults to client_secret_basic here, although this config lists
        // no supported methods.
        assertEquals("client_secret_basic", introspected.get("auth_method_used").get());
    }
}
