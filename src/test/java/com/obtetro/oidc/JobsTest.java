/*
 * Walks each public job of the library as a caller would, mostly against one mock-oauth2-server
 * shared by the class. config() gives a client setup for issuer id "jobs"; authenticated() runs
 * authFlow, discover and authentication with scopes openid and profile. browse() fetches the
 * authorization URL without following redirects and reads code and state from the redirect, and
 * resume() passes them to oidc.resume. Tests that need a custom certificate or token use FakeIdp;
 * the GitHub case uses GitHubStandIn through a proxy.
 */
package com.obtetro.oidc;

import com.obtetro.oidc.stubs.GitHubStandIn;
import com.obtetro.runtimetrust.Fingerprint;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One test a job of the public API, as a caller runs it.
 */
class JobsTest {
    private static final MockOAuth2Server IDP = new MockOAuth2Server();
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
     * token_endpoint_auth_methods_supported is given as a JSON array in a string; the flow reports
     * the chosen method as auth_method_used.
     */
    static HashMap<String, Object> config() {
        return HashMap.of(
                "client_id", "client",
                "client_secret", "secret",
                "discovery_url", IDP.wellKnownUrl("jobs").toString(),
                "redirect_uri", "http://127.0.0.1/callback",
                "post_logout_redirect_uri", "http://127.0.0.1/",
                "token_endpoint_auth_methods_supported", "[\"client_secret_basic\"]");
    }

    private OidcData authenticated() {
        return oidc.authFlow(config())
                .flatMap(oidc::discover)
                .flatMap(data -> oidc.authentication(data, List.of("openid", "profile")))
                .get();
    }

