package com.obtetro.oidc;

import io.jsonwebtoken.Claims;
import io.vavr.API;
import io.vavr.Predicates;
import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.collection.HashMap;
import io.vavr.collection.List;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import obredor.shaded.com.fasterxml.jackson.databind.ObjectReader;
import obredor.shaded.com.fasterxml.jackson.databind.ObjectWriter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents OIDC data in a recoverable and sanitized manner.
 */
public class OidcData implements Serializable {

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -6966987274688868726L;

    /**
     * Shown by sanitizeData for keys that have no value, so absent keys stay distinct from
     * redacted ones.
     */
    private static final String NOT_DEFINED = "<NOT_DEFINED>";
    private static final String REDACTED = "<REDACTED>";

    /**
     * Nonsafe data object that is being 'wrapped'.
     */
    private final transient HashMap<String, Object> data;

    /**
     * Every instance built through this constructor gets a fresh state and nonce;
     * OidcLibrary.authFlow uses it to start a new flow.
     */
    protected OidcData(
            final HashMap<String, Object> data,
            final SecureRandom secureRandom
    ) {
        // Vavr merge keeps the receiver's value when a key collides, so this generated state and
        // nonce override any state or nonce in the supplied data.
        final HashMap<String, Object> entropy = HashMap.of(
                "state",
                Util.UUID(),
                "nonce",
                Actions.Util.cryptoString(secureRandom)
        );
        this.data = entropy.merge(Util.nullSafe(data));
    }

    /**
     * Wraps an existing map without adding entropy, so state and nonce carry over unchanged
     * through update().
     */
    private OidcData(
            final HashMap<String, Object> data) {
        this.data = Util.nullSafe(data);
    }

    /**
     * Keys whose values toString and sanitizeData replace with <REDACTED>. Only exact key names
     * are checked, and state is not in the list.
     */
    private boolean isSensitive(final String key) {
        return Predicates.isIn(
                "client_secret",
                "access_token",
                "refresh_token",
                "id_token",
                "nonce",
                "authorization_url",
                "authorization_code"
        )
                .test(key);
    }

    Either<String, OidcData> require(List<String> requirements) {
        return Actions.Util.require(this, requirements);
    }

    Either<String, OidcData> require(String requirement) {
        return Actions.Util.require(this, List.of(requirement));
    }

    /**
     * Returns a new instance and leaves this one unchanged. Because merge keeps existing values on
     * collision, only keys not yet present are added. For example, update("state", x) leaves the
     * current state in place.
     */
    public OidcData update(final HashMap<String, Object> otherConfig) {
        return new OidcData(data.merge(Util.nullSafe(otherConfig)));
    }

    public OidcData update(
            final String key,
            final Object value
    ) {
        return update(
                HashMap.of(
                        key,
                        value)
        );
    }

    /**
     * Builds a flat JSON object of the given keys resolved through get(), so a key can come from
     * any nested source. Missing keys map to <NOT_DEFINED> and sensitive ones to <REDACTED>. If
     * building fails, the result is {"empty":["<NOT_DEFINED>"]}, because JSONObject.append wraps
     * the value in an array.
     */
    private JSONObject sanitizeData(
            final List<String> keys
    ) {
        return Try.of(
                                () -> new JSONObject(
                                        keys.toMap(
                                                        k -> k,
                                                        k -> get(k, Object.class)
                                                                .getOrElse(NOT_DEFINED))
                                                .map((k, v) -> isSensitive(k)
                                                        ? API.Tuple(k, REDACTED)
                                                        : API.Tuple(k, v)
                                                )
                                                .toJavaMap()
                                )
                        )
                        .getOrElse(
                                new JSONObject()
                                        .append(
                                                "empty",
                                                NOT_DEFINED
                                        )
                        );
    }

