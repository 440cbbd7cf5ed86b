/*
 * Runs one client login and one API-side token check against an in-process mock-oauth2-server on
 * loopback. The login chains authFlow, discover and authentication into an authorization URL. An
 * HTTP client that does not follow redirects plays the browser and reads state and code from the
 * redirect's Location header. resume turns those into tokens and a profile, and
 * initiateSingleLogout builds a logout URI from the ID token. Separately, a token issued straight
 * by the server goes through authFlow, discover and oauth2ResourceServer. Each stage yields an
 * Either, and orExit unwraps it or throws.
 */
package com.obtetro.oidc.example;

import com.obtetro.oidc.OidcData;
import com.obtetro.oidc.OidcLibrary;
import com.obtetro.oidc.TokenValidationMethod;

import io.jsonwebtoken.Claims;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;

import java.net.InetAddress;
import java.util.Map;

import no.nav.security.mock.oauth2.MockOAuth2Server;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;

/**
 * A caller of the library: a whole login against mock-oauth2-server on loopback, single logout,
 * and an API's check of an access token.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final MockOAuth2Server identityProvider = new MockOAuth2Server();
        // Port 0 lets the system choose a free port, so every URL is read from the started server
        // afterwards and carries the real port.
        identityProvider.start(InetAddress.getLoopbackAddress(), 0);
        try {
            final OidcLibrary oidc = new OidcLibrary(new ObjectWriter(), new ObjectReader());
            // The id "example" must match the one given to issuerUrl and issueToken below, so that
            // the issued token's issuer is the discovered one.
            final String discoveryUrl = identityProvider.wellKnownUrl("example").toString();

            // Each step runs only on a Right; the first Left skips the rest and reaches orExit
            // with its message.
            final OidcData login = orExit(oidc.authFlow(HashMap.of(
                            "client_id", "example-client",
                            "client_secret", "example-secret",
                            "discovery_url", discoveryUrl,
                            "redirect_uri", "http://127.0.0.1:8080/callback",
                            "post_logout_redirect_uri", "http://127.0.0.1:8080/",
                            "token_endpoint_auth_methods_supported", new JSONArray().put("client_secret_basic")))
                    .flatMap(oidc::discover)
                    .flatMap(data -> oidc.authentication(data, List.of("openid", "profile"))));
            // Option.get throws NoSuchElementException if the flow holds no authorization URL.
            final String authorizationUrl = login.getAuthorizationUrl().get();
            System.out.println("authorization_url: " + authorizationUrl);

            // The browser's part: the identity provider answers with a redirect to redirect_uri.
            final OkHttpClient browser = new OkHttpClient.Builder().followRedirects(false).build();
            final HttpUrl callback;
            // With followRedirects(false) the redirect response itself comes back, so its Location
            // can be parsed without requesting redirect_uri.
            try (Response response = browser.newCall(new Request.Builder().url(authorizationUrl).build()).execute()) {
                callback = HttpUrl.get(response.header("Location"));
            }

            // resume takes the flow built before the redirect together with the state and code
            // that came back on the callback URL.
            final OidcData resumed = orExit(oidc.resume(
                    login,
                    callback.queryParameter("state"),
                    callback.queryParameter("code")));
            System.out.println("profile sub: " + resumed.getProfile().get().getString("sub"));
            // fold prints whichever side is present, so a sanitizing failure prints its error text
            // instead of throwing.
            System.out.println("sanitized: " + resumed.sanitizedStringRepresentation().fold(l -> l, r -> r));

            // The ID token from the login's token response is added as id_token_hint, which the
            // logout URI carries.
            final OidcData loggedOut = orExit(oidc.initiateSingleLogout(
                    resumed.update("id_token_hint", resumed.get("id_token").get())));
            System.out.println("logout_uri: " + loggedOut.getLogoutUri().get());

            // The API side: an access token issued for the API, checked as a resource server.
            final String issuer = identityProvider.issuerUrl("example").toString();
            // Audience "example-api" matches the client_id below, appid "example-client" is in the
            // trusted-client allowlist, and scp "api.read" is the required scope read from the
            // claim named "scp".
            final String accessToken = identityProvider.issueToken(
                    "example",
                    "api-user",
                    "example-api",
                    Map.of("scp", "api.read", "appid", "example-client")).serialize();
            // With the JWT method the token is checked against the discovered keys, so, unlike
            // introspection, no client secret or introspection endpoint is configured.
            final OidcData api = orExit(oidc.authFlow(HashMap.of(
                            "access_token", accessToken,
                            "client_id", "example-api",
                            "discovery_url", discoveryUrl,
                            "issuer", issuer,
                            "issuer_allowlist", new String[]{issuer},
                            "rs_introspection_trusted_client_allowlist", new String[]{"example-client"},
                            "workaround", "azure_ad",
                            "rs_introspection_method", TokenValidationMethod.JWT,
                            "rs_ksso_api_access_scope", "api.read",
                            "rs_access_token_jwt_scope_claim", "scp"))
                    .flatMap(oidc::discover)
                    .flatMap(oidc::oauth2ResourceServer));
            // The subject printed is "api-user", the subject the token was issued for.
            System.out.println("accepted API subject: " + api.getClaims().map(Claims::getSubject).get());
        } finally {
            // Runs even when orExit throws, so the mock server is always stopped.
            identityProvider.shutdown();
        }
    }

    /**
     * Prints a Left's text and stops; a Right is handed on.
     */
    private static OidcData orExit(final Either<String, OidcData> result) {
        // Throws IllegalStateException carrying the Left's text, which ends main after the finally
        // block shuts the server down; a Right is returned unchanged.
        return result.getOrElseThrow((String left) -> new IllegalStateException(left));
    }
}
