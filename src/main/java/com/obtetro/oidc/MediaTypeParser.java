/*
 * Each constant compiles a case-insensitive pattern for a JSON or JWT media type; matches splits a
 * Content-Type header on semicolons, trims every part and reports whether any part fully matches
 * that pattern.
 */
package com.obtetro.oidc;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public enum MediaTypeParser {
    APPLICATION_JSON("(?i)^application\\/json$"),
    APPLICATION_JSON_EXTENDED("(?i)^application\\/[A-Za-z0-9._+-]+\\+json$"),
    /**
     * The optional prefix group lets this accept both plain "application/json" and suffixed forms
     * like "application/ld+json".
     */
    APPLICATION_ANY_JSON_SYNTAX("(?i)^application\\/([A-Za-z0-9._-]+\\+)?json$"),
    APPLICATION_JWT("(?i)^application\\/jwt$"),
    APPLICATION_JWT_EXTENDED("(?i)^application\\/[A-Za-z0-9._+-]+\\+jwt"),
    APPLICATION_ANY_JWT_SYNTAX("(?i)^application\\/([A-Za-z0-9._-]+\\+)?jwt");

    private final Predicate<String> isMatchingPattern;

    MediaTypeParser(final String contentTypeHeaderPattern) {
        this.isMatchingPattern = Pattern.compile(contentTypeHeaderPattern).asMatchPredicate();
    }

    public boolean matches(final String contentTypeHeader) {
        // A null header yields false; "application/json; charset=utf-8" splits into two trimmed
        // parts, the first of which matches APPLICATION_JSON.
        return Option.of(contentTypeHeader)
                .map(header -> List.of(header.split(";")))
                .map(headerParts -> headerParts.map(String::trim))
                .flatMap(headerParts -> headerParts.find(this.isMatchingPattern))
                .isDefined();
    }
}
