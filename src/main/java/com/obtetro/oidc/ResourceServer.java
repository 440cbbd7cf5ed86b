/*
 * Validates a client's access token for a resource server, either as a signed JWT or through a
 * token introspection endpoint, and returns the enriched OidcData or an error string. run checks
 * that the required keys are present and dispatches on the validation method. parseJwtClaims
 * verifies the signature with keys from the JWKS URI, and parseAndValidateClientAccessTokenJwt
 * then checks issuer, audience, client id and scope. Every step returns a vavr Either, so the
 * first Left stops the chain and its message becomes the result.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.gson.io.GsonDeserializer;
import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

import static com.obtetro.oidc.OidcStringLiterals.*;
import static com.obtetro.oidc.Util.createErrorMessage;
import static io.vavr.API.$;
import static io.vavr.API.Case;

public class ResourceServer {

    /**
     * If any of the six required keys is missing, the result is a Left before any network call.
     * The Match has no catch-all case, so a method other than JWT or INTROSPECTION makes vavr
     * throw a MatchError instead of returning a Left.
     */
    static Either<String, OidcData> run(OidcData oidcData, OkHttpClient okHttpClient) {
        return oidcData.require(
            List.of(
                WORKAROUND, CLIENT_ID, RS_TOKEN_VALIDATION_METHOD, ISSUER, RS_KSSO_API_ACCESS_SCOPE, RS_ACCESS_TOKEN_JWT_SCOPE_CLAIM
            )
        ).flatMap(data -> {
            // For INTROSPECTION, JWT validation runs first and, on success, the validated data is
            // introspected. If either step fails, introspection runs once more with the original
            // data, and its result is returned.
            return API.<TokenValidationMethod>Match(data.getTokenValidationMethod())
                .of
                (
                    Case(
                        $(TokenValidationMethod.JWT),
                        _e -> ResourceServer.parseAndValidateClientAccessTokenJwt(data, okHttpClient)
                    ),
                    Case(
                        $(TokenValidationMethod.INTROSPECTION),
                        _e -> ResourceServer.parseAndValidateClientAccessTokenJwt(data, okHttpClient)
                            .flatMap(d -> ResourceServer.introspectWithBasicAuth(d, okHttpClient))
                            .orElse(() -> ResourceServer.introspectWithBasicAuth(data, okHttpClient))
                    )
                );
        });
    }

    /**
     * Posts the access token as a form with token_type_hint access_token, authenticating with HTTP
     * Basic built from CLIENT_ID and CLIENT_SECRET. Absent values, the endpoint included, become
     * empty strings. On success the response is stored under RS_INTROSPECTION_RESPONSE and
     * AUTH_METHOD_USED is set to client_secret_basic; a failed post's Left passes through
     * unchanged.
     */
    private static Either<String, OidcData> introspectWithBasicAuth(OidcData data,
                                                                    OkHttpClient httpClient) {
        return Actions.Http.postForJson(
            httpClient,
            data.get(RS_INTROSPECTION_ENDPOINT).getOrElse(""),
            HashMap.ofEntries(
                Tuple.of("Content-Type", "application/x-www-form-urlencoded"),
                Tuple.of("Authorization", Credentials.basic(
                    data.get(CLIENT_ID).getOrElse(""),
                    data.get(CLIENT_SECRET).getOrElse("")
                ))
            ),
            HashMap.of(
                TOKEN, data.get(ACCESS_TOKEN).getOrElse(""),
                TOKEN_TYPE_HINT, TokenType.ACCESS_TOKEN.getName()
            )
        ).map(introspectionResponse -> data
            .update(RS_INTROSPECTION_RESPONSE, introspectionResponse)
            .update(AUTH_METHOD_USED, CLIENT_SECRET_BASIC)
        );
    }

    /**
     * Stores the verified JWT payload under CLAIMS. An unsigned or malformed token, a null token
     * value or a bad signature becomes a Left coded OIDC-XD3HZ6CELC. Every Left from this method,
     * including a missing access_token or a parser failure, is wrapped once more with
     * OIDC-XSQUA4LV5X.
     */
    static Either<String, OidcData> parseJwtClaims(
            OidcData data,
            OkHttpClient httpClient
    ) {
        // Building the parser can throw, so a failure becomes a Left. The clock skew allows five
        // minutes of drift on time claims. Signing keys are resolved from JWKS_URI, which is
        // an empty string when unset.
        Either<String, JwtParser> maybeJwtParser = Try.<JwtParser>of(
            () -> Jwts.parser()
                .json(new GsonDeserializer<Map<String, ?>>())
                .clockSkewSeconds(Util.CLOCK_SKEW_SECONDS)
                .keyLocator(new Actions.KeyLocator(
                    httpClient,
                    data.get(JWKS_URI).getOrElse("")
                ))
                .build()
        )
            .fold(
                (throwable) -> Either.left("Failed to instantiate jwtParser: " + throwable),
                Either::right
            );

        // Option.of turns a stored null token into a failed Try. isSigned rejects unsigned strings
        // before parseSignedClaims, which requires and verifies a signature.
        return maybeJwtParser.flatMap(jwtParser -> data.get(ACCESS_TOKEN, String.class)
            .toEither(createErrorMessage("OIDC-KTDA9O5PPK", "access_token missing."))
            .flatMap(tokenString -> Option.of(tokenString).toTry()
                .filterTry(
                    jwtParser::isSigned,
                    () -> new NoSuchElementException("access_token is not a signed JWT")
                )
                .mapTry(jwtParser::parseSignedClaims)
                .mapTry(Jwt::getPayload)
                .toEither()
                .mapLeft(
                    throwable -> Util.createErrorMessage(
                        "OIDC-XD3HZ6CELC",
                        "Unable to parse access_token as signed JWT: "
                                + Util.describeJwtFailure("access_token", tokenString, throwable)
                    )
                )
            )
        )
            .map(claims -> data.update(OidcStringLiterals.CLAIMS, claims))
            .mapLeft((errorMsg) -> Util.createErrorMessage(
                "OIDC-XSQUA4LV5X",
                String.format("Failed to parse access_token jwt: %s", errorMsg))
            );
    }

    /**
     * Runs parseJwtClaims and then four checks in a fixed order: issuer, audience, client id and
     * scope. The first failing check's coded message is returned, and later checks are skipped. On
     * success the validated claims are stored under CLAIMS.
     */
    static Either<String, OidcData> parseAndValidateClientAccessTokenJwt(
            OidcData data,
            OkHttpClient httpClient
    ) {
        // With no ISSUER_ALLOWLIST the array is empty, so every issuer is rejected, as is a
        // missing iss claim. Matching is exact string equality.
        final Predicate<String> isAllowListedIssuer = Predicates.isIn(
            data.get(ISSUER_ALLOWLIST, String[].class).getOrElse(new String[0])
        );

        // For the audience, aud is read as a JSON array, or wrapped as a single element when that
        // fails. Null and blank entries are dropped and the rest trimmed, and each is compared
        // exactly with RS_CUSTOM_AUD_CLAIM_VALUE, or with CLIENT_ID when that is unset: for aud
        // ["api", " app "] and CLIENT_ID app, the trimmed app matches. For the scope, the claim
        // named by RS_ACCESS_TOKEN_JWT_SCOPE_CLAIM (default scp) must equal
        // RS_KSSO_API_ACCESS_SCOPE exactly, so "read write" or a list does not match read.
        return parseJwtClaims(data, httpClient)
            .flatMap(oidcData -> oidcData.getClaims().toEither("Claims are not set"))

            /* Verify that the issuer of the access token is a trusted issuer */
            .filterOrElse(
                claims -> Option.of(claims.getIssuer())
                    .filter(isAllowListedIssuer).isDefined(),

                invalidIssuer -> createErrorMessage(
                    "OIDC-BOVP9289YJ",
                    "Issuer of Access Token not trusted."
                )
            )

            /* Verify that audience of access token is trusted, i.e. that the access token
             * is intended for this library and not for some other application */
            .filterOrElse(
                claims -> Try.of(() -> new JSONArray(claims.getAudience()))
                    .recover(_throwable -> new JSONArray().put(claims.getAudience()))
                    .mapTry(
                        jsonArray -> List.ofAll(jsonArray.toList())
                            .filter(Objects::nonNull)
                            .map(Object::toString)
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .exists(audienceClaim -> data.get(RS_CUSTOM_AUD_CLAIM_VALUE)
                                .orElse(data.get(CLIENT_ID))
                                .contains(audienceClaim)
                            )
                    )
                    .getOrElse(false),

                invalidClaims -> createErrorMessage(
                    "OIDC-UCMPJTQKZQ",
                    "Expected aud claim to be trusted client during JWT validation: "
                        + data.get(CLIENT_ID).getOrElse("<client id value not set>")
                            + ", but was: " + invalidClaims.getAudience()
                )
            )

            /* Verify that the client id claim of the access token is in the trusted client
             * allow list. Without an allow list the token is rejected. */
            .filterOrElse(
                claims -> data.get(RS_JWT_VALIDATION_TRUSTED_CLIENT_ALLOWLIST, String[].class)
                    .map(trustedClientIds -> data.get(RS_ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM)
                        .flatMap(customClientIdClaimsKey -> Try.of(() -> claims.get(customClientIdClaimsKey))
                            .mapTry(claim -> {
                                // Reached only when RS_ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM is set.
                                // If the claim is absent, getClass throws, and the resulting empty
                                // Option sends the check to the default client id claim below
                                // instead of failing.
                                if (Collection.class.isAssignableFrom(claim.getClass())) {
                                    // A collection claim passes when it holds any allowlisted id,
                                    // for example ["a", "b"] with allowlist ["b"].
                                    return List.of(trustedClientIds)
                                        .exists(id -> ((Collection<?>) claim).contains(id));
                                } else if (Map.class.isAssignableFrom(claim.getClass())) {
                                    // An object-valued claim is always rejected, and this false
                                    // result prevents the fallback to the default claim.
                                    return false;
                                } else {
                                    // A non-string scalar such as a number throws
                                    // ClassCastException here and, like an absent claim, falls
                                    // back to the default claim rather than being rejected.
                                    return Arrays.asList(trustedClientIds).contains(((String) claim));
                                }
                            })
                            .toOption()
                        )
                        .getOrElse(
                            Option.of(claims.get(Workaround.defaultRsJwtClientIdClaim(data), String.class))
                                .filter(StringUtils::isNotBlank)
                                .exists(clientId -> Arrays.asList(trustedClientIds).contains(clientId))
                        )
                    )
                    .getOrElse(false),

                invalidClaims -> createErrorMessage(
                    "OIDC-YAYFNQB8D9",
                    "Client that got the access token not trusted by this resource server. "
                            + "Expected client ID claim " + data.get(OidcStringLiterals.RS_ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM)
                            .getOrElse( Workaround.defaultRsJwtClientIdClaim(data))
                            + " to be in allowlist " + data.get(RS_JWT_VALIDATION_TRUSTED_CLIENT_ALLOWLIST, String[].class)
                            .map(Arrays::toString)
                            .getOrElse("")
                            + " but was " + Option.of(invalidClaims).map(
                                jwt -> jwt.get(data.get(RS_ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM)
                                        .getOrElse( Workaround.defaultRsJwtClientIdClaim(data))))
                            .getOrElse("")
                )
            )

            /* Verify that the scope claim of access token is equal to our read access scope */
            .filterOrElse(
                claims -> data.get(RS_KSSO_API_ACCESS_SCOPE)
                    .map(expectedScopeValue -> expectedScopeValue
                        .equals(claims.get(data.get(RS_ACCESS_TOKEN_JWT_SCOPE_CLAIM).getOrElse("scp")))
                    )
                    .getOrElse(false),

                invalidClaims -> createErrorMessage(
                    "OIDC-F59VW3GBGX",
                    String.format(
                        "KSSO Read API Access claim %s not matching expected value ",
                        data.get(RS_ACCESS_TOKEN_JWT_SCOPE_CLAIM).getOrElse("scp")
                    )
                )
            )

            .map(claims -> data.update(OidcStringLiterals.CLAIMS, claims));
    }
}
