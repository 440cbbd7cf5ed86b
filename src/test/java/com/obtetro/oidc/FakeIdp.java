/*
 * Serves discovery, token, JWKS and userinfo from a MockWebServer, optionally over TLS, so tests
 * can pick the ID token's signing key and algorithm or leave it unsigned. The dispatcher reads the
 * mutable fields at request time, so a test can change keys, alg, tokenType or userinfo after
 * construction. login runs authFlow and discover, builds claims carrying the flow's nonce, lets
 * the test edit them, signs them into idToken and then resumes. The token endpoint returns that
 * idToken and keeps the request in tokenRequest.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Jwks;
import io.jsonwebtoken.security.SecureDigestAlgorithm;
import io.vavr.collection.HashMap;
import io.vavr.control.Either;

import java.io.IOException;
import java.security.KeyPair;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An identity provider on MockWebServer for ID tokens that mock-oauth2-server can't produce: they
 * are signed here with jjwt, with the key and alg the test picks, or left unsigned.
 */
class FakeIdp implements AutoCloseable {
    /**
     * Generated once and shared by every instance; a test switches to EC_KEYS by assigning keys,
     * and should set alg to match.
     */
    static final KeyPair RSA_KEYS = Jwts.SIG.RS256.keyPair().build();
    static final KeyPair EC_KEYS = Jwts.SIG.ES256.keyPair().build();

    final MockWebServer server = new MockWebServer();
    KeyPair keys = RSA_KEYS;
    String alg = "RS256"; // null signs nothing
    String tokenType = "Bearer";
    /**
     * Set by login just before resume, because the token endpoint returns whatever value is here
     * when it is called.
     */
    String idToken;
    MockResponse userinfo = json(new JSONObject().put("sub", "alice").put("email", "alice@example.com"));
    /**
     * Only the latest token request is kept, so tests can inspect how the client authenticated.
     */
    RecordedRequest tokenRequest;

    FakeIdp(final HandshakeCertificates tls) throws IOException {
        if (tls != null) {
            // Passing false serves TLS directly rather than acting as a tunnelling proxy.
            server.useHttps(tls.sslSocketFactory(), false);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                // Every advertised endpoint is built from issuer(), so it carries the server's
                // actual host and port.
                switch (request.getRequestUrl().encodedPath()) {
                    case "/.well-known/openid-configuration":
                        return json(new JSONObject()
                                .put("issuer", issuer())
                                .put("authorization_endpoint", issuer() + "/authorize")
                                .put("token_endpoint", issuer() + "/token")
                                .put("jwks_uri", issuer() + "/jwks")
                                .put("userinfo_endpoint", issuer() + "/userinfo"));
                    case "/token":
                        tokenRequest = request;
                        return json(new JSONObject()
                                .put("access_token", "access-1")
                                .put("token_type", tokenType)
                                .put("id_token", idToken));
                    // Only the public half is published, with the current alg and use "sig".
                    case "/jwks":
                        return json(new JSONObject().put("keys", new JSONArray().put(new JSONObject(
                                Jwks.builder().key(keys.getPublic()).algorithm(alg).publicKeyUse("sig").build()))));
                    case "/userinfo":
                        return userinfo;
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Started only after the dispatcher is set, so no request is served by the default queue.
        server.start();
    }

    FakeIdp() throws IOException {
        this(null);
    }

    String issuer() {
        final String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    static MockResponse json(final Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    String sign(final Map<String, Object> claims) {
        // A null alg produces an unsecured JWT with no signature; otherwise the header gets key id
        // "k1", and the algorithm is looked up by name, so alg must be one that the chosen key
        // fits.
        return alg == null
                ? Jwts.builder().claims(claims).compact()
                : Jwts.builder().header().keyId("k1").and().claims(claims)
                        .signWith(keys.getPrivate(), (SecureDigestAlgorithm) Jwts.SIG.get().forKey(alg)).compact();
    }

    HashMap<String, Object> config(final HashMap<String, Object> overrides) {
        // overrides keep their values on collision, because merge prefers this map's entries.
        return overrides.merge(HashMap.of(
                "client_id", "client",
                "client_secret", "secret",
                "discovery_url", issuer() + "/.well-known/openid-configuration",
                "redirect_uri", "http://127.0.0.1/callback",
                "token_endpoint_auth_methods_supported", "[\"client_secret_basic\"]"));
    }

    /**
     * Starts a flow, discovers, signs an ID token for it with the claims the test changes and
     * resumes with the flow's own state.
     */
    Either<String, OidcData> login(final OidcLibrary oidc,
                                   final HashMap<String, Object> overrides,
                                   final Consumer<Map<String, Object>> changeClaims) {
        // No authentication step runs here: state and nonce already exist after authFlow, and
        // discover supplies the endpoints.
        final OidcData data = oidc.authFlow(config(overrides)).flatMap(oidc::discover).get();
        // Copied into a mutable map because Map.of is immutable and changeClaims edits it in
        // place.
        final Map<String, Object> claims = new java.util.HashMap<>(Map.of(
                "iss", issuer(), "aud", "client", "sub", "alice", "nonce", data.get("nonce").get()));
        changeClaims.accept(claims);
        // Signed after the test's changes, so an edited or removed claim reaches the library
        // exactly as changed.
        idToken = sign(claims);
        // The code is arbitrary because the token endpoint here ignores it; the state is the
        // flow's own.
        return oidc.resume(data, data.get("state").get(), "code-1");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
