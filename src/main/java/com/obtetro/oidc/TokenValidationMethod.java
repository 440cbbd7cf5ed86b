/*
 * Lists the two modes ResourceServer.run dispatches on, each with an alias and a display name.
 */
package com.obtetro.oidc;

public enum TokenValidationMethod {
    INTROSPECTION("INTROSPECTION_ENDPOINT", "Introspection endpoint"),
    JWT("JWT", "JWT token validation");

    private String alias;
    private String displayName;

    private TokenValidationMethod(String alias, String displayName) {
        this.alias = alias;
        this.displayName = displayName;
    }

}
