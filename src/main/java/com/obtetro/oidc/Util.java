/*
 * Builds the JJWT parser that checks OIDC id tokens and turns parse failures into coded, readable
 * error messages. createJwtParser takes the nonce, JWKS URI and unsigned-token flag from OidcData.
 * attemptToParseIdToken then runs a signed attempt, plus an unsecured one when that flag allows
 * it. parseIdToken keeps the first success or reports the failure that fits the token's kind,
 * using describeJwtFailure for the wording. Small helpers cover null filtering, bearer headers and
 * a websudo auth_time freshness check.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.InvalidClaimException;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.JwtParserBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.MissingClaimException;
import io.jsonwebtoken.PrematureJwtException;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.gson.io.GsonDeserializer;
import io.jsonwebtoken.security.SignatureException;
import io.vavr.API;
import io.vavr.Function1;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Objects;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

@SuppressWarnings({"unchecked", "unused"})
class Util {
    // Clock skew in seconds for time claims (exp / iat / nbf).
    static final long CLOCK_SKEW_SECONDS = 300;

    // A null map becomes an empty map, and any entry whose key or value is null is dropped.
    static <K, V> HashMap<K, V> nullSafe(HashMap<K, V> data) {
        return Option.of(data)
            .getOrElse(HashMap.empty())
            .filter((k, v) -> k != null && v != null);
    }

    // A null list becomes empty and null elements are removed, keeping the order of the rest.
    static <T> List<T> nullSafe(List<T> data) {
        return Option.of(data)
            .getOrElse(List.empty())
            .filter(Objects::nonNull);
    }

    static String UUID() {
        return java.util.UUID.randomUUID().toString();
    }

    // For example, ("OIDC-X", "bad") yields "[OIDC-X] bad", the form used by every coded error in
    // this class.
    static String createErrorMessage(String errorCode, String errorMessage) {
        return String.format("[%s] %s", errorCode, errorMessage);
    }

    public static String bearerAuthToken(String bearerTokenValue) {
        return "Bearer " + bearerTokenValue;
    }

    // The parser rejects tokens whose nonce claim differs from the stored nonce, and it resolves
    // signing keys per token through Actions.KeyLocator built from the given client and jwks_uri.
    public static JwtParser createJwtParser(OidcData data, OkHttpClient httpClient) {
        var shouldAllowUnsignedJwtClaims = isUnsignedJwtAllowed(data);
        JwtParserBuilder parserBuilder = Jwts.parser()
            .json(new GsonDeserializer<>()) // Custom json deserializer.
            .require("nonce", data.get("nonce").getOrElse("")) // Verify that the nonce sent in the authentication response matches the original nonce.
            .clockSkewSeconds(CLOCK_SKEW_SECONDS) // Allow a bit of clock skew on time claims
            .keyLocator(new Actions.KeyLocator(httpClient, data.get("jwks_uri").getOrElse(""))); // How we get the signing key from the IDP

        // Unsigned tokens become parseable only when allow_unsigned_claims is true; otherwise
        // parseUnsecuredClaims is not enabled.
        if (shouldAllowUnsignedJwtClaims) {
            parserBuilder = parserBuilder.unsecured(); // Allow unsigned JWT claims
        }

        return parserBuilder.build();
    }

    // Any exception thrown while building is caught and returned as a Left holding the throwable's
    // text, so callers never see the exception itself.
    public static Either<String, JwtParser> attemptToCreateJwtParser(OidcData data, OkHttpClient httpClient) {
        return Try.of(() -> Util.createJwtParser(data, httpClient))
            .fold(t -> Either.left("Failed to instantiate jwtParser: " + t), Either::right);
    }

    // A missing allow_unsigned_claims value counts as false.
    static Boolean isUnsignedJwtAllowed(OidcData data) {
        return data.get("allow_unsigned_claims", Boolean.class).getOrElse(false);
    }

    // Always try to parse the id token as a signed JWT first
    public static List<Either<String, Claims>> attemptToParseIdToken(String idTokenString, JwtParser jwtParser, OidcData data) {
        // The attempts are applied in order, so the signed result is always at index 0 and the
        // unsecured result, when present, at index 1; parseIdToken depends on those positions.
        List<Function1<String, Either<String, Claims>>> list = List.empty();

        // An unsigned token fails the isSigned filter with a NoSuchElementException, whose message
        // describeJwtFailure passes through unchanged.
        list = list.append(API.Function(signedIdToken -> Try.of(() -> signedIdToken)
            .filterTry(jwtParser::isSigned, () -> new NoSuchElementException("The id_token is not signed, and unsigned ID tokens are not allowed for this IdP."))
            .mapTry(jwtParser::parseSignedClaims)
            .mapTry(Jwt::getPayload)
            .toEither()
            .mapLeft(t -> Util.createErrorMessage("OIDC-ELBJ4LUBCQ", "Unable to parse id_token as signed JWT: " + Util.describeJwtFailure("id_token", signedIdToken, t)))));

        if (isUnsignedJwtAllowed(data)) {
            // Besides the flag, this attempt also requires the token_endpoint in the data to pass
            // Actions.Util.isUsingHttps before it parses.
            list = list.append(API.Function(unsignedIdToken -> Try.of(() -> unsignedIdToken)
                .filterTry(it -> Actions.Util.isUsingHttps(data.get("token_endpoint")), () -> new NoSuchElementException("Unsigned ID tokens are only accepted when the token endpoint uses HTTPS."))
                .mapTry(jwtParser::parseUnsecuredClaims)
                .mapTry(Jwt::getPayload)
                .toEither()
                .mapLeft(t -> Util.createErrorMessage("OIDC-F288ZJRZ6R",
                    "Unable to parse id_token as TLS-transported, unsigned JWT: " + Util.describeJwtFailure("id_token", unsignedIdToken, t)))));
        }

        // Apply the Functions to the input String and return the List of Eithers
        return list.map(f -> f.apply(idTokenString));
    }

    // Example: an unsigned token, with unsigned tokens allowed and both attempts failing, gives
    // two attempts and isSigned false, so the second attempt's error is reported; a signed token
    // reports the first.
    static Either<String, Claims> parseIdToken(String idTokenString, JwtParser jwtParser, OidcData data) {
        var attempts = attemptToParseIdToken(idTokenString, jwtParser, data);
        return attempts
            .find(Either::isRight)
            .getOrElse(() -> {
                // If isSigned itself throws, the token is treated as unsigned.
                boolean isSigned = Try.of(() -> jwtParser.isSigned(idTokenString)).getOrElse(false);
                // Report the failure of the attempt that matches the token: the unsigned attempt
                // for an unsigned token when there is one, otherwise the signed attempt. For an
                // unsigned token the signed attempt merely reports that it is not signed.
                Either<String, Claims> relevantAttempt = !isSigned && attempts.size() != 1
                    ? attempts.get(1)
                    : attempts.get(0);
                return Either.left(Util.createErrorMessage("OIDC-UXBRKQ93GH",
                    "Failed to parse id_token: " + relevantAttempt.getLeft()));
            });
    }

    // The nonce check runs before the MissingClaimException check, so a missing nonce also gets
    // the mismatch message. Unlisted exception types fall through to their class name and message.
    static String describeJwtFailure(String tokenName, String token, Throwable throwable) {
        // The server time is captured once per call and appears only in the expiry and not-before
        // messages.
        String serverTime = Instant.now().toString();

        if (throwable instanceof Actions.KeyResolutionException) {
            return "Could not get the IdP's signing key. Check that the JWKS URI is correct and reachable from this server. " + throwable.getMessage();

        } else if (throwable instanceof SignatureException) {
            return String.format("The %s signature does not match the IdP's signing key (%s). The IdP may have rotated its keys, or the JWKS URI may belong to a different IdP or tenant.",
                tokenName, jwtHeaderSummary(token));

        } else if (throwable instanceof ExpiredJwtException) {
            // When the claims carry no expiration, "<unknown>" is shown instead.
            String exp = Option.of(((ExpiredJwtException) throwable).getClaims().getExpiration())
                .map(date -> date.toInstant().toString())
                .getOrElse("<unknown>");
            return String.format("The %s expired at %s (server time %s, allowed clock skew %d s). If the token was just issued, this server's clock is ahead of the IdP's.",
                tokenName, exp, serverTime, CLOCK_SKEW_SECONDS);

        } else if (throwable instanceof PrematureJwtException) {
            String nbf = Option.of(((PrematureJwtException) throwable).getClaims().getNotBefore())
                .map(date -> date.toInstant().toString())
                .getOrElse("<unknown>");
            return String.format("The %s is not valid until %s (server time %s, allowed clock skew %d s). This server's clock is behind the IdP's.",
                tokenName, nbf, serverTime, CLOCK_SKEW_SECONDS);

        } else if (throwable instanceof InvalidClaimException) {
            String claim = ((InvalidClaimException) throwable).getClaimName();
            if ("nonce".equals(claim)) {
                return String.format("The %s nonce does not match the one sent in the authentication request. The login may have been started in another browser tab, or the response was replayed.", tokenName);
            }
            if (throwable instanceof MissingClaimException) {
                return String.format("The %s is missing the required claim '%s'.", tokenName, claim);
            }
            return String.format("The %s claim '%s' has an unexpected value.", tokenName, claim);

        } else if (throwable instanceof MalformedJwtException) {
            return String.format("The %s is not a well-formed JWT: %s", tokenName, throwable.getMessage());

        } else if (throwable instanceof UnsupportedJwtException) {
            return String.format("The %s has a format this server does not accept: %s", tokenName, throwable.getMessage());

        } else if (throwable instanceof NoSuchElementException) {
            // These carry the filter messages written in attemptToParseIdToken, which are already
            // worded for the user.
            return throwable.getMessage();
        }

        return throwable.getClass().getSimpleName() + ": " + throwable.getMessage();
    }

    static String jwtHeaderSummary(String token) {
        return Try.of(() -> {
            String headerSegment = token.substring(0, token.indexOf('.'));
            byte[] decoded = Base64.getUrlDecoder().decode(headerSegment);
            return new JSONObject(new String(decoded, StandardCharsets.UTF_8));
        }).map(header -> String.format("kid: %s, alg: %s", header.optString("kid", "<none>"), header.optString("alg", "<none>")))
            .getOrElse("kid and alg unknown");
    }

    // For websudo, auth_time must be at most CLOCK_SKEW_SECONDS old: 200 s ago passes, 400 s ago
    // fails. A missing auth_time counts as 0, so it fails; a future auth_time gives a negative age
    // and passes.
    public static boolean validateAuthTimeIfWebsudo(OidcData data, Claims claims) {
        if (data.get("is_websudo", Boolean.class).getOrElse(false)) {
            long authTimeSeconds = claims.containsKey("auth_time")
                ? claims.get("auth_time", Long.class)
                : 0;
            long currentTimeSeconds = System.currentTimeMillis() / 1000;
            var ageInSeconds = currentTimeSeconds - authTimeSeconds;
            return ageInSeconds <= CLOCK_SKEW_SECONDS;
        }

        // Return true if we aren't running websudo
        return true;
    }
}
