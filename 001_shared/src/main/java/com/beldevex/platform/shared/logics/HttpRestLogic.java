package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.enums.HTTPMethodType;

/**
 * This is the interface for REST http logics.
 * HttpLogic classes are to be used by Actions classes.
 */
public interface HttpRestLogic extends HttpLogic {
    void setResponseFilePath(String responseFilePath);

    void setUri(String uri);

    /**
     * Picks the HTTP verb the request is sent with.
     */
    void setRestVerb(HTTPMethodType restVerb);

    void setBody(String body);

    void setParameters(String[] parameters);

    void setHttpHeaders(String[] httpHeaders);

    /**
     * When set, the response headers are exposed through getResponseHeadersAsString.
     */
    void setIncludeHTTPHeadersInResponse(boolean includeHTTPHeadersInResponse);

    Output executeLogic();

    public interface Output extends HttpLogic.Output {
        String getResponseAsString();

        String getResponseHeadersAsString();
    }
}