    /**
     * Produces a JSON string with six sections: configuration, discovery, callback_data,
     * token_response, claims and userinfo. The last four list whatever keys those objects hold,
     * and an absent object gives an empty section. Any exception yields Left with code
     * OIDC-7PXMHRGIUI.
     */
    public Either<String, String> sanitizedStringRepresentation() {
        return Try.of(
                                () -> {
                                    final List<String> userRelevantKeys = List.of(
                                            /* Configuration */
                                            "client_id",
                                            "client_secret",
                                            "discovery_url",
                                            "workaround",
                                            "redirect_uri",
                                            "logout_uri",
                                            /* Computed values */
                                            "authorization_url",
                                            "auth_method_used");

                                    final List<String> discoveryKeys = List.ofAll(
                                            getDiscovery()
                                                    .map(JSONObject::keySet)
                                                    .getOrElse(HashSet::new)
                                    );

                                    final List<String> callbackDataKeys = List.of(
                                            "state",
                                            "authorization_code"
                                    );

                                    final List<String> tokenResponseKeys = List.ofAll(
                                            getTokenResponse()
                                                    .map(JSONObject::keySet)
                                                    .getOrElse(HashSet::new)
                                    );

                                    final List<String> claimsKeys = List.ofAll(
                                            getClaims()
                                                    .map(Map::keySet)
                                                    .getOrElse(HashSet::new)
                                    );

                                    final List<String> userinfoKeys = List.ofAll(
                                            getUserinfo()
                                                    .map(JSONObject::keySet)
                                                    .getOrElse(HashSet::new));

                                    // Each value is looked up through get(), which searches
                                    // top-level data first. A key present both at top level and
                                    // in, e.g., userinfo therefore shows the top-level value under
                                    // the userinfo section.
                                    return new JSONObject(
                                            HashMap.of("configuration", userRelevantKeys,
                                                            "discovery", discoveryKeys,
                                                            "callback_data", callbackDataKeys,
                                                            "token_response", tokenResponseKeys,
                                                            "claims", claimsKeys,
                                                            "userinfo", userinfoKeys)
                                                    .mapValues(this::sanitizeData).toJavaMap()
                                    ).toString();
                                }
                        )
                        .fold(
                                throwable -> Either.left(Util.createErrorMessage(
                                        "OIDC-7PXMHRGIUI",
                                        "Failed to parse String representation.")),
                                Either::right
                        );
    }

    /**
     * Helper method for fetching data of desired type from OIDC configuration.
     *
     * @param key key used when retrieving data from OIDC configuration.
     * @param type type of the object that is being fetched.
     * @param <T>  type of the object that is being fetched.
     * @return value represented by the key and type or Option.None.
     */
    public <T> Option<T> get(
            final String key,
            final Class<T> type) {
        // Lookup order is fixed: top-level data, then discovery, userinfo, claims and
        // token_response. The first source holding a non-null value wins. Discovery, userinfo and
        // token_response may be stored as a JSONObject or as JSON text, and text is parsed again
        // on every call. Conversion runs only after a source is chosen: first a public constructor
        // of type taking the value's runtime class, otherwise a plain cast. If neither works the
        // result is None and later sources are not tried. A top-level value of the wrong type
        // therefore hides a matching nested one.
        return data.get(key)
                .toTry()
                .orElse(
                        data.get("discovery")
                                .toTry()
                                .flatMapTry(
                                        discovery -> Try.of(() -> (JSONObject) discovery)
                                                .orElse(
                                                        Try.of(() -> (String) discovery)
                                                                .mapTry(value -> new JSONObject(value))
                                                )
                                                .mapTry(value -> value.get(key))
                                                .filter(Objects::nonNull))
                )
                .orElse(
                        data.get("userinfo")
                                .toTry()
                                .flatMapTry(
                                        userInfo -> Try.of(() -> (JSONObject) userInfo)
                                                .orElse(
                                                        Try.of(() -> (String) userInfo)
                                                                .mapTry(value -> new JSONObject(value)))
                                                .mapTry(value -> value.get(key))
                                                .filter(Objects::nonNull))
                )
                .orElse(
                        Try.of(() -> (Claims) data.get("claims").get())
                                .mapTry(claims -> claims.get(key))
                                .filter(Objects::nonNull))
                .orElse(
                        data.get("token_response")
                                .toTry()
                                .flatMapTry(
                                        tokenResponse -> Try.of(() -> (JSONObject) tokenResponse)
                                                .orElse(
                                                        Try.of(() -> (String) tokenResponse)
                                                                .mapTry(value -> new JSONObject(value))
                                                )
                                                .mapTry(value -> value.get(key))
                                                .filter(Objects::nonNull))
                )
                .flatMap(
                        s -> Try.of(() -> type.getConstructor(s.getClass()).newInstance(s))
                                .orElse(
                                        () -> Try.of(() -> type.cast(s))
                                )
                )
                .toOption();
    }

