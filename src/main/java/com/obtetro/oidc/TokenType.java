/*
 * Maps token type wire names to enum constants.
 */
package com.obtetro.oidc;

import io.vavr.API;

public enum TokenType {
    ACCESS_TOKEN(OidcStringLiterals.ACCESS_TOKEN),
    ID_TOKEN(OidcStringLiterals.ID_TOKEN),
    NONE(OidcStringLiterals.NONE);

    private String name;

    TokenType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * access_token and id_token map directly. Anything else goes to valueOf on the constant names,
     * so NONE parses but the lowercase none throws IllegalArgumentException.
     */
    public static TokenType fromString(String value) throws IllegalArgumentException {
        return API.<String>Match(value)
            .of(
                API.Case(API.$(ACCESS_TOKEN.getName()), s -> ACCESS_TOKEN),
                API.Case(API.$(ID_TOKEN.getName()), s -> ID_TOKEN),
                API.Case(API.$(), s -> TokenType.valueOf(value))
            );
    }
}
