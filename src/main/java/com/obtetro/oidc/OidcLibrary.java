package com.obtetro.oidc;

import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import okhttp3.OkHttpClient;

/**
 * Main library corner stone for being able to interact with desired OpenId Connect procedures.
 * <p>
 * Library provides support for:
 * <ul>
 * <li>OIDC configuration based on method arguments</li>
 * <li>Recoverable state management</li>
 * <li>OIDC Discovery</li>
 * <li>OIDC authentication request</li>
 * <li>Resource server validation methods</li>
 * </ul>
 */
public class OidcLibrary {

    private final SecureRandom secureRandom; // Source used for random values.
    private final Map<String, OkHttpClient> httpClients; // Collection of http clients mapping TLS fingerprint to okhttp http clients.
    private final OkHttpClient defaultHttpClient; // Default http client, which will be used for most OIDC actions.

    /**
     * OkHttpClient.Builder is mutable and shared, and addFingerprint sets its socket factory in
     * place. The field initializer runs before the constructor body, so defaultHttpClient is built
     * from the unmodified builder. Timeouts are 15 s for connect and 30 s for read and write.
     */
    private final OkHttpClient.Builder defaultOkHttpBuilder = new OkHttpClient.
            Builder()
            .connectTimeout(Duration.ofSeconds(15))
            .readTimeout(Duration.ofSeconds(30))
            .writeTimeout(Duration.ofSeconds(30));

    private final ObjectWriter objectWriter;
    private final ObjectReader objectReader;


    /**
     * Main constructor that sets up shared resources.
     */
    public OidcLibrary(
            final ObjectWriter objectWriter,
            final ObjectReader objectReader
    ) {
        // One SecureRandom is shared by every OidcData this instance creates and is used for their
        // nonces.
        this.secureRandom = new SecureRandom();
        this.defaultHttpClient = defaultOkHttpBuilder.build();
        this.httpClients = new HashMap<>();
        this.objectWriter = objectWriter;
        this.objectReader = objectReader;
    }

    /**
     * Builds a client that pins the given fingerprint with the same timeouts, and caches it under
     * that fingerprint. Exceptions from the trust manager or the build become a failed Try.
     */
    private Try<OkHttpClient> addFingerprint(final String fingerprint) {
        return Try.of(
                () -> {
                    final PinnedCertificateTrustManager trustManager = new PinnedCertificateTrustManager(fingerprint);

                    final OkHttpClient client = defaultOkHttpBuilder
                            .sslSocketFactory(trustManager.socketFactory(), trustManager)
                            .build();

                    httpClients.put(fingerprint, client);
                    return client;
                }
        );
    }

    /**
     * Without trusted_tls_fingerprint, the shared default client is used; a blank fingerprint
     * counts as absent because get() trims it. With a fingerprint, the cached client for it is
     * reused, or created on first use.
     */
    private Either<String, OkHttpClient> getClient(final OidcData data) {
        return data
                .get("trusted_tls_fingerprint")
                .map(value -> Option.of(this.httpClients.get(value)).toTry().orElse(addFingerprint(value)))
                .getOrElse(Try.of(() -> this.defaultHttpClient))
                .fold(
                        throwable -> Either.left(Util.createErrorMessage(
                                "OIDC-Q3GNO86RX8",
                                "Encountered an exception while getting a http client: " + throwable
                                        .getClass()
                                        .toString() + ": " + throwable.getMessage()
                        )),
                        client -> Either.right(client)
                );
    }

    /**
     * Creates a new OidcData instance from provided config.
     *
     * @param oidcConfig OIDC configuration.
     * @return a new OidcData instance.
     */
    public Either<String, OidcData> authFlow(final io.vavr.collection.HashMap<String, Object> oidcConfig) {
        // Always returns Right; the returned data carries a fresh state and nonce.
        return Either.right(new OidcData(
                oidcConfig,
                this.secureRandom
        ));
    }

    <T> Try<? extends T> tryReadJavaObjectFromJson(
            final OidcData data,
            final String json,
            final Class<T> clazz
    ) {
        return data.tryReadJavaObjectFromJson(
                json,
                clazz,
                this.objectReader
        );
    }

    /**
     * Uses the writer passed in, not the objectWriter field. A null object gives a failed Try.
     */
    Try<String> tryBuildJsonString(final Object object, final ObjectWriter objectWriter) {
        return Option.of(object).toTry().mapTry(objectWriter::writeValueAsString);
    }

    public Either<String, String> dataAsJsonString(
            final OidcData data,
            final ObjectWriter objectWriter
    ) {
        return data.dataAsJsonString(objectWriter);
    }

    /**
     * Creates a new OidcData instance with empty configuration.
     *
     * @return a new OidcData instance
     */
    public Either<String, OidcData> authFlow() {
        return authFlow(io.vavr.collection.HashMap.empty());
    }

