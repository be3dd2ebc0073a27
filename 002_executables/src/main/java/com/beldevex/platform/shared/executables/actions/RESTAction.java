/*
 * Performs one HTTP call with a configurable verb, URI, headers, form parameters and body, and
 * turns the reply into a pass/fail result. The base HTTP action drives the exchange through the
 * overridden hooks. getAddress, getMethodType and getPostParameters supply the request, and
 * prepareMethod attaches the body and headers. setResponse then captures the body text, and
 * acceptResponse builds the header text, optionally rewrites the response file and decides the
 * result. acceptResponse reads responseAsString, so setResponse must run first for the same
 * exchange; executeLogic and getLogicResult expose the same action through the HttpRestLogic
 * interface.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.executables.actions.http.AbstractHttpClientAction;
import com.beldevex.platform.shared.logics.HttpRestLogic;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.FileUtils;

@ActionDescriptor(name = "REST Operation", description = "This action performs REST operation (for RESTful API calls).", category = {"Web"})
public class RESTAction extends AbstractHttpClientAction implements HttpRestLogic, HttpRestLogic.Output {

    private static final long serialVersionUID = 8759980087946884344L;

    // Required target; getAddress hands it unchanged to the base class, and every result message
    // and info log line quotes it.
    @ParameterDescriptor(order = 0, description = "REST URI to access.  URI must contain Scheme (http/https/..)", name = "URI", nullable = false, out = false)
    private String uri;
    // Defaults to GET, matching its declared default; POST, PUT and PATCH are the only verbs that
    // get a body attached in prepareMethod.
    @ParameterDescriptor(order = 1, description = "REST verb to perform.", out = false, defaultValueAsString = "GET")
    private HTTPMethodType restVerb = HTTPMethodType.GET;
    // Returned as-is by getPostParameters for the base class to send; here they are also printed
    // in the info log line of acceptResponse.
    @ParameterDescriptor(order = 2, description = "HTTP Parameters in case of POST/PATCH. Each line in array should be in form of key=value.", out = false)
    private String[] parameters;
    // Null is allowed and sends no extra headers; null or blank entries are skipped, and any other
    // entry must produce exactly two parts or the request is stopped.
    @ParameterDescriptor(order = 3, description = "HTTP headers. Each line in array should be in form of key:value.", out = false)
    private String[] httpHeaders;
    @ParameterDescriptor(order = 4, description = "HTTP Body in case of POST/PUT/PATCH.", out = false)
    private String body;
    @ParameterDescriptor(order = 5, description = "File path to save the response to.", nullable = true, out = false)
    private String responseFilePath;
    // When false, acceptResponse reports success for whatever status code the server returns.
    @ParameterDescriptor(order = 6, description = "This flag indicated whether actual response code should be matched against expected. If this flag is true and actual response code is not equal to expected, the step will fail.", nullable = true, out = false, defaultValueAsString = "false")
    private boolean checkResponseCode = false;

    @ParameterDescriptor(order = 8, description = "Set to true if you want HTTP headers to be included in response.", out = false, in = true, nullable = true)
    private boolean includeHTTPHeadersInResponse = false;

    // Holds the body text from setResponse, and after acceptResponse with header inclusion on, the
    // header text followed by that body.
    @ParameterDescriptor(description = "The response as string.", nullable = true, out = true, in = false)
    private String responseAsString = "";

    // Rebuilt from scratch on every acceptResponse call and left empty when the response carries
    // no headers.
    @ParameterDescriptor(description = "Response headers  as string.", nullable = true, out = true, in = false)
    private String responseHeadersAsString = "";

    // Runs before the request is sent. For POST, PUT and PATCH the method object is cast to
    // EntityEnclosingMethod, so the base class must create such a method for those verbs or the
    // cast throws ClassCastException.
    @Override
    protected void prepareMethod(HttpMethod method) throws Exception {
        //check if there is a body to attach
        if (restVerb == HTTPMethodType.POST || restVerb == HTTPMethodType.PUT || restVerb == HTTPMethodType.PATCH) {
            setBodyToMethod((EntityEnclosingMethod) method);
        }

        if (httpHeaders != null) {
            for (String httpHeader : httpHeaders) {
                if (httpHeader != null && !httpHeader.trim().isEmpty()) {
                    // each header is expected in the form key:value
                    String[] strings = split(httpHeader);
                    // The first malformed entry aborts preparation with IllegalArgumentException,
                    // and any headers added before it stay on the method.
                    if (strings.length != 2) {
                        throw new IllegalArgumentException("Incorrect HTTP header [" + httpHeader + "] ");
                    }
                    method.addRequestHeader(strings[0], strings[1]);
                }
            }
        }
    }

    // Called after the exchange. Each header contributes its toString followed by the platform
    // line separator, so two headers on Linux give two lines each ending in a newline. The result
    // is false only when the response file cannot be written or, with checkResponseCode on, when
    // the actual code differs from expectedCode.
    @Override
    protected Result acceptResponse(HttpMethod method, File responseFile) {
        StringBuilder responseHeaders = new StringBuilder();

        Header[] headers = method.getResponseHeaders();
        if (headers != null && headers.length > 0) {
            String lineSeparator = System.getProperty("line.separator");

            for (Header h : headers) {
                responseHeaders.append(h.toString()).append(lineSeparator);
            }
        }
        responseHeadersAsString = responseHeaders.toString();

        if (includeHTTPHeadersInResponse) {
            try {
                // Prepending makes the output read headers first, then body; with one header and
                // body ok it becomes the header line followed by ok.
                responseAsString = responseHeadersAsString + responseAsString;
                // The response file is rewritten only when headers are included and a path was set.
                // Otherwise its content is left as the base class produced it.
                if (responseFile != null) {
                    FileUtils.writeStringToFile(responseFile, responseAsString);
                }
            } catch (IOException e) {
                // A write failure ends the action with a false result before the response code is
                // logged or compared.
                _log.error("exception caught", e);
                return new BooleanResult(false, "Failed to write to response file");
            }
        }
        if (_log.isInfoEnabled()) {
            _log.info("Accessing URL [" + uri + "] with parameters " +
                    "[" + Arrays.toString(parameters) + "], " +
                    "HTTPMethodType=[" + restVerb + "] returned [" + getActualCode() + "]");
        }
        if (checkResponseCode) {
            // Example: expectedCode 200 with an actual 404 gives a false result naming both codes;
            // an actual 200 gives true.
            if (getActualCode() == expectedCode) {
                return new BooleanResult(true, "Accessing URL [" + uri + "] returned [" + expectedCode + "] as expected");
            } else {
                return new BooleanResult(false, "Accessing URL [" + uri + "] returned [" + getActualCode() + "] while expected [" + expectedCode + "]");
            }
        }
        return new BooleanResult(true, "Accessing URL [" + uri + "] returned [" + getActualCode() + "]");
    }

    // A null or empty body leaves the method without a request entity, so the request goes out
    // with no body even for POST.
    private void setBodyToMethod(EntityEnclosingMethod method) {
        //check if there is a body to attach
        if (body != null && !body.isEmpty()) {
            RequestEntity requestEntity = new StringRequestEntity(body);
            method.setRequestEntity(requestEntity);
        }
    }

    @Override
    public String getAddress() {
        return uri;
    }

    @Override
    protected HTTPMethodType getMethodType() {
        return restVerb;
    }

    @Override
    protected void setResponse(HttpMethod method) throws IOException {
        // Overwrites any value left by a previous run with this response's body text.
        responseAsString = method.getResponseBodyAsString();
    }

    @Override
    protected String[] getPostParameters() {
        return parameters;
    }

    @Override
    public String getResponseFilePath() {
        return responseFilePath;
    }

    public void setResponseFilePath(String responseFilePath) {
        this.responseFilePath = responseFilePath;
    }

    public String getResponseHeadersAsString() {
        return responseHeadersAsString;
    }

    // Any value set here is replaced the next time acceptResponse runs.
    @Override
    public void setResponseHeadersAsString(String responseHeadersAsString) {
        this.responseHeadersAsString = responseHeadersAsString;
    }

    // Runs the whole action through execute, stores its Result so getLogicResult can read it, and
    // returns this object as the Output view.
    public Output executeLogic() {
        Result r = execute();
        setResult(r);
        return this;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isCheckResponseCode() {
        return checkResponseCode;
    }

    public void setCheckResponseCode(boolean checkResponseCode) {
        this.checkResponseCode = checkResponseCode;
    }

    public int getExpectedCode() {
        return expectedCode;
    }

    public void setExpectedCode(int expectedCode) {
        this.expectedCode = expectedCode;
    }

    public HTTPMethodType getRestVerb() {
        return restVerb;
    }

    public void setRestVerb(HTTPMethodType HTTPMethodType) {
        this.restVerb = HTTPMethodType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    // Copies the pass flag, description and exception of the stored Result into an ActionResult,
    // so a Result must have been stored first, for example by executeLogic.
    public ActionResult getLogicResult() {
        return new ActionResult(getResult().isResult(), getResult().getDescription(), getResult().getException());
    }

    public String getResponseAsString() {
        return responseAsString;
    }

    public void setResponseAsString(String responseAsString) {
        this.responseAsString = responseAsString;
    }

    public String[] getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(String[] httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public boolean isIncludeHTTPHeadersInResponse() {
        return includeHTTPHeadersInResponse;
    }

    public void setIncludeHTTPHeadersInResponse(boolean IncludeHTTPHeadersInResponse) {
        this.includeHTTPHeadersInResponse = IncludeHTTPHeadersInResponse;
    }
}
