/*
 * Checks how authentication builds the authorization URL for each workaround, and how it names
 * missing configuration. No server is started: the helper adds client_id and redirect_uri to each
 * config, runs authFlow and then authentication with scope openid, and parses the resulting URL.
 * The endpoint therefore comes from the config or from the workaround itself.
 */
package com.obtetro.oidc;

import io.vavr.collection.HashMap;
import io.vavr.collection.List;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.HttpUrl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthenticationTest {
    private final OidcLibrary oidc = new OidcLibrary(new ObjectWriter(), new ObjectReader());

    private HttpUrl authorizationUrl(final HashMap<String, Object> config) {
        // Vavr's merge keeps this map's value on a key collision, so a test's own entries win over
        // the defaults added here.
        return HttpUrl.get(oidc.authentication(oidc.authFlow(config.merge(HashMap.of(
                        "client_id", "client",
                        "redirect_uri", "http://127.0.0.1/callback"))).get(), List.of("openid"))
                .get().getAuthorizationUrl().get());
    }

    @Test
    void workaroundsAddTheirParameters() {
        final HttpUrl github = authorizationUrl(HashMap.of("workaround", "github"));
        // The github workaround supplies its own endpoint; the query is cleared so that only
        // scheme, host and path are compared.
        assertEquals("https://github.com/login/oauth/authorize", github.newBuilder().query(null).build().toString());

        // Vavr maps are immutable: each put returns a new map, so the adfs and google settings
        // never reach the generic case, which has no workaround.
        final HashMap<String, Object> idp = HashMap.of("authorization_endpoint", "https://idp.example/authorize");
        final HttpUrl adfs = authorizationUrl(idp.put("workaround", "adfs").put("require_amr", "mfa").put("domain_hint", "example.com"));
        assertEquals("mfa", adfs.queryParameter("amr_values"));
        assertEquals("example.com", adfs.queryParameter("domain_hint"));

        final HttpUrl google = authorizationUrl(idp.put("workaround", "google").put("require_amr", "mfa").put("domain_hint", "example.com"));
        assertEquals("example.com", google.queryParameter("hd"));
        // Under google the domain hint is sent as hd and no amr_values are sent, even though
        // require_amr is set.
        assertNull(google.queryParameter("amr_values"));

        final HttpUrl generic = authorizationUrl(idp.put("domain_hint", "example.com").put("login_hint", "alice"));
        assertEquals("alice", generic.queryParameter("login_hint"));
        assertNull(generic.queryParameter("domain_hint"));
    }

    @Test
    void missingDataIsNamed() {
        // authFlow() with no config leaves every required key absent; the message lists all of
        // them, space-separated, in this order.
        assertEquals("[OIDC-Z64WA8U6RK] Missing the following data: authorization_endpoint client_id redirect_uri",
                oidc.authentication(oidc.authFlow().get(), List.of("openid")).getLeft());
        // A null flow yields the same code as missing data.
        assertTrue(oidc.resume(null, "s", "c").getLeft().startsWith("[OIDC-Z64WA8U6RK]"));
    }
}