    /**
     * Performs an OIDC Discovery request
     * Requires
     * <ul>
     * <li>client_id</li> Client id
     * <li>client_secret</li> Client secret
     * <li>discovery_url</li> OIDC well known uri
     * <li>workaround</li> Workaround for dealing with idp specific behavior
     * <li>redirect_uri</li> Callback uri
     * </ul>
     *
     * @param oidcData OidcData instance
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> discover(final OidcData oidcData) {
        // A null oidcData gives Left; every entry point uses the same error code, OIDC-Z64WA8U6RK,
        // for this case. Discovery runs on the fingerprint-aware client from getClient.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for performing discovery request was missing."
                ))
                .flatMap(data -> getClient(data)
                        .flatMap(httpClient -> Actions.Discovery.run(
                                data,
                                httpClient)));
    }


    /**
     * Performs an OIDC authentication request
     * Requires
     * <ul>
     * <li>discovery_url</li> OIDC well known uri
     * <li>workaround</li> Workaround for dealing with idp specific behavior
     * <li>redirect_uri</li> Callback uri
     * <li>scopes</li> OAuth 2.0 scopes
     * </ul>
     *
     * @param oidcData OidcData instance
     * @param scopes   Additional oauth2 scopes.
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> authentication(
            final OidcData oidcData,
            final List<String> scopes
    ) {
        // No HTTP client is passed here, and a null scopes list goes through Util.nullSafe.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for performing authentication request was missing."
                ))
                .flatMap(data -> Actions.Authentication.run(
                        oidcData,
                        Util.nullSafe(scopes)
                ));
    }


    /**
     * Performs OpenId Connect Resource Server actions
     * Requires
     * <ul>
     * <li>discovery_url</li> OIDC well known uri
     * <li>workaround</li> Workaround for dealing with idp specific behavior
     * <li>redirect_uri</li> Callback uri
     * <li>access_token</li> Provided access_token
     * </ul>
     *
     * @param oidcData OidcData instance
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> oauth2ResourceServer(final OidcData oidcData) {
        // Always uses defaultHttpClient; trusted_tls_fingerprint is not consulted here.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for performing JWT validation and/or introspection of request was missing."
                ))
                .flatMap(data -> ResourceServer.run(
                        oidcData,
                        this.defaultHttpClient
                ));
    }


    /**
     * Parses JWT without the need for JWT validation
     * Requires
     * <ul>
     * <li>discovery_url</li> OIDC well known uri
     * <li>access_token</li> Provided access_token
     * </ul>
     *
     * @param oidcData OidcData instance
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> parseJwtClaims(final OidcData oidcData) {
        // discovery_url and access_token are checked first, so a missing one returns the Left from
        // require before ResourceServer.parseJwtClaims runs.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for parsing JWT"
                ))
                .flatMap(data -> data.require(List.of(
                        "discovery_url",
                        "access_token"
                )))
                .flatMap(data -> ResourceServer.parseJwtClaims(
                        data,
                        this.defaultHttpClient
                ));
    }

    /**
     * Handles incoming callback with authorization code and/or state.
     * Requires
     * <ul>
     * <li>client_id</li> Client_id provided by idP
     * <li>client_secret</li> Client_secret provided by idp if the client type is confidential.
     * <li>discovery_url</li> OIDC discovery/well known uri
     * <li>workaround</li> Workaround for dealing with idp specific behavior
     * <li>redirect_uri</li> Callback uri
     * </ul>
     *
     * @param oidcData          OidcData instance
     * @param state             Recoverable identifier
     * @param authorizationCode Authorization code sent to callback uri
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> resume(
            final OidcData oidcData,
            final String state,
            final String authorizationCode
    ) {
        // A null state or authorization code becomes an empty string, so Actions.Resume never
        // receives null.
        final String safeState = Option.of(state).getOrElse("");
        final String safeAuthorizationCode = Option.of(authorizationCode).getOrElse("");

        // As in discover, the HTTP client honours trusted_tls_fingerprint.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for performing resume request was missing."
                ))
                .flatMap(data -> getClient(data)
                        .flatMap(httpClient -> Actions.Resume.run(
                                data,
                                safeState,
                                safeAuthorizationCode,
                                httpClient)));
    }

    /**
     * Generates the logout_uri after single logout is initiated
     * Requires
     * <ul>
     * <li>client_id</li> Client_id provided by idP
     * <li>client_secret</li> Client_secret provided by idp in the case of confidential clients
     * <li>post_logout_redirect_uri</li> Redirect uri after logout
     * <li>workaround</li> Workaround for dealing with idp specific behavior
     * </ul>
     *
     * @param oidcData OidcData instance
     * @return either a new OidcData instance or errorMessage
     */
    public Either<String, OidcData> initiateSingleLogout(final OidcData oidcData) {
        // No HTTP client is passed to single logout.
        return Option.of(oidcData)
                .toEither(Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        "OidcLib: Data required for performing single logout request was missing."
                ))
                .flatMap(data -> Actions.SingleLogout.run(oidcData));
    }
}
