/*
 * Action that requests a URL by GET or POST through AbstractHttpClientAction. It supplies the
 * address, the method type, the POST parameters and the response file path through overridden
 * hooks. setResponse keeps the body as the "HTML Response" output, and acceptResponse turns the
 * status code into a BooleanResult. executeLogic runs execute, stores the result and returns the
 * action itself as the logic output, which getLogicResult then converts into an ActionResult.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.executables.actions.http.AbstractHttpClientAction;
import com.beldevex.platform.shared.logics.HttpAccessUrlLogic;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpMethod;

@ActionDescriptor(name = "Access URL", description = "This step accesses a given URL with optional check of the HTTP response code.", category="Web.URL")
public class AccessURL extends AbstractHttpClientAction implements HttpAccessUrlLogic, HttpAccessUrlLogic.Output {
    private static final long serialVersionUID = 8489786637658258555L;
    @ParameterDescriptor(order = 0, description = "HTTP URL to access.", nullable = false, out = false)
    private String url;
    /**
     * Chooses the method in getMethodType: true gives POST, false gives GET.
     */
    @ParameterDescriptor(order = 1, description = "Whether to use POST or GET method, default false for GET.", out = false, defaultValueAsString = "false")
    private boolean isPost = false;
    /**
     * Returned by getPostParameters and printed in the info log line.
     */
    @ParameterDescriptor(order = 2, description = "URL parameters in case of POST HTTP method. Each line in array should be in form of key=value.", out = false)
    private String[] parameters;
    /**
     * When false, acceptResponse reports success for any status code.
     */
    @ParameterDescriptor(order = 3, description = "This flag indicated whether actual response code should be matched against expected. " +
            "If this flag is true and actual response code is not equal to expected, the step will fail.", nullable = true, out = false, defaultValueAsString = "false")
    private boolean checkResponseCode = false;
    @ParameterDescriptor(description = "File to path to save the response to.", nullable = true, out = false)
    private String responseFilePath;

    /**
     * Starts as an empty string, so the output is empty rather than null until setResponse stores
     * a body.
     */
    @ParameterDescriptor(name = "HTML Response", description = "The response as a string.", nullable = true, out = true, in=false)
    private String responseAsString = "";


    @Override
    protected void prepareMethod(HttpMethod httpMethod) throws Exception {
    }

    @Override
    protected Result acceptResponse(HttpMethod httpMethod, File responseFile) {
        if (_log.isInfoEnabled()) {
            _log.info("Accessing URL [" + url + "] with parameters [" + Arrays.toString(parameters) + "], isPost=[" + isPost + "] returned [" + getActualCode() + "]");
        }
        // With checking on, an expected 200 against an actual 404 gives false; an exact match
        // gives true with an "as expected" message.
        if (checkResponseCode) {
            if (getActualCode() == (expectedCode)) {
                return new BooleanResult(true, "Accessing URL [" + url + "] returned [" + expectedCode + "]" + " as expected");
            } else {
                return new BooleanResult(false, "Accessing URL [" + url + "] returned [" + getActualCode() + "]" + " while expected" + " [" + expectedCode + "]");
            }
        } else {
            return new BooleanResult(true, "Accessing URL [" + url + "] returned [" + getActualCode() + "]");
        }
    }

    @Override
    protected void setResponse(HttpMethod method) throws IOException {
        // Reads the entire response body into memory as one string.
        responseAsString = method.getResponseBodyAsString();
    }

    @Override
    public String[] getPostParameters() {
        return parameters;
    }

    @Override
    public String getAddress() {
        return url;
    }

    @Override
    protected HTTPMethodType getMethodType() {
        // Derived on each call from isPost; no separate method field is kept.
        return isPost ? HTTPMethodType.POST : HTTPMethodType.GET;
    }

    @Override
    public String getResponseFilePath() {
        return responseFilePath;
    }

    public void setResponseFilePath(String responseFilePath) {
        this.responseFilePath = responseFilePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    /**
     * Writes expectedCode, which is declared outside this class and is the value acceptResponse
     * compares against.
     */
    public void setExpectedCode(int expectedCode) {
        this.expectedCode = expectedCode;
    }

    public boolean isPost() {
        return isPost;
    }

    public void setPost(boolean post) {
        isPost = post;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }
    
    public String getResponseAsString() {
		return responseAsString;
	}
    
    public void setResponseAsString(String responseAsString) {
        this.responseAsString = responseAsString;
    }
	
	/************************************************************************/
	/************************** LOGIC METHODS *******************************/
	/************************************************************************/

	@Override
	public HttpAccessUrlLogic.Output executeLogic() {
		// Runs the action synchronously and stores its result, since getLogicResult reads the
		// stored result and not a new run.
		Result r = execute();
		setResult(r);
		return this;
	}

	@Override
	public ActionResult getLogicResult() {
        // Copies the outcome flag, description and exception from the result stored by
        // executeLogic, so it must be called after that method.
        return new ActionResult(getResult().isResult(), getResult().getDescription(), getResult().getException());
	}        
}