    /**
     * Helper method for fetching strings from OIDC configuration.
     *
     * @param key key used when retrieving data from OIDC configuration.
     * @return value represented by the key or Option.None.
     */
    public Option<String> get(
            final String key
    ) {
        // The value is trimmed, and a blank value counts as absent; for example, "  " gives None.
        return get(
                key,
                String.class
        ).map(StringUtils::trim)
                .filter(StringUtils::isNotBlank);
    }


    /**
     * Helper method for fetching JSONObject from OIDC configuration.
     *
     * @param key key used when retrieving data from OIDC configuration.
     * @return value represented by the key or Option.None.
     */
    public Option<JSONObject> getJsonObject(
            final String key
    ) {
        // Succeeds only when the value converts to String, i.e. it is stored as JSON text. A value
        // already held as a JSONObject gives None here, and so does text that is not valid JSON.
        return get(
                key,
                String.class
        ).map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .toTry()
                .mapTry(jsonString -> new JSONObject(jsonString))
                .toOption();
    }


    /**
     * Gets userinfo response.
     *
     * @return Option instance containing the userinfo JSONObject
     */
    Option<JSONObject> getUserinfo() {
        return get(
                "userinfo",
                JSONObject.class
        );
    }

    /**
     * Gets discovery response.
     *
     * @return Option instance containing the discovery JSONObject
     */
    public Option<JSONObject> getDiscovery() {
        return get(
                "discovery",
                JSONObject.class
        );
    }

    /**
     * Get token validation method.
     *
     * @return token validation method represented in a TokenValidationMethod instance
     */
    public TokenValidationMethod getTokenValidationMethod() {
        // Falls back to JWT when the key is absent or its value cannot be converted to
        // TokenValidationMethod.
        return get(
                "rs_introspection_method",
                TokenValidationMethod.class)
                .getOrElse(TokenValidationMethod.JWT);
    }

    /**
     * Get introspection response.
     */
    public Option<JSONObject> getIntrospectionResponse() {
        return get(
                "rs_introspection_response",
                JSONObject.class
        );
    }

    /**
     * Get issuer.
     *
     * @return Option instance containing the issuer string.
     */
    public Option<String> getIssuer() {
        // Unlike get(key), the result is not trimmed and may be blank.
        return get("issuer", String.class);
    }

    /**
     * Get token type hint.
     *
     * @return Either instance containing the TokenType instance.
     */
    public Either<String, TokenType> getTokenTypeHint() {
        // An absent or blank token_type_hint also yields Left, as does any exception from
        // TokenType.fromString.
        return get("token_type_hint")
                .toTry()
                .mapTry(TokenType::fromString)
                .fold(
                        t -> Either.left("Could not parse TokenType"),
                        Either::right
                );
    }

    /**
     * Gets scopes_supported from discovery or statically, depending on the workaround.
     *
     * @return list of supported scopes.
     */
    public List<String> getScopesSupported() {
        // The workaround value is trimmed before matching. The GitHub workaround returns a fixed
        // list and never reads discovery. Otherwise scopes_supported from discovery is returned as
        // strings, or an empty list if discovery or the array is missing.
        return API.Match(get("workaround").getOrElse(""))
                .of(
                        API.Case(
                                API.$(OidcStringLiterals.GITHUB),
                                () -> List.of("read:user", "user:email")
                        ),
                        API.Case(
                                API.$(),
                                () -> getDiscovery()
                                        .toTry()
                                        .mapTry(value -> value.getJSONArray("scopes_supported"))
                                        .mapTry(JSONArray::toList)
                                        .mapTry(List::ofAll)
                                        .mapTry(scopes -> scopes.map(Object::toString))
                                        .getOrElse(List.empty())
                        )
                );
    }

