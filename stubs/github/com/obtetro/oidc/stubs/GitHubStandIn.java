/*
 * Stand-in for github.com and api.github.com, for the tests of the library's GitHub login. It is
 * reached as an HTTPS tunnel proxy (https.proxyHost / https.proxyPort) and serves a self-signed
 * certificate for both hosts, which the flow pins with trusted_tls_fingerprint. It issues an
 * access token for each code and answers /user and /user/emails only with that token.
 */
package com.obtetro.oidc.stubs;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;

public class GitHubStandIn implements AutoCloseable {
    private static final MockResponse TUNNEL = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("github.com")
            .addSubjectAlternativeName("api.github.com")
            .build();
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /**
     * @param user   the /user answer
     * @param emails the /user/emails answer
     */
    public GitHubStandIn(final JSONObject user, final JSONArray emails) throws IOException {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return TUNNEL;
                }
                // HTTP/2 names the host in :authority, HTTP/1.1 in Host.
                final String authority = request.getHeader(":authority");
                final String host = authority != null ? authority : request.getHeader("Host");
                final String path = request.getRequestUrl().encodedPath();
                if ("github.com".equals(host) && "/login/oauth/access_token".equals(path)) {
                    final String body = request.getBody().readUtf8();
                    if (!body.matches("(^|.*&)code=[^&]+.*")) {
                        return new MockResponse().setResponseCode(400);
                    }
                    final String token = UUID.randomUUID().toString();
                    issuedTokens.add(token);
                    return new MockResponse().setBody("access_token=" + token + "&token_type=bearer");
                }
                final String authorization = String.valueOf(request.getHeader("Authorization"));
                if (!authorization.startsWith("token ") || !issuedTokens.contains(authorization.substring(6))) {
                    return new MockResponse().setResponseCode(401);
                }
                if ("api.github.com".equals(host) && "/user".equals(path)) {
                    return json(user.toString());
                }
                if ("api.github.com".equals(host) && "/user/emails".equals(path)) {
                    return json(emails.toString());
                }
                return new MockResponse().setResponseCode(404);
            }

            /**
             * The tunnel loop reads the next socket policy from peek().
             */
            @Override
            public MockResponse peek() {
                return TUNNEL;
            }
        });
        server.start();
    }

    private static MockResponse json(final String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    public int port() {
        return server.getPort();
    }

    public HeldCertificate certificate() {
        return certificate;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
