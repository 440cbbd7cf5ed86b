/*
 * Names identity-provider quirks and maps each to its extra request parameters and claim names.
 * option turns a configured name, trimmed and in any case, into a constant; an unknown or blank
 * name gives none. The per-constant methods return none where a provider has no value. toString
 * lowercases the name, and option still reads it back.
 */
package com.obtetro.oidc;

import io.vavr.API;
import io.vavr.Tuple2;
import io.vavr.control.Option;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum Workaround {
    ADFS(""),
    AZURE_AD("appid"),
    GITHUB(""),
    GOOGLE("");

    /**
     * Only AZURE_AD sets a claim name, "appid".
     */
    private final String defaultRsJwtClientIdClaim;

    Workaround(String defaultRsJwtClientIdClaim) {
        this.defaultRsJwtClientIdClaim = defaultRsJwtClientIdClaim;
    }

    public String getDefaultRsJwtClientIdClaim() {
        return defaultRsJwtClientIdClaim;
    }

    /**
     * A missing or unknown workaround yields the same "" as constants without a claim.
     */
    public static String defaultRsJwtClientIdClaim(OidcData data) {
        return option(data)
            .map(Workaround::getDefaultRsJwtClientIdClaim)
            .getOrElse("");
    }

    /**
     * Example: " azure_ad " trims and uppercases to AZURE_AD. "okta" makes valueOf throw, and the
     * Try turns that into none.
     */
    public static Option<Workaround> option(String workaround) {
        return Option.of(workaround)
            .map(StringUtils::trim)
            .filter(StringUtils::isNotBlank)
            .map(String::toUpperCase)
            .toTry()
            .mapTry(name -> Workaround.valueOf(name))
            .toOption();
    }

    public static Option<Workaround> option(OidcData data) {
        return data.get("workaround")
            .flatMap(Workaround::option);
    }

    /**
     * GITHUB has no case here and gets none.
     */
    Option<String> getDomainHintParameterName() {
        return API.Match(this).option(
            API.Case(API.$(ADFS), "domain_hint"),
            API.Case(API.$(AZURE_AD), "domain_hint"),
            API.Case(API.$(GOOGLE), "hd"));
    }

    Option<Tuple2<String, String>> getMfaParameterTuple() {
        return API.Match(this).option(
            API.Case(API.$(ADFS), API.Tuple("amr_values", "mfa"))
        );
    }

    /**
     * The wildcard case makes every constant, not only the two named, return "mfa".
     */
    public String getMfaAmrValue() {
        return API.Match(this).of(
            API.Case(API.$(ADFS), "mfa"),
            API.Case(API.$(AZURE_AD), "mfa"),
            API.Case(API.$(), "mfa")
        );
    }

    @Override
    public String toString() {
        // Example: AZURE_AD prints as "azure_ad", using the default locale's lowercasing.
        return super.toString().toLowerCase(Locale.getDefault());
    }
}