    /**
     * Get claims.
     *
     * @return Option containing claims.
     */
    public Option<Claims> getClaims() {
        return get("claims",
                Claims.class);
    }

    /**
     * Get token response.
     *
     * @return Option instance containing the JSONObject.
     */
    public Option<JSONObject> getTokenResponse() {
        return get("token_response", JSONObject.class);
    }

    /**
     * Get profile.
     *
     * @return Profile data.
     */
    public Option<JSONObject> getProfile() {
        return get("profile", JSONObject.class);
    }

    /**
     * Get Logout uri.
     *
     * @return The logout uri if present.
     */
    public Option<String> getLogoutUri() {
        return get("logout_uri");
    }

    /**
     * Get Authorization_url.
     *
     * @return The authorization_url if present.
     */
    public Option<String> getAuthorizationUrl() {
        return get("authorization_url");
    }

    /**
     * Checks for data under provided key in OIDC configuration.
     *
     * @param key key used when retrieving data from OIDC configuration.
     * @return boolean indicating if data was present for the key provided.
     */
    public boolean containsKey(
            final String key
    ) {
        // Checks the same sources as get(), but is also true when the value is blank or cannot be
        // converted. So containsKey(k) does not imply that get(k) is defined.
        return data.containsKey(key)
                || getDiscovery()
                .map(json -> json.has(key))
                .getOrElse(false)
                || getUserinfo()
                .map(json -> json.has(key))
                .getOrElse(false)
                || getClaims()
                .map(claims -> claims.containsKey(key))
                .getOrElse(false)
                || getTokenResponse()
                .map(json -> json.has(key))
                .getOrElse(false);
    }


    /**
     * Get all keys present in the discovery, userinfo, claims and token response data.
     *
     * @return A set of keys in the OidcData instance
     */
    public io.vavr.collection.HashSet<String> keys() {
        // Collects only the keys of the nested discovery, userinfo, claims and token_response
        // objects; top-level configuration keys are not included. Duplicates across sources
        // collapse in the set.
        return List.of(
                getDiscovery()
                        .map(JSONObject::keys),
                getUserinfo()
                        .map(JSONObject::keys),
                getClaims()
                        .map(Map::keySet)
                        .map(Set::iterator),
                getTokenResponse()
                        .map(JSONObject::keys)
        )
                .map(
                        maybeIterator -> maybeIterator.getOrElse(Collections.emptyIterator())
                )
                .map(stringIterator -> {
                    final Set<String> keySet = new HashSet<>();
                    stringIterator.forEachRemaining(keySet::add);
                    return io.vavr.collection.HashSet.ofAll(keySet);
                })
                .fold(
                        io.vavr.collection.HashSet.empty(),
                        io.vavr.collection.HashSet::addAll
                );
    }

    /**
     * Tries to parse a JSON string to a java object using provided ObjectReader.
     *
     * @param json         JSON string we want to parse.
     * @param clazz        JSON we want to try to parse it to.
     * @param objectReader JSON consumer.
     * @param <T>          JSON we want to try to parse it to.
     * @return Try instance containing the parsed JSON class instance if present.
     */
    <T> Try<? extends T> tryReadJavaObjectFromJson(
            final String json,
            final Class<T> clazz,
            final ObjectReader objectReader
    ) {
        // A null json gives a failed Try rather than an exception, and parse errors from
        // objectReader are captured in the Try.
        return Option.of(json)
                .toTry()
                .mapTry(
                        jsonString -> objectReader.readValue(
                                jsonString,
                                clazz
                        )
                );
    }

    /**
     * Tries to represent provided object as a JSON String.
     *
     * @param object       Object we want to parse to JSON String.
     * @param objectWriter Object writer we want to use to represent the object.
     * @return Try instance containing the string representation of provided object if present.
     */
    Try<String> tryBuildJsonString(
            final Object object,
            final ObjectWriter objectWriter
    ) {
        // A null object gives a failed Try, and writer exceptions are captured in it.
        return Option.of(object)
                .toTry()
                .mapTry(objectWriter::writeValueAsString);
    }

