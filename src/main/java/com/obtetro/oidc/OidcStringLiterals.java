/*
 * String constants for OIDC request, response and discovery parameter names, for the keys under
 * which OidcData stores configuration and results, and for a few fixed values such as auth method
 * names. Other classes import them statically, so changing a string changes every lookup and every
 * wire parameter that uses it.
 */
package com.obtetro.oidc;

/**
 * Holds only constants. Stored data and HTTP parameters are matched against the key strings, not
 * against the constant names.
 */
public class OidcStringLiterals {
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String DISCOVERY = "discovery";
    public static final String DISCOVERY_URL = "discovery_url";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String REDIRECT_URIS = "redirect_uris";
    public static final String LOGIN_HINT = "login_hint";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String CLAIMS = "claims";
    public static final String PROFILE = "profile";
    public static final String POST_LOGOUT_REDIRECT_URI = "post_logout_redirect_uri";
    public static final String ID_TOKEN_HINT = "id_token_hint";
    public static final String HOSTED_DOMAIN = "hd";
    public static final String DOMAIN_HINT = "domain_hint";
    public static final String AUTHORIZATION_URL = "authorization_url";
    public static final String TOKEN_RESPONSE = "token_response";
    public static final String TOKEN_TYPE = "token_type";
    public static final String ID_TOKEN = "id_token";
    public static final String RS_INTROSPECTION_ENDPOINT = "rs_introspection_endpoint";
    /**
     * The key string is rs_introspection_method, not the constant's name, so configuration must
     * use that spelling. ResourceServer.run requires this key before it validates anything.
     */
    public static final String RS_TOKEN_VALIDATION_METHOD = "rs_introspection_method";
    public static final String RS_INTROSPECTION_RESPONSE = "rs_introspection_response";
    public static final String RS_KSSO_API_ACCESS_SCOPE = "rs_ksso_api_access_scope";
    public static final String RS_CUSTOM_AUD_CLAIM_VALUE = "rs_custom_aud_claim_value";
    public static final String RS_ACCESS_TOKEN_JWT_SCOPE_CLAIM = "rs_access_token_jwt_scope_claim";
    /**
     * This allowlist key is also spelled with rs_introspection, although ResourceServer uses it
     * for JWT client id checks and reads it as a String array.
     */
    public static final String RS_JWT_VALIDATION_TRUSTED_CLIENT_ALLOWLIST = "rs_introspection_trusted_client_allowlist";
    public static final String RS_ACCESS_TOKEN_CLIENT_ID_CUSTOM_CLAIM = "rs_access_token_client_id_custom_claim";
    public static final String SKIP_USERINFO_REQUEST = "skip_userinfo_request";
    public static final String TOKEN = "token";
    public static final String TOKEN_TYPE_HINT = "token_type_hint";
    public static final String ISSUER = "issuer";
    public static final String AUTHORIZATION_ENDPOINT = "authorization_endpoint";
    public static final String TOKEN_ENDPOINT = "token_endpoint";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String JWKS_URI = "jwks_uri";
    public static final String RESPONSE_TYPES_SUPPORTED = "response_types_supported";
    public static final String SUBJECT_TYPES_SUPPORTED = "subject_types_supported";
    public static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = "token_endpoint_auth_methods_supported";
    /**
     * These four auth method names are package-private, so only classes in this package can use
     * them. CLIENT_SECRET_BASIC is what ResourceServer records as the method after introspection.
     */
    final static String CLIENT_SECRET_BASIC = "client_secret_basic";
    final static String CLIENT_SECRET_POST = "client_secret_post";
    /**
     * Also backs TokenType.NONE, whose name is this lowercase string.
     */
    final static String NONE = "none";
    final static String PRIVATE_KEY_JWT = "private_key_jwt";
    public static final String ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED = "id_token_signing_alg_values_supported";
    public static final String END_SESSION_ENDPOINT = "end_session_endpoint";
    public static final String REGISTRATION_ENDPOINT = "registration_endpoint";
    public static final String SCOPES_SUPPORTED = "scopes_supported";
    public static final String USERINFO_ENDPOINT = "userinfo_endpoint";
    public static final String GRANT_TYPE = "grant_type";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CODE = "code";
    /**
     * Capitalised, unlike the other values, to match the token type word used in Authorization
     * headers.
     */
    public final static String BEARER = "Bearer";
    public static final String USERINFO = "userinfo";
    public static final String PREFERRED_USERNAME = "preferred_username";
    public static final String WORKAROUND = "workaround";
    public static final String EMAIL = "email";
    public static final String LOGOUT_URI = "logout_uri";
    public static final String RESPONSE_TYPE = "response_type";
    public static final String SCOPE = "scope";
    public final static String ISSUER_ALLOWLIST = "issuer_allowlist";
    /**
     * tid here and hd above are the literal claim keys, not descriptive labels.
     */
    public static final String TENANT_ID = "tid";
    public static final String CONFIG = "configuration";
    public static final String CALLBACK_DATA = "callback_data";
    public static final String AUTH_METHOD_USED = "auth_method_used";
    public final static String REQUIRE_AMR = "require_amr";
    public final static String TRUSTED_TLS_FINGERPRINT = "trusted_tls_fingerprint";
    public final static String AUTH_TIME = "auth_time";

    /**
     * This one, GITHUB and GOOGLE come from the Workaround enum at class initialisation. They are
     * therefore not compile-time constants and cannot be used as switch case labels, and they
     * follow whatever that enum's toString returns.
     */
    public final static String AZURE_AD = Workaround.AZURE_AD.toString();

    public final static String GITHUB = Workaround.GITHUB.toString();
    public final static String GOOGLE = Workaround.GOOGLE.toString();
    public final static String IS_WEBSUDO = "is_websudo";
    public final static String ALLOW_UNSIGNED_CLAIMS = "allow_unsigned_claims";
}
