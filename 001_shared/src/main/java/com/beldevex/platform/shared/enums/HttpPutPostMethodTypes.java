/*
 * Limits upload methods to PUT and POST, each mapping back through getBaseMethod to the matching
 * general HTTPMethodType constant.
 */
package com.beldevex.platform.shared.enums;

public enum HttpPutPostMethodTypes {
    PUT(HTTPMethodType.PUT),
    POST(HTTPMethodType.POST);

    private HTTPMethodType methodName;

    private HttpPutPostMethodTypes(HTTPMethodType methodName) {
        this.methodName = methodName;
    }

    public HTTPMethodType getBaseMethod() {
        return this.methodName;
    }
}