    /**
     * Method for representing current data in a valid JSON string format.
     * Useful for debugging scenarios.
     *
     * @param objectWriter Object writer we want to use to represent the object.
     * @return either a string representation of OidcData or error message
     */
    public Either<String, String> dataAsJsonString(
            final ObjectWriter objectWriter
    ) {
        // Writes the raw top-level map; unlike toString, sensitive keys are not redacted.
        return tryBuildJsonString(
                data.toJavaMap(),
                objectWriter
        )
                .fold(
                        throwable -> Either.left(Util.createErrorMessage(
                                "OIDC-CISI9BYQJB",
                                "Failed to parse json string"
                        )),
                        Either::right
                );
    }

    /**
     * Prevent this data object from leaking out sensitive information in traces or any other output.
     *
     * @return Serialized string representation of the Result object.
     */
    @Override
    public String toString() {
        // Sensitive keys, at the top level and inside token_response, claims or userinfo, are
        // replaced with <REDACTED> before printing.
        return "OidcProcedureData{" + "data=" + data
                .map((k, v) -> isSensitive(k) ? API.Tuple(k, (Object) REDACTED) : API.Tuple(k, redactNested(v)))
                .toJavaMap() + '}';
    }

    /**
     * A copy of a stored JSON object or claims map with its sensitive keys redacted; other values
     * are returned as they are.
     */
    @SuppressWarnings("unchecked")
    private Object redactNested(final Object value) {
        if (!(value instanceof Map) && !(value instanceof JSONObject)) {
            return value;
        }
        final Map<String, Object> copy = new java.util.LinkedHashMap<>(
                value instanceof JSONObject ? ((JSONObject) value).toMap() : (Map<String, Object>) value);
        copy.replaceAll((k, v) -> isSensitive(k) ? REDACTED : v);
        return value instanceof JSONObject ? new JSONObject(copy) : copy;
    }

    /**
     * JSONObject does not implement Serializable, so these three values are written as their JSON
     * text and parsed back in readObject. This key list must stay the same as the one in
     * readObject.
     */
    private Tuple2<String, Object> serializeJsonValues(final Tuple2<String, Object> kvPair) {
        if (
                Predicates.isIn(
                        "discovery",
                        "userinfo",
                        "token_response")
                        .test(kvPair._1())
        ) {
            return Tuple.of(
                    kvPair._1(),
                    kvPair._2().toString()
            );
        } else {
            return kvPair;
        }
    }

    /**
     * data is transient, so defaultWriteObject writes nothing for it; the converted map is written
     * separately right after.
     */
    private void writeObject(final java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        final HashMap<String, Object> dataToSerialize = data.map(
                (k, v) -> serializeJsonValues(Tuple.of(k, v))
        );

        out.writeObject(dataToSerialize);
    }

    private void readObject(final java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {

        // Reverses serializeJsonValues by turning the three JSON keys back into JSONObject. A
        // non-string value under one of them throws ClassCastException.
        final HashMap<String, Object> dataIn = ((HashMap<String, Object>) in.readObject()).map(
                (k, v) -> {
                    if (
                            Predicates.isIn(
                                    "discovery",
                                    "userinfo",
                                    "token_response")
                                    .test(k)
                    ) {
                        return Tuple.of(
                                k,
                                new JSONObject((String) v)
                        );
                    } else {
                        return Tuple.of(
                                k,
                                v
                        );
                    }
                }
        );

        try {
            // data is final and cannot be assigned outside a constructor, so it is set by
            // reflection.
            final java.lang.reflect.Field dataField = OidcData.class.getDeclaredField("data");
            dataField.setAccessible(true);
            dataField.set(
                    this,
                    dataIn
            );
            dataField.setAccessible(false);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(
                    "Could not deserialize OIDC data ",
                    e
            );
        }

        in.defaultReadObject();
    }

}
