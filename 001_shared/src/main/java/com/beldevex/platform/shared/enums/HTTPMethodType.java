/*
 * The HTTP request verbs a REST logic can be told to use.
 */
package com.beldevex.platform.shared.enums;

public enum HTTPMethodType {
    GET,
    PUT,
    POST,
    DELETE,
    PATCH;
}
