/*
 * Runs the steps of an OpenID Connect authorization-code login and logout as static functions that
 * take an OidcData map and return an Either. A Left holds a coded error message; a Right holds the
 * map with new keys added. Discovery loads the provider document and Authentication builds the
 * authorization URL. Resume checks the returned state, swaps the code for tokens, verifies the ID
 * token and its claims, fetches userinfo and merges both into a profile; SingleLogout builds the
 * logout URI. When the "workaround" key equals the GitHub literal, Authentication and Resume use
 * fixed GitHub endpoints and an access token plus e-mail lookup instead of an ID token. Http wraps
 * OkHttp calls, KeyLocator turns keys from the JWKS endpoint into Java public keys for jjwt, and
 * the steps share state only through OidcData keys such as the state and nonce.
 */
package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.LocatorAdapter;
import io.jsonwebtoken.gson.io.GsonDeserializer;
import io.vavr.CheckedFunction0;
import io.vavr.Function1;
import io.vavr.Function2;
import io.vavr.NotImplementedError;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.CharSeq;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.obtetro.oidc.MediaTypeParser.APPLICATION_JSON;
import static com.obtetro.oidc.MediaTypeParser.APPLICATION_JSON_EXTENDED;
import static com.obtetro.oidc.MediaTypeParser.APPLICATION_JWT;
import static com.obtetro.oidc.OidcStringLiterals.GITHUB;
import static io.vavr.API.*;
import static io.vavr.Predicates.anyOf;
import static io.vavr.Predicates.is;
import static io.vavr.Predicates.isIn;
import static java.util.function.Predicate.isEqual;

/**
 * Has no fields of its own; each nested class is a set of static steps, except KeyLocator, whose
 * instances keep an HTTP client and a JWKS URL.
 */
class Actions {
    /**
     * Subclasses jjwt's JwtException, so a key lookup failure thrown from KeyLocator.locate is
     * caught by any handler of JwtException, like other token errors.
     */
    static class KeyResolutionException extends JwtException {
        KeyResolutionException(final String s) {
            super(s);
        }
    }

