/*
 * Adds to the shared HTTP settings a target URL, a POST flag, request parameters, a response code
 * check and a response file path; executeLogic returns an Output that also gives the response body
 * as text.
 */
package com.beldevex.platform.shared.logics;

import com.beldevex.platform.shared.api.ActionResult;

public interface HttpAccessUrlLogic extends HttpLogic {
    void setUrl(String url);

    void setPost(boolean post);

    void setParameters(String[] parameters);

    void setResponseAsString(String responseAsString);

    void setCheckResponseCode(boolean checkResponseCode);

    void setExpectedCode(int expectedCode);

    void setResponseFilePath(String responseFilePath);

    Output executeLogic();

    public interface Output extends HttpLogic.Output{
        ActionResult getLogicResult();

        String getResponseAsString();
    }
}
