/*
 * Uploads a local file as the body of an HTTP PUT or POST request and judges the result by the
 * returned status. The method field picks PUT or POST and defaults to PUT. prepareMethod opens the
 * file and attaches it as an application/octet-stream entity, and clearResources later closes the
 * stream it opened. executeLogic runs the inherited execute() and stores the Result that
 * getLogicResult reads back. No response file path is given, and the outcome rests only on the
 * status code.
 */
package com.beldevex.platform.shared.executables.actions.http;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.enums.HttpPutPostMethodTypes;
import com.beldevex.platform.shared.logics.HttpUploadLogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

@ActionDescriptor(
		name = "Upload File (HTTP)",
		description = "Uploads a file to a specified url using HTTP/S.",
		category = "Files / Folders")
public class HttpUploadFile extends AbstractHttpClientAction implements HttpUploadLogic, HttpUploadLogic.Output  {


	@ParameterDescriptor(
			order = 0,
			description = "HTTP or HTTPS URL to access.",
			nullable=false,
			in = true,
			out = false)
	private String url;

	@ParameterDescriptor(
			order = 1,
			description = "The path of the file that will be uploaded.",
			in = true,
			nullable=false,
			out = false)
	private String filePathToUpload;

	@ParameterDescriptor(
			order = 2,
			description = "The method for the Http Request (Post or Put)",
			in = true,
			nullable=true,
			out = false,
			defaultValueAsString = "PUT")
	private HttpPutPostMethodTypes method = HttpPutPostMethodTypes.PUT;

	
	/**
	 * Marked transient so the open stream stays out of serialized state; prepareMethod sets it and
	 * clearResources closes it.
	 */
	private transient FileInputStream inputStream;

	
	@Override
	protected void prepareMethod(HttpMethod httpMethod) throws IOException {
		// Reset first so that clearResources sees null, rather than an earlier run's stream, when
		// the file cannot be opened this time.
		initMembers();
		
		File f = new File(filePathToUpload);
		try {
			// Opening the stream fails fast with FileNotFoundException for a missing path, which
			// is rethrown below as an IOException naming that path.
			inputStream = new FileInputStream(f);
			FileRequestEntity fileRequestEntity = new FileRequestEntity(f,"application/octet-stream");
			// The cast must match the method type: POST gets a PostMethod, and every other type,
			// including the default PUT, is treated as a PutMethod.
			switch (getMethodType()) {
			case POST:
				((PostMethod)httpMethod).setRequestEntity(fileRequestEntity);
				break;
			default:
				((PutMethod)httpMethod).setRequestEntity(fileRequestEntity);
			}
		} catch (FileNotFoundException e) {
			_log.error("File to upload ["+filePathToUpload+"] was not found ",e);
			throw new IOException("File to upload ["+filePathToUpload+"] was not found ");
		}
	}

	private void initMembers() {
		inputStream = null;
	}

	/**
	 * Uses the same three-way check as the download action, with PUT or POST in the message. For
	 * example, a 201 reply with no expected code passes, while a 201 reply with an expected code
	 * of 200 fails.
	 */
	@Override
	protected Result acceptResponse(HttpMethod httpMethod, File responseFile) {
		// figure out the code status and return results 
		if ((expectedCode != null && expectedCode.equals(getActualCode())) ||
				(expectedCode == null && 200 <= getActualCode() && getActualCode() < 300)) {
			return new BooleanResult(true,"Http "+method+" request from url ["+url
					+"] returned ["+getActualCode()+"] as expected. The file [" + filePathToUpload + "] was uploaded successfully.");
		} else if (expectedCode != null) {
			return new BooleanResult(false,"Http "+method+" request from url ["+url+"] returned ["
					+getActualCode()+"] instead of " 
					+ "["+expectedCode+"].");
		} else {
			return new BooleanResult(false,"Http "+method+" request from url ["+url+"] returned ["
					+getActualCode()+"] while expected value between " 
					+ "200-299.");
		}
	}
		
	@Override
	protected void clearResources(HttpMethod httpMethod) {
		// The base cleanup runs first, then the upload stream is closed; a failed close is only
		// logged, so cleanup does not throw.
		super.clearResources(httpMethod);
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				_log.warn("Cannot close input stream for the uploading file",e);
			}
		}
	}

	@Override
	protected String getAddress() {
		return url;
	}

	@Override
	protected HTTPMethodType getMethodType() {
		// Maps the PUT/POST choice to the general method type that prepareMethod switches on.
		return method.getBaseMethod();
	}

	@Override
	protected String getResponseFilePath() {
		return null;
	}

	@Override
	protected void setResponse(HttpMethod method) throws IOException {
		// do nothing
	}

	@Override
	protected String[] getPostParameters() {
		return new String[0];
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	public void setFileToUploadPath(String fileToUploadPath) {
		this.filePathToUpload = fileToUploadPath;
	}

	public void setMethod(HttpPutPostMethodTypes method) {
		this.method = method;
	}

	public HttpUploadLogic.Output executeLogic() {
		
		Result r = execute();
		setResult(r);
		return this;
	}

	/**
	 * Boxes the value into the inherited expectedCode, so after this only that exact status
	 * passes.
	 */
	public void setExpectedCode(int expectedCode) {
		this.expectedCode = expectedCode;
	}

	public ActionResult getLogicResult() {
		return new ActionResult(getResult().isResult(),
				getResult().getDescription(),
				getResult().getException());
	}
	
	public String getFilePathToUpload() {
		return filePathToUpload;
	}
}