    static class Http {
        /**
         * Turns any failure inside post into a Left with its own error code and the throwable's
         * message; this covers transport errors, non-200 statuses from http200Error and body read
         * errors. Unlike getJson, it does not add the URL.
         */
        private static final Function1<Throwable, Either<String, String>> errorMessagePost =
                throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage(
                        "OIDC-K6JCV4L81E",
                        "Failed performing OIDC POST request: " +
                                throwable.getMessage()
                ));
        /**
         * Sends a GET, then builds the result by reflection from the body text, so T must have a
         * public constructor taking one String, as JSONObject and JSONArray do. Every failure
         * along the way, including a non-JSON Content-Type or a parse error thrown by that
         * constructor, is folded into one Left that names the URL. Example: JSONArray.class with a
         * 200 response whose body is "[]" gives a Right holding an empty JSONArray.
         */
        static <T> Either<String, T> getJson(final OkHttpClient okHttpClient,
                                             final String url,
                                             final HashMap<String, String> headers,
                                             final Class<T> type) {
            return get(okHttpClient, url, headers)
                    .flatMapTry(response -> getJsonBody(response, type))
                    .fold(
                            throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-MW1EJY4X7F",
                                    "Failed performing OIDC GET request: " +
                                            throwable.getMessage() +
                                            ", requested url: " + url
                            )),
                            Either::right
                    );
        }

        /**
         * Reads the body only after the Content-Type check in extractBodyJson passes; an OkHttp
         * body can be read once, so the response cannot be parsed again afterwards.
         * string.getClass() is String.class, so the lookup finds the single-String constructor.
         */
        static <T> Try<T> getJsonBody(@NotNull final Response response, final Class<T> type) {
            return Actions.extractBodyJson(response)
                    .mapTry(string -> type.getConstructor(string.getClass()).newInstance(string));
        }

        /**
         * Verifies the signed JWT body with keys from jwksUri and copies the resulting Claims,
         * which are a Map, into a JSONObject, so callers get the same type as from a plain JSON
         * body.
         */
        static Try<JSONObject> getJwtBody(@NotNull final Response response,
                                          final OkHttpClient okHttpClient,
                                          final String jwksUri) {
            return Actions.extractJwtBody(okHttpClient, jwksUri, response)
                    .mapTry(payload -> new JSONObject((Map<?, ?>) payload));
        }

        /**
         * Succeeds only for a 200 response that has a Content-Type header and a body, checked in
         * that order; a non-200 status takes its error text from http200Error.
         */
        @NotNull
        private static Try<Response> get(final OkHttpClient okHttpClient,
                                         final String url,
                                         final HashMap<String, String> headers) {
            // Try.of catches the IOException that execute throws on a network failure, so it
            // becomes a failed Try instead of escaping.
            return Try.of(() -> okHttpClient.newCall(
                            new Request.Builder()
                                    .url(url)
                                    .headers(Headers.of(headers.toJavaMap()))
                                    .build()
                    ).execute()
            )
            .filterTry(response -> response.code() == 200, Http::http200Error)
                    .filter(response -> response.header("Content-Type") != null, () -> new RuntimeException("Empty Content-Type"))
                    .filter(response -> response.body() != null, () -> new RuntimeException("Unspecified response body"));
        }

        /**
         * Reuses post and turns its Left message into a failed Try, so transport errors and JSON
         * parse errors reach the same fold. A failed POST, for example a 400, therefore ends in
         * the parse-error Left, whose text includes the message built by errorMessagePost.
         */
        static Either<String, JSONObject> postForJson(
                final OkHttpClient okHttpClient,
                final String url,
                final HashMap<String, String> headers,
                final HashMap<String, String> data
        ) {
            return post(okHttpClient, url, headers, data)
                    .fold(
                            left -> Try.<String>failure(new Throwable(left)),
                            Try::success
                    )
                    .map(JSONObject::new)
                    .fold(
                            throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-95FRPX2LAY",
                                    "Failed parsing JSON returned from OIDC POST request: " +
                                            throwable.getMessage() +
                                            ", requested url: " + url
                            )),
                            Either::right
                    );
        }

        /**
         * Sends data as an application/x-www-form-urlencoded body and returns the raw body text on
         * a 200. Callers parse it: postForJson as JSON, fetchAccessTokenFromGitHub with a regex.
         * The order of form fields follows the vavr HashMap's iteration order.
         */
        static Either<String, String> post(
                final OkHttpClient okHttpClient,
                final String url,
                final HashMap<String, String> headers,
                final HashMap<String, String> data
        ) {
            final var formBodyBuilder = new FormBody.Builder();
            // add percent-encodes names and values, so callers pass form values as they are.
            data.forEach(entry -> formBodyBuilder.add(
                    entry._1, entry._2
            ));
            final FormBody formBody = formBodyBuilder.build();

            // executePostRequest only returns a deferred call, so the request is sent inside
            // Try.of and an IOException becomes a failure; ResponseBody::string reads the whole
            // body and closes it.
            return Try.of(executePostRequest(okHttpClient, url, headers, formBody))
                    .filterTry(response -> response.code() == 200, Http::http200Error)
                    .mapTry(Response::body)
                    .mapTry(ResponseBody::string)
                    .fold(errorMessagePost, Either::right);
        }

        /**
         * Builds the failure for any status other than 200 and adds a client_secret hint only for
         * 401. code() and message() come from the status line, so they stay readable after close.
         */
        static Throwable http200Error(Response invalidResponse) {
            // The failed Try drops the response, so it is closed here.
            invalidResponse.close();
            // $() with no argument matches any value, so every other status, for example 500 with
            // message "Internal Server Error", gives "Expected HTTP 200 OK. Actual response was
            // HTTP 500 Internal Server Error.".
            return Match(invalidResponse.code()).of(
                    Case($(HttpURLConnection.HTTP_UNAUTHORIZED), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP 401 UNAUTHORIZED  " +
                            "Please check that your client_secret is correct.")),
                    Case($(), () -> new Throwable("Expected HTTP 200 OK. Actual response was HTTP " + invalidResponse.code() + " " + invalidResponse.message() + "."))
            );
        }

        /**
         * Wraps the request in a CheckedFunction0, so nothing is sent until the caller invokes it;
         * Request.Builder.headers replaces the builder's whole header set with the given map.
         */
        private static CheckedFunction0<Response> executePostRequest(
                final OkHttpClient okHttpClient,
                final String url,
                final HashMap<String, String> headers,
                final FormBody formBody
        ) {
            return () -> okHttpClient.newCall(
                            new Request.Builder()
                                    .url(url)
                                    .post(formBody)
                                    .headers(Headers.of(headers.toJavaMap()))
                                    .build()
                    ).execute();
        }
    }

    /**
     * Inside Actions the simple name Util resolves to this nested class, which is why the
     * top-level com.obtetro.oidc.Util is written fully qualified in this file.
     */
    static class Util {
        /**
         * Returns the same OidcData when every listed key is present, which includes an empty
         * list. Otherwise the Left lists only the missing keys, space-separated, in the order
         * requested. Example: requirements [client_id, state, nonce] with client_id and nonce
         * absent gives "Missing the following data: client_id nonce".
         */
        static Either<String, OidcData> require(final OidcData oidcData, List<String> requirements) {
            if(requirements.forAll(oidcData::containsKey)) {
                return Either.right(oidcData);
            }
            else {
                return Either.left(com.obtetro.oidc.Util.createErrorMessage(
                        "OIDC-Z64WA8U6RK",
                        requirements.filter(x -> !oidcData.containsKey(x)).intersperse(" ")
                                .foldLeft("Missing the following data: ", String::concat)
                ));
            }
        }

        /**
         * 48 random bytes encode to exactly 64 Base64 characters with no "=" padding, since 48 is
         * a multiple of 3; the URL-safe alphabet uses "-" and "_", so the value needs no escaping
         * in a query string.
         */
        static String cryptoString(final SecureRandom secureRandom) {
            byte[] randomBytes = new byte[48];
            secureRandom.nextBytes(randomBytes);
            return Base64.getUrlEncoder().encodeToString(randomBytes);
        }

        static Boolean isUsingHttps(Option<String> maybeUrl) {
            return maybeUrl.map(url -> url.startsWith("https://")).getOrElse(false);
        }

        /**
         * URLEncoder does form encoding, so a space becomes "+" and "/" becomes "%2F"; if encoding
         * throws, the value becomes an empty string, which buildUrl then emits as "key=".
         */
        static String urlEncode(String arg) {
            return Try.of(() -> URLEncoder.encode(arg, StandardCharsets.UTF_8.name())).getOrElse("");
        }

        /**
         * Same encoding as urlEncode, but if encoding throws it falls back to the unchanged input
         * instead of an empty string, so Basic credentials are not silently emptied.
         */
        static String softUrlEncode(String arg) {
            return Try.of(() -> URLEncoder.encode(arg, StandardCharsets.UTF_8.name())).getOrElse(arg);
        }

        static String buildUrl(String url, HashMap<String, String> parameters) {
            return List.of(
                    url,

                            parameters.filterValues(param -> param.trim().length() > 0).toList()
                                    .map(keyValuePair -> keyValuePair._1 + "=" + urlEncode(keyValuePair._2))
                                    .intersperse("&")
                                    .foldLeft("", String::concat)
                    ).filter(s -> s.trim().length() > 0)
                    .intersperse("?")
                    .foldLeft("", String::concat);
        }
    }

    static class Discovery {
        /**
         * For the GitHub workaround nothing is fetched, because the GitHub steps use fixed
         * endpoints. Otherwise it requires discovery_url, GETs it as JSON with no extra headers
         * and stores the whole document under "discovery"; a missing key or a failed request ends
         * in a Left.
         */
        static Either<String, OidcData> run(final OidcData oidcData, final OkHttpClient httpClient) {
            return Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                            Case($(GITHUB), s -> Either.right(oidcData)),
                            Case($(),
                                    s -> oidcData.require("discovery_url")
                                            .flatMap(data -> data.get("discovery_url", String.class)
                                                    .toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-ANOESIZ585", "Failed to retrieve Discovery URL."))
                                                    .flatMap(discoveryUrl -> Http.getJson(httpClient, discoveryUrl, HashMap.empty(), JSONObject.class))
                                                    .map(json -> oidcData.update(HashMap.of("discovery", json)))
                                            )
                            )
                    );
        }
    }

    static class Authentication {
        /**
         * Chooses the GitHub branch only when the workaround value equals the GitHub literal; a
         * missing workaround becomes "" and takes the generic branch.
         */
        static Either<String, OidcData> run(OidcData oidcData, List<String> scopes) {
            return Match(oidcData.get("workaround").getOrElse(""))
                    .of(
                            Case($(isEqual(GITHUB)), s -> github(oidcData, scopes)),
                            Case($(), s -> generic(oidcData, scopes))
                    );
        }

        /**
         * All five keys must be present before the URL is built; the URL is stored under
         * authorization_url.
         */
        private static Either<String, OidcData> generic(OidcData oidcData, List<String> scopes) {
            return oidcData.require(List.of(
                            "authorization_endpoint",
                            "client_id",
                            "redirect_uri",
                            "state",
                            "nonce"
                    ))
                    .map(data -> data.update("authorization_url", Util.buildUrl(
                            data.get("authorization_endpoint").getOrElse(""),
                            getParameterMap(scopes, data)
                    )));
        }

        /**
         * Requires only client_id and redirect_uri itself, then fills in the fixed GitHub
         * authorization endpoint and hands over to generic, so state and nonce are still required.
         */
        private static Either<String, OidcData> github(OidcData oidcData, List<String> scopes) {
            final String authorizationEndpoint = "https://github.com/login/oauth/authorize";
            return oidcData.require(List.of("client_id", "redirect_uri"))
                    .map(data -> data.update("authorization_endpoint", authorizationEndpoint))
                    .flatMap(data -> generic(data, scopes));
        }

        /**
         * Starts from whichever of the five standard keys are present and adds scope and
         * response_type=code. Only when Workaround.option yields a value does it add the
         * domain-hint and MFA parameters. Placeholder ("", "") pairs and any blank key or value
         * are removed at the end, so absent options leave nothing in the URL. On a key collision
         * vavr's merge keeps the entry already present, so a workaround parameter cannot replace
         * client_id or scope.
         */
        private static HashMap<String, String> getParameterMap(final List<String> scopes,
                                                               final OidcData oidcData) {

            // Set only when require_amr is present and the workaround supplies an MFA parameter;
            // otherwise the ("", "") pair is filtered out later.
            Tuple2<String, String> mfaParam = Option.of(oidcData)
                    .filter(data -> data.containsKey("require_amr"))
                    .flatMap(Workaround::option)
                    .flatMap(Workaround::getMfaParameterTuple)
                    .getOrElse(Tuple.of("", ""));

            // The parameter name comes from the workaround and the value from domain_hint; with no
            // workaround name the key is "" and filterKeys drops the pair.
            Tuple2<String, String> domainHintParam = Option.of(oidcData)
                    .filter(data -> data.containsKey("domain_hint"))
                    .map(data -> Tuple.of(
                            Workaround.option(data)
                                    .flatMap(Workaround::getDomainHintParameterName)
                                    .getOrElse(""),
                            data.get("domain_hint").getOrElse("")
                    ))
                    .getOrElse(Tuple.of("", ""));

            // The standard keys are looked up as Options first, so absent ones can be removed
            // before unwrapping.
            return HashMap.ofEntries(List.of(
                            "client_id",
                            "redirect_uri",
                            "state",
                            "nonce",
                            "login_hint"
                    ).map(s -> Tuple.of(s, oidcData.get(s))))
                    .filterValues(Option::isDefined)
                    .mapValues(maybeParam -> maybeParam.getOrElse(""))
                    .merge(HashMap.of(
                            "scope", compileScope(scopes),
                            "response_type", "code"
                    ))
                    .merge(
                            Workaround.option(oidcData)
                                    .map(wa -> HashMap.ofEntries(domainHintParam, mfaParam))
                                    .getOrElse(HashMap.empty())
                    )
                    .filterKeys(StringUtils::isNotBlank)
                    .filterValues(StringUtils::isNotBlank);
        }

        /**
         * Treats a null list as empty, trims each entry, drops nulls and blanks, removes
         * duplicates keeping first positions and joins with single spaces. Example: [" openid",
         * "email", "openid", ""] gives "openid email"; an empty result makes getParameterMap drop
         * the scope parameter.
         */
        static String compileScope(List<String> scope) {
            return Option.of(scope)
                    .getOrElse(List.empty())
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .distinct()
                    .intersperse(" ")
                    .foldLeft("", String::concat);
        }
    }

    static class Resume {
        /**
         * Passes a Left through unchanged. For a Right it compares the userinfo "sub" with the
         * subject of the Claims stored under "claims", so it must run after
         * parseAndValidateIdToken has stored them, as generic does.
         */
        static final Function2<Either<String, JSONObject>, OidcData, Either<String, JSONObject>> validateUserInfo =
                Function2.of(
                        (eitherUserinfo, data) -> eitherUserinfo.filterOrElse(
                                json -> json.getString("sub").equals(data.get("claims", Claims.class).get().getSubject()),
                                invalidJson -> com.obtetro.oidc.Util.createErrorMessage(
                                        "OIDC-HQP1VZ666O",
                                        "Invalid \"sub\"-claim: Value differs between ID Token and Userinfo."
                                )
                        )
                );

        /**
         * A null state or code is replaced with "", so the branches always receive non-null
         * strings.
         */
        static Either<String, OidcData> run(final OidcData oidcData,
                                            final String maybeState,
                                            final String maybeCode,
                                            final OkHttpClient httpClient) {

            final String state = Option.of(maybeState).getOrElse("");
            final String code = Option.of(maybeCode).getOrElse("");

            return Match(oidcData.get("workaround").getOrElse("")).of(
                    Case($(isEqual(GITHUB)), s -> githubResume(oidcData, code, httpClient)),
                    Case($(), s -> generic(oidcData, state, code, httpClient))
            );
        }

        /**
         * Runs the GitHub login in order: fixed token endpoint, code exchange for an access token,
         * GET of the user record into "userinfo", then GET of the e-mail list. The primary address
         * is then picked and copied into the user record, which becomes "profile". No ID token and
         * no state are checked on this path. An address without "@" fails the chain, which
         * includes the case where no primary address was found and "" was stored.
         */
        static Either<String, OidcData> githubResume(final OidcData oidcData,
                                                     final String code,
                                                     final OkHttpClient httpClient) {
            return oidcData.require(List.empty())
                    .map(data -> data.update("token_endpoint", "https://github.com/login/oauth/access_token"))
                    .flatMap(data -> fetchAccessTokenFromGitHub(code, data, httpClient))
                    .flatMap(data -> Http.getJson(
                            httpClient,
                            "https://api.github.com/user",
                            HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                            JSONObject.class
                        ).map(json -> data.update("userinfo", json))
                    )
                    .flatMap(data -> Http.getJson(
                            httpClient,
                            "https://api.github.com/user/emails",
                            HashMap.of("Authorization", String.format("token %s", data.get("access_token").getOrElse(""))),
                            JSONArray.class
                        ).map(jsonArray -> data.update(
                                "email",
                                extractGitHubEmailFromJsonArray(jsonArray)
                                    .getOrElse("")
                            )
                        )
                    )
                    .filterOrElse(
                            data -> data.get("email").getOrElse("").contains("@"),
                            invalidData -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-3EVSVDCK31",
                                    String.format("Unable to retrieve valid e-mail from GitHub. Found: %s",
                                            invalidData.get("email").getOrNull()
                                    )
                            )
                    )
                    .flatMap(data -> Try.of(() -> data.get("userinfo", JSONObject.class).get())
                            .mapTry(userInfoJson -> userInfoJson.put("email", data.get("email").get()))
                            .toEither(com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-EPGC7W35CM",
                                    "Unable to consolidate Github Claims into user profile."
                            ))
                            .map(profileJson -> data.update("profile", profileJson))
                    );
        }

        /**
         * Accepts the amr claim either as a collection or as one space-separated string. It
         * succeeds only when every space-separated value in require_amr occurs in it. Example:
         * require_amr "mfa pwd" with amr ["pwd", "mfa", "otp"] passes, while amr ["pwd"] fails.
         * Without require_amr the requirement list is empty after the blank filter, so every token
         * passes.
         */
        static boolean validateAmr(final OidcData data,
                                   final Claims claims) {
            final Object amr = claims.get("amr");

            final Seq<CharSeq> amrFromClaims = amr instanceof Collection
                    ? List.ofAll((Collection<?>) amr).map(String::valueOf).map(CharSeq::of)
                    : CharSeq.of(amr instanceof String ? (String) amr : "").trim().split(" ");

            // Blank pieces from repeated or edge spaces are dropped so they never become
            // requirements.
            final Seq<CharSeq> amrAssertions = data.get("require_amr").map(CharSeq::of).getOrElse(CharSeq.empty())
                    .trim().split(" ")
                    .filter(StringUtils::isNotBlank);

            return amrFromClaims.containsAll(amrAssertions);
        }

        /**
         * Returns the "email" of the first entry whose "primary" flag is true; a null array is
         * treated as empty and gives None.
         */
        private static Option<String> extractGitHubEmailFromJsonArray(JSONArray jsonArray) {
            jsonArray = Option.of(jsonArray).getOrElse(new JSONArray());

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject emailObject = jsonArray.optJSONObject(i);
                if (emailObject.optBoolean("primary")) return Option.of(emailObject.optString("email"));
            }
            return Option.none();
        }

        /**
         * Each check needs the one before it. Required keys come first, then the state, checked
         * before any network call so a mismatched callback never reaches the token endpoint. Then
         * come the code exchange, the Bearer token type and ID token validation, which stores
         * "claims". Optional userinfo follows, and last the profile merge, which reads "claims"
         * and "userinfo".
         */
        static Either<String, OidcData> generic(final OidcData oidcData,
                                                final String state,
                                                final String code,
                                                final OkHttpClient httpClient) {
            // The state check below compares two Options, so a stored state "abc" matches only
            // Some("abc"), and the error shows both values.
            final var maybeState = Option.of(state);
            final var maybeCode = Option.of(code);

            return oidcData.require(List.of(
                            "client_id",
                            "client_secret",
                            "token_endpoint",
                            "issuer",
                            "redirect_uri",
                            "state",
                            "nonce"
                    ))
                    .filterOrElse(data -> data.get("state").equals(maybeState), invalidData -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-IQ1QPNB9NK",
                                    String.format("OIDC state mismatch. Expected %s, but got %s.", invalidData.get("state").get(), maybeState)
                            )
                    )
                    .flatMap(data -> fetchIdTokenFromIdp(maybeCode, data, httpClient))
                    .filterOrElse(
                            Resume::assertBearerToken,
                            invalidData -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-RV67SUJAG2",
                                    "OIDC token type required to be 'Bearer' unless otherwise negotiated."))
                    .flatMap(data -> parseAndValidateIdToken(data, httpClient))
                    .flatMap(data -> getUserInfoJson(data, httpClient))
                    .flatMap(data -> consolidateProfileData(
                            data.get("claims", Claims.class).get(),
                            data.get("userinfo", JSONObject.class).getOrElse(new JSONObject()))
                            .map(profileDataJson -> data.update("profile", profileDataJson))
                    );
        }

        static Either<String, OidcData> parseAndValidateIdToken(final OidcData data, final OkHttpClient httpClient) {
            // A missing issuer_allowlist gives an empty array, so only the exact configured issuer
            // is accepted.
            Predicate<String> isAllowListedIssuer = isIn(data.get("issuer_allowlist", String[].class).getOrElse(new String[] {}));

            JwtParser jwtParser = com.obtetro.oidc.Util.createJwtParser(data, httpClient);

            return data.get("token_response", JSONObject.class)
                    .toEither(com.obtetro.oidc.Util.createErrorMessage("OIDC-TEL61YMCM0", "token_response missing."))
                    .map(tokenResponse -> Try.of(() -> tokenResponse.getString("id_token")))
                    .flatMap(
                            maybeToken -> maybeToken.fold(
                                    throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage("OIDC-ZJLKDA3Y6O", throwable.getMessage())),
                                    Either::right
                            )
                    )
                    .flatMap(idTokenString -> com.obtetro.oidc.Util.parseIdToken(idTokenString, jwtParser, data))
                    .filterOrElse(
                            claims ->
                                    Option.of(claims.getIssuer())
                                            .filter(anyOf(
                                                    is(data.get("issuer").getOrElse("")),
                                                    isAllowListedIssuer)
                                            ).orElse(
                                                    Try.of(() -> claims.get("tid", String.class))
                                                            .toOption().filter(isAllowListedIssuer))
                                            .isDefined(),
                            invalidClaims -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-4MKEL6LIBS",
                                    "Issuer of ID Token not trusted."))
                    .filterOrElse(
                            claims -> Try.of(() -> new JSONArray(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                                    .recover(throwable -> new JSONArray().put(Option.of(claims.getAudience()).getOrElse(Collections.singleton(""))))
                                    .mapTry(jsonArray -> List.ofAll(jsonArray.toList())
                                            .map(Object::toString)
                                            .filter(s -> s.length() > 0)
                                            .contains(data.get("client_id").getOrElse(""))
                                    ).getOrElse(false),
                            invalidClaims -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-QE4SODB4P1",
                                    "Expected aud claim to be: " + data.get("client_id").getOrNull() +
                                            ", but was: " + invalidClaims.get("aud")))
                    .filterOrElse(
                            claims -> StringUtils.isNotEmpty(claims.getSubject()),
                            invalidClaims -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-STFHQ38H2J",
                                    "ID Token is REQUIRED to contain a subject identifier (sub parameter). Keys that exist in claims: "
                                            + invalidClaims.keySet())
                    )
                    .filterOrElse(
                            claims -> validateAmr(data, claims),
                            invalidClaims -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-QPUHZZ0D27",
                                    "User did not authenticate with an approved method (Required 'amr'-attribute missing from id-token.)")
                    )
                    .filterOrElse(
                            claims -> com.obtetro.oidc.Util.validateAuthTimeIfWebsudo(data, claims),
                            invalidClaims -> com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-W5ALORA2DE",
                                    "Authentication for websudo failed due to auth_time being outside of accepted 5 minute window.")
                    )
                    .map(claims -> data.update("claims", claims));
        }

        /**
         * An absent token_response or token_type gives false; the comparison ignores case, so
         * "bearer" and "BEARER" both pass.
         */
        private static Boolean assertBearerToken(final OidcData data) {
            return data.get("token_response", JSONObject.class).toOption()
                    .map(json -> json.optString("token_type", ""))
                    .map(maybeBearerString -> StringUtils.equalsIgnoreCase(maybeBearerString, "Bearer"))
                    .getOrElse(false);
        }

        /**
         * Picks the client authentication method by fixed priority, whatever order the provider
         * lists them in: client_secret_basic first, then client_secret_post, then none. Example:
         * ["client_secret_post", "client_secret_basic"] selects Basic. An absent or unmatched list
         * gives a Left and no request is sent.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdp(final Option<String> code,
                                                                    final OidcData data,
                                                                    final OkHttpClient httpClient) {
            List<String> authMethodsSupported =  data.get("token_endpoint_auth_methods_supported", JSONArray.class)
                    .map(JSONArray::toList)
                    .map(List::ofAll)
                    .map(list -> list.map(Object::toString))
                    .getOrElse(List.empty());

            return Match(authMethodsSupported)
                    .option(
                            Case($(supported -> supported.contains(OidcStringLiterals.CLIENT_SECRET_BASIC)),
                                    Function(Resume::fetchIdTokenFromIdpWithBasicAuth)),
                            Case($(supported -> supported.contains(OidcStringLiterals.CLIENT_SECRET_POST)),
                                    Function(Resume::fetchIdTokenFromIdpWithPostAuth)),
                            Case($(supported -> supported.contains(OidcStringLiterals.NONE)),
                                    Function(Resume::fetchIdTokenFromIdpWithNoAuth))
                    ).map(
                            func -> func.apply(code, data, httpClient)
                    )
                    .getOrElse(Either.left("token_endpoint_auth_methods_supported at IDP not compatible."));
        }

        /**
         * Sends client_id and client_secret in an HTTP Basic header after form-encoding each, and
         * only grant_type, code and redirect_uri in the body; an absent code is sent as "". The
         * token_endpoint get() relies on generic having required that key.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithBasicAuth(final Option<String> code,
                                                                                 final OidcData data,
                                                                                 final OkHttpClient httpClient) {
            return Http
                    .postForJson(
                            httpClient,
                            data.get("token_endpoint").get(),
                            HashMap.of("Content-Type", "application/x-www-form-urlencoded",
                                    "Authorization", okhttp3.Credentials.basic(
                                            Util.softUrlEncode(data.get("client_id").getOrElse("")),
                                            Util.softUrlEncode(data.get("client_secret").getOrElse(""))
                                    )),
                            HashMap.of("grant_type", "authorization_code",
                                    "code", code.getOrElse(""),
                                    "redirect_uri", data.get("redirect_uri").getOrElse(""))
                    ).map(tokenJson -> data.update("token_response", tokenJson)
                            .update("auth_method_used", "client_secret_basic"));
        }

        /**
         * Sends the client credentials as form fields in the body instead of a header; FormBody
         * encodes them, so they are passed raw here.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithPostAuth(final Option<String> code,
                                                                                final OidcData data,
                                                                                final OkHttpClient httpClient) {
            return Http.postForJson(httpClient,
                    data.get("token_endpoint").get(),
                    HashMap.of(
                            "Content-Type", "application/x-www-form-urlencoded"
                    ),
                    HashMap.of("grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "client_id", data.get("client_id").getOrElse(""),
                            "client_secret", data.get("client_secret").getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")))
                    .map(tokenJson -> data.update("token_response", tokenJson)
                            .update("auth_method_used", "client_secret_post"));
        }

        /**
         * Sends no client credentials at all, not even client_id; only the grant type, code and
         * redirect_uri go in the body.
         */
        private static Either<String, OidcData> fetchIdTokenFromIdpWithNoAuth(final Option<String> code,
                                                                              final OidcData data,
                                                                              final OkHttpClient httpClient) {
            return Http.postForJson(
                    httpClient,
                    data.get("token_endpoint").get(),
                    HashMap.of(
                            "Content-Type", "application/x-www-form-urlencoded"
                    ),
                    HashMap.of("grant_type", "authorization_code",
                            "code", code.getOrElse(""),
                            "redirect_uri", data.get("redirect_uri").getOrElse("")))
                    .map(tokenJson -> data.update("token_response", tokenJson)
                            .update("auth_method_used", "none"));
        }

        /**
         * Exchanges the code the same way as the Basic variant but reads the reply as form text
         * rather than JSON, taking the access_token value up to the next "&". Example: body
         * "access_token=abc123&scope=user" gives "abc123". A body without "access_token=" stores
         * "", which the later GitHub calls send as "token ".
         */
        private static Either<String, OidcData> fetchAccessTokenFromGitHub(final String code,
                                                                           final OidcData data,
                                                                           final OkHttpClient httpClient) {
            final Function1<String, String> extractToken =
                    Function1.of(s -> {
                        final Matcher matcher = Pattern.compile("access_token=([^&]+)").matcher(s);
                        if (!matcher.find()) {
                            return "";
                        }

                        return matcher.group(1).trim();
                    });

            return Http
                    .post(httpClient,
                            data.get("token_endpoint").get(),
                            HashMap.of(
                                    "Content-Type", "application/x-www-form-urlencoded",
                                    "Authorization", okhttp3.Credentials.basic(
                                            Util.softUrlEncode(data.get("client_id").getOrElse("")),
                                            Util.softUrlEncode(data.get("client_secret").getOrElse(""))
                                    )),
                            HashMap.of("grant_type", "authorization_code",
                                    "code", code,
                                    "redirect_uri", data.get("redirect_uri").getOrElse("")))
                    .map(extractToken)
                    .map(accessToken -> data.update("access_token", accessToken));
        }

        /**
         * Leaves data unchanged when skip_userinfo_request is true or when access_token or
         * userinfo_endpoint is absent; generic then merges the claims with an empty JSONObject.
         */
        static Either<String, OidcData> getUserInfoJson(final OidcData data, final OkHttpClient httpClient) {
            if (data.get("skip_userinfo_request", Boolean.class).exists(Boolean.TRUE::equals)
                    || data.get("access_token").isEmpty()
                    || data.get("userinfo_endpoint").isEmpty()) {
                return Either.right(data);
            }

            return getUserInfo(data, httpClient)
                    .map(userinfoJson -> data.update("userinfo", userinfoJson));
        }

        /**
         * Succeeds only when the request succeeded and the response carries both a Content-Type
         * header and a body.
         */
        private boolean isSuccessfulResponse(Try<Response> maybeResponse) {
            return maybeResponse
                    .filter(response -> response.header("Content-Type") != null, () -> new RuntimeException("Empty Content-Type"))
                    .filter(response -> response.body() != null, () -> new RuntimeException("Unspecified response body"))
                    .isSuccess();
        }

        /**
         * Sends the access token as a Bearer header and handles the reply by Content-Type:
         * application/jwt is verified against jwks_uri, application/json is parsed directly, and
         * any other type fails. The result then goes through validateUserInfo, so a userinfo "sub"
         * that differs from the ID token's subject becomes a Left.
         */
        private static Either<String, JSONObject> getUserInfo(final OidcData data, final OkHttpClient httpClient) {
            final String userInfoEndpoint = data.get("userinfo_endpoint").getOrElse("");

            final HashMap<String, String> headers = HashMap.of(
                    "Authorization",
                    com.obtetro.oidc.Util.bearerAuthToken(data.get("access_token").getOrElse(""))
            );

            Either<String, JSONObject> userInfo = Http.get(httpClient, userInfoEndpoint, headers)
                    .flatMapTry(response -> {
                        // A blank jwks_uri reaches extractJwtBody as "" and, for a supported
                        // algorithm, fails there with a message naming jwks_uri.
                        if(APPLICATION_JWT.matches(response.header("Content-Type"))) {
                            return Http.getJwtBody(response, httpClient, data.get("jwks_uri").getOrElse(""));
                        }
                        else if(APPLICATION_JSON.matches(response.header("Content-Type"))) {
                            return Http.getJsonBody(response, JSONObject.class);
                        }
                        throw new IllegalArgumentException("Unknown Content-Type header. Not matching application/json or application/jwt structure.");
                    })
                    .fold(
                            throwable -> Either.left(com.obtetro.oidc.Util.createErrorMessage(
                                    "OIDC-Z60JTZ1TP0",
                                    "Failed fetching userinfo: " +
                                            throwable.getMessage()
                                            + (data.get("userinfo_endpoint").map(url -> ", requested url: " + url).getOrElse(""))
                            )),
                            Either::right
                    );

            return validateUserInfo.apply(userInfo, data);
        }

        /**
         * Combines ID token claims and userinfo into one JSON object; vavr's merge keeps the
         * claims' value on a shared key. Example: claims {sub: "u1", email: "a@x"} and userinfo
         * {email: "b@x", name: "N"} give {sub: "u1", email: "a@x", name: "N"}.
         */
        private static Either<String, JSONObject> consolidateProfileData(final Claims claims,
                                                                         final JSONObject json) {
            return Try.of(
                    () -> new JSONObject(
                            HashMap.ofAll(claims)
                                    .merge(HashMap.ofAll(json.toMap()))
                                    .toJavaMap()
                    )
            ).toEither(com.obtetro.oidc.Util.createErrorMessage(
                    "OIDC-K9UTXCQQTQ",
                    "Unable to consolidate data from ID Token and UserInfo-endpoint."
            ));
        }
    }

    static class SingleLogout {
        /**
         * All four keys are required before the URI is built, and the result is stored under
         * logout_uri.
         */
        static Either<String, OidcData> run(final OidcData oidcData) {
            return oidcData.require(List.of("end_session_endpoint", "post_logout_redirect_uri", "client_id", "id_token_hint"))
                    .map(SingleLogout::buildLogoutURI)
                    .map(logoutUri -> oidcData.update("logout_uri", logoutUri));

        }

        private static String buildLogoutURI(OidcData data) {

            return List.of(
                    data.get("end_session_endpoint").getOrElse(""),

                            List.of("post_logout_redirect_uri", "client_id", "id_token_hint").filter(data::containsKey).map(
                                    parameter -> Try.of(() -> URLEncoder.encode(data.get(parameter).getOrElse(""), "UTF-8"))
                                            .filter(StringUtils::isNotBlank)
                                            .map(paramValue -> String.format("%s=%s", parameter, paramValue))
                                            .getOrElse("")
                            ).filter(StringUtils::isNotBlank)
                            .intersperse("&")
                            .foldLeft("?", String::concat)
                    )
                    .map(logoutUri -> logoutUri.equals("?") ? "" : logoutUri)
                    .foldLeft("", String::concat);
        }
    }
    
    /**
     * Resolves the verification key for a JWS header by downloading the JWK set from jwksUri on
     * every locate call; nothing is cached in this class. Only RSA and EC signing keys are
     * considered, and the algorithm lists below decide which JWS algorithms can be turned into
     * keys.
     */
    public static class KeyLocator extends LocatorAdapter<Key> {

        /**
         * The MGF1 name and the fixed salt length and trailer field are passed into every
         * PSSParameterSpec built for the PS algorithms; trailer field 1 is the standard PSS
         * trailer value.
         */
        public static final String DEFAULT_MASK_GENERATION_FUNCTION_MGF_1 = "MGF1";
        public static final int PSS_SALT_LEN = 32;
        public static final int PSS_TRAILER_FIELD = 1;
        public static final List<String> PURE_RSA_ALGS = List.of(
                "RS256",
                "RS384",
                "RS512"
        );
        public static final List<String> RSA_PSS_ALGS = List.of(
                "PS256",
                "PS384",
                "PS512"
        );
        public static final List<String> EC_DSA_ALGS = List.of(
                "ES256",
                "ES384",
                "ES512"
        );
        /**
         * Nine algorithms in all; extractJwtBody rejects a token whose header alg is outside this
         * list before any key lookup.
         */
        public static final List<String> SUPPORTED_ALGS =
                PURE_RSA_ALGS.appendAll(RSA_PSS_ALGS)
                        .appendAll(EC_DSA_ALGS);
        
        private final OkHttpClient httpClient;
        private final String jwksUri;

        /**
         * Package-private; extractJwtBody creates a new locator for each parse.
         */
        KeyLocator(final OkHttpClient httpClient, final String jwksUri) {
            this.httpClient = httpClient;
            this.jwksUri = jwksUri;
        }

        /**
         * Keeps keys with use "sig" and kty RSA or EC, so a key without "use" is skipped. The
         * boolean sort puts non-matching keys first and reverse flips the list. Example: keys [A,
         * B, C] with B matching become [A, C, B], then [B, C, A], and B is chosen; with no match,
         * [C, B, A] picks C, the last key. An empty candidate list gives NoSuchElementException,
         * reported as "Unable to parse JWT key: java.util.NoSuchElementException[...]".
         */
        @Override
        public Key locate(final JwsHeader header) {
            final Either<String, Key> maybeKey = Actions.Http.getJson(
                    httpClient,
                    jwksUri,
                    HashMap.empty(),
                    JSONObject.class
            ).flatMap(json -> List.ofAll(json.getJSONArray("keys"))
                    .map(JSONObject.class::cast)
                    .filter(k -> k.optString("use").equals("sig"))
                    .filter(k -> k.optString("kty").equals("RSA") || k.optString("kty").equals("EC"))
                    // a key whose kid matches the header is picked first
                    .sortBy(k -> k.optString("kid").equals(header.getKeyId())).reverse()
                    .peekOption()
                    .toTry()
                    .mapTry(keyObject -> parseKey(keyObject, header))
                    .fold(
                            throwable -> Either.left("Unable to parse JWT key: "
                                    + throwable.getClass().getName()
                                    + "[" + throwable.getMessage() + "]"),
                            Either::right
                    )
            );

            // A Left becomes KeyResolutionException carrying the reason, because locate must
            // either return a Key or throw.
            if (maybeKey.isLeft())
                throw new KeyResolutionException("Could not resolve JWS signing key: " + maybeKey.getLeft());

            return maybeKey.getOrElseThrow(() -> new KeyResolutionException("Could not resolve JWS signing key."));
        }

        /**
         * The JWK's own alg wins over the header's alg, which is used only when the JWK has none.
         * kty is tested with contains, selecting the RSA or EC parser.
         */
        private Key parseKey(JSONObject key, JwsHeader header)
                throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
            final String alg = Option.of(key.optString("alg"))
                    .filter(StringUtils::isNotBlank)
                    .getOrElse(header.getAlgorithm());

            if(StringUtils.isBlank(alg)) {
                throw new JwtException("'alg' parameter not present in JWT");
            }

            if(key.optString("kty").contains("RSA")) {
                return parseRsaPublicKey(key, alg);
            }
            else if(key.optString("kty").contains("EC")) {
                return parseEcPublicKey(key, alg);
            }
            throw new JwtException("Unknown key type used to sign ID Token.");
        }

        /**
         * Builds a plain RSA key for RS256, RS384 and RS512, and also whenever the JWK has no alg,
         * so a header alg of PS256 with a JWK lacking alg still yields a plain RSA key. For the PS
         * algorithms it builds an RSASSA-PSS key bound to matching digest and MGF1 parameters; any
         * other alg throws NoSuchAlgorithmException.
         */
        private PublicKey parseRsaPublicKey(JSONObject key, String alg)
                throws NoSuchAlgorithmException, InvalidKeySpecException {
            if (PURE_RSA_ALGS.contains(alg) || StringUtils.isBlank(key.optString("alg"))) {
                // Modulus and exponent are unsigned big-endian base64url bytes; signum 1 keeps a
                // set top bit from making the number negative.
                BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
                BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);

                return keyFactory.generatePublic(publicKeySpec);
            }
            else if (RSA_PSS_ALGS.contains(alg)) {
                BigInteger e = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("e")));
                BigInteger n = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("n")));

                KeyFactory keyFactory = KeyFactory.getInstance("RSASSA-PSS");
                // The message digest and the MGF1 digest are the same, taken from the PS variant;
                // for example PS384 gives SHA-384 for both.
                PSSParameterSpec pssParameterSpec = new PSSParameterSpec(
                        parseMgf1ParameterSpec(alg).getDigestAlgorithm(),
                        DEFAULT_MASK_GENERATION_FUNCTION_MGF_1,
                        parseMgf1ParameterSpec(alg),
                        PSS_SALT_LEN,
                        PSS_TRAILER_FIELD
                );

                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e, pssParameterSpec);
                return keyFactory.generatePublic(publicKeySpec);
            }
            throw new NoSuchAlgorithmException("Unsupported JWA algorithm.");
        }

        /**
         * Takes the curve from alg, not from the JWK's crv field, and reads x and y as unsigned
         * base64url integers; any alg outside ES256, ES384 and ES512 throws.
         */
        private PublicKey parseEcPublicKey(JSONObject key, String alg)
                throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
            if(EC_DSA_ALGS.contains(alg)) {
                BigInteger x = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("x")));
                BigInteger y = new BigInteger(1, Base64.getUrlDecoder().decode(key.getString("y")));

                final KeyFactory keyFactory = KeyFactory.getInstance("EC");

                final AlgorithmParameters ecAlgorithmParameters;
                try {
                    ecAlgorithmParameters = AlgorithmParameters.getInstance("EC");
                }
                catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }

                // Initialising the EC parameters with the curve name yields the full domain
                // parameters, such as field, generator and order, that ECPublicKeySpec needs
                // beside the point.
                ecAlgorithmParameters.init(new ECGenParameterSpec(parseEcParameterSpecStdNameFromAlg(alg)));
                final ECParameterSpec parameterSpec = ecAlgorithmParameters.getParameterSpec(ECParameterSpec.class);

                final ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(
                        new ECPoint(x, y),
                        parameterSpec
                );

                return keyFactory.generatePublic(publicKeySpec);
            }
            throw new NoSuchAlgorithmException("Unsupported JWA algorithm.");
        }

        /**
         * ES512 maps to the 521-bit curve secp521r1, not to a 512-bit one.
         */
        private static String parseEcParameterSpecStdNameFromAlg(String alg) {
            switch (alg) {
                case "ES256":
                    return "secp256r1";
                case "ES384":
                    return "secp384r1";
                case "ES512":
                    return "secp521r1";
                default:
                    // Callers only pass algorithms already checked against EC_DSA_ALGS
                    throw new JwtException("Unable to obtain EcParameterSpectStdName. " +
                            "Unknown ED-DSA algorithm not matching ES256, ES385 or ES512.");
            }
        }

        /**
         * Maps each PS variant to the SHA-2 size named in it.
         */
        private static MGF1ParameterSpec parseMgf1ParameterSpec(String alg) {
            switch(alg) {
                case "PS256":
                    return MGF1ParameterSpec.SHA256;
                case "PS384":
                    return MGF1ParameterSpec.SHA384;
                case "PS512":
                    return MGF1ParameterSpec.SHA512;
                default:
                    // Callers only pass algorithms already checked against RSA_PSS_ALGS
                    throw new JwtException("Unable to obtain MGF parameter spec. " +
                            "Unknown SHA message digest with RSA/PSS algorithm");
            }
        }
    }

    /**
     * Checks the Content-Type before reading, so a body of another type is never consumed; a null
     * body fails through toTry, and JSON or any +json type is accepted.
     */
    private static Try<String> extractBodyJson(final Response response) {
        final String contentType = response.header("Content-Type");
        final ResponseBody body = response.body();

        return Option.of(body).toTry()
            .filterTry(responseBody -> APPLICATION_JSON.matches(contentType) || APPLICATION_JSON_EXTENDED.matches(contentType),
                () -> new IllegalArgumentException("Expected content-type to match application/json or extended json type ending with +json"))
            .mapTry(ResponseBody::string);
    }

    /**
     * Reads the body, then reads only the JWS header segment, unverified, to choose a path. An
     * unsupported alg fails with NotImplementedError and a blank jwksUri with
     * IllegalArgumentException. Otherwise jjwt verifies the signature with a key from KeyLocator
     * and returns the Claims. Example: a header segment decoding to {"alg":"RS256","kid":"k1"}
     * with jwksUri set leads to full verification, preferring the key whose kid is k1.
     */
    private static Try<Claims> extractJwtBody(final OkHttpClient okHttpClient,
                                              final String jwksUri,
                                              final Response response) {
        final String contentType = response.header("Content-Type");
        return Option.of(response.body()).toTry()
            .mapTry(ResponseBody::string)
            .filterTry(Objects::nonNull)
            .mapTry(bodyString -> {
                // The Content-Type is checked only after the body has been read; a value such as
                // "application/jwt; charset=UTF-8" passes the prefix check.
                if(!StringUtils.startsWith(contentType, "application/jwt")) {
                    throw new IllegalArgumentException("Expected content-type application/jwt");
                }

                // The JWS header is the part before the first dot.
                final String rawHeader = bodyString.split("\\.")[0];
                final JSONObject jwtHeader = new JSONObject(new String(
                        Base64.getUrlDecoder().decode(
                                rawHeader.getBytes(StandardCharsets.UTF_8)
                        )
                ));

                // A header without alg makes get throw, which fails the Try.
                final String alg = jwtHeader.get("alg").toString();
                if(KeyLocator.SUPPORTED_ALGS.contains(alg)) {
                    if(StringUtils.isNotBlank(jwksUri)) {
                        // The clock skew tolerates up to five minutes of drift between this
                        // host and the IdP for exp, nbf and iat.
                        return Jwts.parser()
                                .json(new GsonDeserializer())
                                .clockSkewSeconds(com.obtetro.oidc.Util.CLOCK_SKEW_SECONDS)
                                .keyLocator(new KeyLocator(okHttpClient, jwksUri))
                                .build()
                                .parseSignedClaims(bodyString)
                                .getPayload();
                    }
                    throw new IllegalArgumentException("Trying to verify signed jwt, but the jwks_uri was not present...");
                }
                // HS algorithms and "none" also end here, since they are not in SUPPORTED_ALGS.
                throw new NotImplementedError("Signed JWT verification using the " + alg
                        + " algorithm is not supported. Supported algorithms: " + KeyLocator.SUPPORTED_ALGS.foldLeft("", (a,b) -> a + ", " + b));
            });
    }
}
