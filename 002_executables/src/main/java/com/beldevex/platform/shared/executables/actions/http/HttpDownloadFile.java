/*
 * Runs an HTTP GET against the configured URL, passes destinationFilePath to the base action as
 * its response file path, and judges the result by the response status. executeLogic runs the
 * inherited execute(), stores its Result and returns this object as the Output, so getLogicResult
 * must be called after it to read that stored result. If an expected code is set, the status must
 * match it exactly; if none is set, any 2xx status passes.
 */
package com.beldevex.platform.shared.executables.actions.http;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.logics.HttpDownloadLogic;

import java.io.File;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

@ActionDescriptor(
		name = "Download File (HTTP)",
		description = "Downloads a file from a specified url using HTTP/S.",
		category = "Files / Folders")
public class HttpDownloadFile extends AbstractHttpClientAction implements HttpDownloadLogic, HttpDownloadLogic.Output {

	private static final long serialVersionUID = 4670735066901246963L;

	@ParameterDescriptor(
			order = 0,
			description = "HTTP or HTTPS URL to access.",
			nullable=false,
			out = false)
	private String url;

	@ParameterDescriptor(
			order = 1,
			description = "The destination path for the downloaded file.",
			nullable=false,
			out = false)
	private String destinationFilePath;


	/**
	 * A GET sends no request body, so nothing is added to the method here.
	 */
	@Override
	protected void prepareMethod(HttpMethod httpMethod) throws Exception {
		// no parameters
	}

	/**
	 * There are three outcomes. A match with the set expected code passes, as does any 200–299
	 * status when no code is set. A mismatch with a set code fails and names both codes, and any
	 * other status fails and names the 2xx range. For example, an expected code of 404 with an
	 * actual 404 passes, while a 302 with no expected code fails.
	 */
	@Override
	protected Result acceptResponse(HttpMethod httpMethod, File responseFile) {

		// figure out the code status and return results 
		if ( (expectedCode != null && expectedCode.equals(getActualCode())) ||
				(expectedCode == null && 200 <= getActualCode() && getActualCode() < 300)) {
			return new BooleanResult(true,"Http Get request from url ["+url
					+"] returned ["+getActualCode()+"] as expected. "
					+ "Downloaded file saved at ["+responseFile.getAbsolutePath()+"].");
		} else if (expectedCode != null) {
			return new BooleanResult(false,"Http Get request from url ["+url+"] returned ["
					+getActualCode()+"] instead of " 
					+ "["+expectedCode+"].");
		} else {
			return new BooleanResult(false,"Http Get request from url ["+url+"] returned ["
					+getActualCode()+"] while expected value between " 
					+ "200-299.");
		} 			
	}

	@Override
	protected String getAddress() {
		return url;
	}

	@Override
	protected HTTPMethodType getMethodType() {
		return HTTPMethodType.GET;
	}

	@Override
	protected String getResponseFilePath() {
		return destinationFilePath;
	}

	@Override
	protected void setResponse(HttpMethod method) throws IOException {
		// do nothing	
	}

	/**
	 * Copies the flag, description and exception of the Result that executeLogic last stored into
	 * an ActionResult.
	 */
	public ActionResult getLogicResult() {
		return new ActionResult(getResult().isResult(),getResult().getDescription(),
				getResult().getException());
	}

	/**
	 * The int is boxed into the inherited expectedCode, so only that exact status passes and the
	 * 2xx default no longer applies.
	 */
	public void setExpectedCode(int expectedCode) {
		this.expectedCode = expectedCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected String[] getPostParameters() {
		return new String[0];
	}

	public Integer getExpectedCode() {
		return expectedCode;
	}

	public String getDestinationFilePath() {
		return destinationFilePath;
	}

	public void setDestinationFilePath(String destinationFilePath) {
		this.destinationFilePath = destinationFilePath;
	}

	public HttpDownloadLogic.Output executeLogic() {
		Result r = execute();
		setResult(r);
		return this;
	}

}