    /**
     * The browser's part: the identity provider redirects to redirect_uri with code and state.
     */
    private static HttpUrl browse(final OidcData data) throws Exception {
        // Redirects are not followed, so the response is the identity provider's redirect and its
        // Location is the callback URL.
        final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response response = browser.newCall(new Request.Builder().url(data.getAuthorizationUrl().get()).build()).execute()) {
            return HttpUrl.get(response.header("Location"));
        }
    }

    private Either<String, OidcData> resume(final OidcData data) throws Exception {
        final HttpUrl callback = browse(data);
        return oidc.resume(data, callback.queryParameter("state"), callback.queryParameter("code"));
    }

    @Test
    void startAFlow() {
        final OidcData first = oidc.authFlow(HashMap.of("client_id", "client")).get();
        final OidcData second = oidc.authFlow().get();

        assertEquals("client", first.get("client_id").get());
        // A fresh flow already carries a 64-character nonce, before any discovery or
        // authentication.
        assertEquals(64, first.get("nonce").get().length());
        // State and nonce differ between two flows, even when one of them has no config at all.
        assertNotEquals(first.get("state"), second.get("state"));
        assertNotEquals(first.get("nonce"), second.get("nonce"));
    }

    @Test
    void discovery() {
        final OidcData discovered = oidc.authFlow(config()).flatMap(oidc::discover).get();

        assertEquals(IDP.tokenEndpointUrl("jobs").toString(), discovered.get("token_endpoint").get());
        // The github workaround discovers successfully with no discovery_url.
        assertTrue(oidc.authFlow(HashMap.of("workaround", "github")).flatMap(oidc::discover).isRight());
    }

    @Test
    void pinnedTls() throws Exception {
        // A self-signed certificate outside the JVM's trust store, so the login below can succeed
        // only through the pinned fingerprint.
        final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        try (FakeIdp https = new FakeIdp(new HandshakeCertificates.Builder().heldCertificate(certificate).build())) {
            // As a browser shows it: upper-case hex in pairs.
            final String fingerprint = ByteString.of(certificate.certificate().getEncoded()).sha1().hex().toUpperCase()
                    .replaceAll("(..)(?!$)", "$1 ");

            // The regex adds a space after every pair except the last, e.g. "3FA2B1" becomes "3F
            // A2 B1", and the library accepts this spaced form; "alice" is the sub from FakeIdp's
            // userinfo.
            assertEquals("alice", https.login(oidc, HashMap.of("trusted_tls_fingerprint", fingerprint), claims -> { })
                    .get().getProfile().get().getString("sub"));
        }
    }

    @Test
    void authenticationRequest() {
        final OidcData data = authenticated();
        final HttpUrl url = HttpUrl.get(data.getAuthorizationUrl().get());

        // Only the path is compared; host and port come from the mock server.
        assertEquals(IDP.authorizationEndpointUrl("jobs").encodedPath(), url.encodedPath());
        assertEquals("client", url.queryParameter("client_id"));
        assertEquals("http://127.0.0.1/callback", url.queryParameter("redirect_uri"));
        assertEquals(data.get("state").get(), url.queryParameter("state"));
        assertEquals(data.get("nonce").get(), url.queryParameter("nonce"));
        // Requested scopes are joined by a single space in the order given.
        assertEquals("openid profile", url.queryParameter("scope"));
        assertEquals("code", url.queryParameter("response_type"));
    }

    @Test
    void callback() throws Exception {
        final OidcData resumed = resume(authenticated()).get();

        // The userinfo profile and the ID token claims agree on the subject.
        assertEquals(resumed.getClaims().get().getSubject(), resumed.getProfile().get().getString("sub"));
        assertEquals("client_secret_basic", resumed.get("auth_method_used").get());
    }

    @Test
    void githubCallback() throws Exception {
        final JSONObject user = new JSONObject().put("login", "octo").put("id", 7);
        final JSONArray emails = new JSONArray()
                .put(new JSONObject().put("email", "old@example.com").put("primary", false))
                .put(new JSONObject().put("email", "octo@example.com").put("primary", true));
        // The email taken is the one marked primary, not the first in the list.
        assertEquals("octo@example.com", githubLogin(user, emails).get().getProfile().get().getString("email"));

        final JSONArray noPrimary = new JSONArray().put(new JSONObject().put("email", "old@example.com").put("primary", false));
        // Without any primary email the resume fails with this code.
        assertTrue(githubLogin(user, noPrimary).getLeft().contains("OIDC-3EVSVDCK31"));
    }

    private Either<String, OidcData> githubLogin(final JSONObject user, final JSONArray emails) throws Exception {
        try (GitHubStandIn github = new GitHubStandIn(user, emails)) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(github.port()));
            final OidcData data = oidc.authFlow(HashMap.of(
                            "workaround", "github",
                            "client_id", "gh-client",
                            "client_secret", "gh-secret",
                            "redirect_uri", "http://127.0.0.1/callback",
                            "trusted_tls_fingerprint", Fingerprint.sha1Fingerprint(github.certificate().certificate().getEncoded())))
                    .flatMap(oidc::discover)
                    .flatMap(flow -> oidc.authentication(flow, List.of("read:user", "user:email")))
                    .get();
            // The code is arbitrary, and the state is taken from the flow itself, so no browser
            // step is needed.
            return oidc.resume(data, data.get("state").get(), "gh-code");
        } finally {
            // Cleared in finally so the proxy cannot leak into later tests, even after a failure.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    void parseAnAccessToken() {
        // Only discovery_url and access_token are given; parseJwtClaims reads the token's claims
        // after discovery.
        final OidcData parsed = oidc.authFlow(HashMap.of(
                        "discovery_url", IDP.wellKnownUrl("jobs").toString(),
                        "access_token", IDP.issueToken("jobs", "api-user", "api", Map.of("scp", "api.read")).serialize()))
                .flatMap(oidc::discover)
                .flatMap(oidc::parseJwtClaims)
                .get();

        assertEquals("api.read", parsed.getClaims().map(claims -> claims.get("scp")).get());
    }

    @Test
    void singleLogout() throws Exception {
        final OidcData resumed = resume(authenticated()).get();
        // The ID token from the login is passed back as id_token_hint, and the logout URI carries
        // it alongside client_id and post_logout_redirect_uri.
        final HttpUrl logout = HttpUrl.get(oidc.initiateSingleLogout(resumed.update("id_token_hint", resumed.get("id_token").get()))
                .get().getLogoutUri().get());

        assertEquals(IDP.endSessionEndpointUrl("jobs").encodedPath(), logout.encodedPath());
        assertEquals(resumed.get("id_token").get(), logout.queryParameter("id_token_hint"));
        assertEquals("client", logout.queryParameter("client_id"));
        assertEquals("http://127.0.0.1/", logout.queryParameter("post_logout_redirect_uri"));
    }

    @Test
    void debugOutput() throws Exception {
        final OidcData resumed = resume(authenticated()).get();

        // dataAsJsonString gives the raw values including the secret, while the sanitized form and
        // toString below redact secrets and tokens but keep other fields.
        assertEquals("secret", new JSONObject(oidc.dataAsJsonString(oidc.authFlow(config()).get(), new ObjectWriter()).get())
                .getString("client_secret"));
        final JSONObject sanitized = new JSONObject(resumed.sanitizedStringRepresentation().get());
        assertEquals("<REDACTED>", sanitized.getJSONObject("configuration").getString("client_secret"));
        assertEquals("client", sanitized.getJSONObject("configuration").getString("client_id"));
        assertEquals("<REDACTED>", sanitized.getJSONObject("token_response").getString("id_token"));
        assertEquals("Bearer", sanitized.getJSONObject("token_response").getString("token_type"));
        assertTrue(resumed.toString().contains("client_secret=<REDACTED>"));
        assertFalse(resumed.toString().contains("=secret"));
        assertFalse(resumed.toString().contains(resumed.getTokenResponse().get().getString("access_token")));
    }

    @Test
    void flowSurvivesSerializationBetweenAuthenticationAndCallback() throws Exception {
        final OidcData data = authenticated();
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Java serialization round-trip of a flow between authentication and callback, as when
            // it is kept in a session store.
            out.writeObject(data);
        }
        final OidcData restored;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            restored = (OidcData) in.readObject();
        }

        assertEquals(data.get("state"), restored.get("state"));
        // The issuer learned in discovery survives the round trip, and the restored flow can still
        // be resumed against the live server.
        assertEquals(IDP.issuerUrl("jobs").toString(), restored.getIssuer().get());
        assertTrue(resume(restored).isRight());
    }

    @Test
    void readingAFlowsValues() {
        // Values are trimmed (" client " becomes "client"), and an inline discovery JSON string is
        // parsed so that its keys are readable through get.
        final OidcData data = oidc.authFlow(HashMap.of(
                "client_id", " client ",
                "token_type_hint", "id_token",
                "discovery", "{\"issuer\": \"https://idp\", \"scopes_supported\": [\"openid\", \"email\"]}")).get();

        assertEquals("client", data.get("client_id").get());
        assertEquals("https://idp", data.get("issuer").get());
        assertTrue(data.containsKey("scopes_supported"));
        // keys() holds exactly the discovery document's keys, not the configuration keys such as
        // client_id.
        assertEquals(io.vavr.collection.HashSet.of("issuer", "scopes_supported"), data.keys());
        assertEquals(List.of("openid", "email"), data.getScopesSupported());
        // The github workaround replaces the discovered scopes_supported with its own list.
        assertEquals(List.of("read:user", "user:email"), data.update("workaround", "github").getScopesSupported());
        // The token_type_hint string becomes an enum; Workaround.option ignores surrounding
        // spaces.
        assertEquals(Either.right(TokenType.ID_TOKEN), data.getTokenTypeHint());
        assertEquals(TokenType.NONE, TokenType.fromString("NONE"));
        assertEquals(Workaround.AZURE_AD, Workaround.option(" azure_ad ").get());
        // Media types match with parameters present, and any +jwt structured suffix matches.
        assertTrue(MediaTypeParser.APPLICATION_JSON.matches("application/json; charset=utf-8"));
        assertTrue(MediaTypeParser.APPLICATION_ANY_JWT_SYNTAX.matches("application/foo+jwt"));
    }
}
