/*
 * Runs HTTP actions against NTLM-protected servers with the Apache HttpClient 4 DefaultHttpClient.
 * A dispatcher picks one of five flows by the action's runtime type. Each flow builds a fresh
 * client, resolves the target host, applies timeouts and NTLM credentials, builds the request,
 * executes it and judges the status code. The action object carries both input and shared state:
 * doMethod writes the actual status code into it, recordResponse and the acceptResponse methods
 * read it back, and every failure path overwrites it with -1. Host resolution must come before
 * setup() because the credentials are scoped to the resolved host and port, and each flow shuts
 * its client down in finally.
 */
package com.beldevex.platform.shared.executables.actions.http;

import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.AuthMethod;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.executables.actions.AccessURL;
import com.beldevex.platform.shared.executables.actions.RESTAction;
import com.beldevex.platform.shared.executables.actions.webservice.SOAPRequest;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; the logger is the only static member, and each flow creates its own
 * client and request, so concurrent calls share neither.
 */
public class NtlmHttpUtils {

	protected static transient Logger					_log	= LoggerFactory.getLogger(NtlmHttpUtils.class);

	/**
	 * Performs the action on http with NTLM authentication, based on the type of the handler sent.
	 * Action can be an access to URL, a REST call, a SOAP request, a file download or a file upload.
	 *
	 */
	public static Result doForNTLM(AbstractHttpClientAction abstractHttpClient) {
		// Dispatch is by instanceof in a fixed order, so an action matching several types takes
		// the first matching branch; anything that is none of the first four is cast to
		// HttpUploadFile.
		_log.debug("Accessing URL ["+abstractHttpClient.getAddress()+"] with parameters ["+Arrays.toString(abstractHttpClient.getPostParameters())+"], HTTPMethodType=["+abstractHttpClient.getMethodType()+"]");
		if (abstractHttpClient instanceof AccessURL) {
			return invokeAccessURL((AccessURL) abstractHttpClient);
		}

		if (abstractHttpClient instanceof RESTAction) {
			return executeREST((RESTAction) abstractHttpClient);
		}
		if(abstractHttpClient instanceof SOAPRequest){
			return executeSoap((SOAPRequest) abstractHttpClient);
		}
		if(abstractHttpClient instanceof HttpDownloadFile){
			return downloadHttp((HttpDownloadFile) abstractHttpClient);
		}
		return uploadHttp((HttpUploadFile) abstractHttpClient); 
	}

	private static void clearResources(DefaultHttpClient httpClient) {
		// Shutting down the connection manager closes the connections of this single-use client;
		// each flow calls this in finally, so the client cannot be used after the flow returns.
		httpClient.getConnectionManager().shutdown();
	}
	
	private static HttpResponse doMethod(HttpRequest httpMethod, AbstractHttpClientAction abstractHttpClientAction ,HttpHost httpHost, DefaultHttpClient httpClient) throws IOException {
		HttpResponse httpResp = httpClient.execute(httpHost, httpMethod);
		int actualCode = httpResp.getStatusLine().getStatusCode();
		// The status code is stored on the action before any body is read, so recordResponse and
		// the acceptResponse methods can judge it; if execute throws, nothing is stored here and
		// the flow's catch sets -1.
		abstractHttpClientAction.setActualCode(actualCode);
		_log.info("HTTP method executed with response code: " + actualCode);
		return httpResp;
	}

	private static HttpRequest setup(AbstractHttpClientAction abstractHttpClientAction ,HttpHost httpHost, DefaultHttpClient httpClient) throws Exception {
		// Timeouts are applied before authentication because setupAuthentication already sends a
		// request on this client, and that request then runs under the configured limits.
		setupTimeout(abstractHttpClientAction, httpClient);
		HttpRequest httpMethod = createMethod(abstractHttpClientAction);
		setupAuthentication(abstractHttpClientAction, httpHost, httpClient);
		return httpMethod;
	}

	private static void setupAuthentication(AbstractHttpClientAction abstractHttpClientAction ,HttpHost httpHost, DefaultHttpClient httpClient) 
			throws IllegalArgumentException, AuthenticationException, IOException,
			MalformedChallengeException {
		String userName = abstractHttpClientAction.getUserName();
		Password password = abstractHttpClientAction.getPassword();
		String domain = abstractHttpClientAction.getDomain();
		// User name, password and domain are all required. When several are missing, the message
		// names the last match of the chain: domain wins over user name, which wins over password,
		// so a null user name with a null password reports "User Name cannot be null...".
		if (userName == null || password == null || domain == null) {
			String bad = password == null ? "Password" : null;
			bad = userName == null ? "User Name" : bad;
			bad = domain == null ? "Domain" : bad;
			throw new IllegalArgumentException(bad
					+ " cannot be null in NTLM Authentication");
		}
		// NTLM is passed as the sole entry of the preferred-scheme list.
		setupAuthentication(
				Collections.singletonList(AuthMethod.NTLM.methodName), abstractHttpClientAction, httpHost,
				httpClient);
	}

	private static void setupAuthentication(
			List<String> authPreference, AbstractHttpClientAction abstractHttpClientAction ,
			HttpHost hostConfiguration, DefaultHttpClient httpClient)
			throws IOException {
		// Credentials are scoped to the resolved host, port and the action's realm; the target
		// host name is passed in the NTCredentials workstation position.
		httpClient.getCredentialsProvider().setCredentials(
				new AuthScope(hostConfiguration.getHostName(), hostConfiguration.getPort(), abstractHttpClientAction.getRealm()),
				new NTCredentials(abstractHttpClientAction.getUserName(), abstractHttpClientAction.getPassword().getPassword(),
						hostConfiguration.getHostName(), abstractHttpClientAction.getDomain()));
		// Before the real request, a GET to the fixed path /ntlm-protected/info is sent to the
		// same host. Its status is not checked, and its body is consumed so the connection is
		// released for reuse.
		HttpGet httpget = new HttpGet("/ntlm-protected/info");
		HttpResponse response = httpClient.execute(hostConfiguration, httpget);
		HttpEntity entity = response.getEntity();
		EntityUtils.consume(entity);
		// The scheme preference is set only after that GET, so the GET runs with the client's
		// default scheme order.
		httpClient.getParams().setParameter(
				"http.auth.target-scheme-pref", authPreference);
	}

	private static HttpRequest createMethod(AbstractHttpClientAction abstractHttpClientAction){
		HttpRequest httpMethod = null;
		String address = abstractHttpClientAction.getAddress();
		// Only DELETE, GET, POST and PUT produce a request; any other method type returns null.
		// Only POST gets a body here; the upload, SOAP and REST flows attach their bodies later.
		switch (abstractHttpClientAction.getMethodType()) {
		case DELETE:
			httpMethod = new HttpDelete(address);
			break;
		case GET:
			httpMethod = new HttpGet(address);
			break;
		case POST:{
			httpMethod = new HttpPost(address);
			String[] postParameters = abstractHttpClientAction.getPostParameters();
			// A null parameter array leaves the POST without a body. A non-null array sets a form
			// entity even when every entry is skipped, in which case the form is empty.
			if (postParameters != null) {
				List<NameValuePair> formParams = new ArrayList<NameValuePair>();
				for (String p : postParameters) {
					// A parameter must have the form name=value, and only the text before the
					// second '=' is kept, so "a=b=c" sets a to "b". Entries without '=' or with an
					// empty name are silently skipped. The values are sent as a form-encoded POST
					// body.
					String[] args = p.split("=");
					if (args.length > 1 && args[0] != null && args[1] != null && !args[0].isEmpty()) {
						formParams.add(new BasicNameValuePair(args[0], args[1]));
					}
				}
				try {
					((HttpPost) httpMethod).setEntity(new UrlEncodedFormEntity(formParams));
				} catch (UnsupportedEncodingException e) {
					// An encoding failure is rethrown unchecked and ends up in the calling flow's
					// catch as a failed result.
					throw new IllegalArgumentException(e);
				}
			}
			break;
		}
		case PUT:
			httpMethod = new HttpPut(address);
			break;
		default:
			break;
		}
		return httpMethod;
	}

	private static void setupTimeout(AbstractHttpClientAction abstractHttpClientAction, DefaultHttpClient httpClient) {
		Integer readTimeout = abstractHttpClientAction.getReadTimeout();
		Integer connectionTimeout = abstractHttpClientAction.getConnectionTimeout();
		// Both timeouts are given in seconds and converted to milliseconds, for example 30 becomes
		// 30000. A null timeout leaves the client default, and values above
		// Integer.MAX_VALUE / 1000 overflow.
		if (readTimeout != null)
			httpClient.getParams().setParameter("http.socket.timeout",
					readTimeout * 1000);
		if (connectionTimeout != null)
			httpClient.getParams().setParameter("http.connection.timeout",
					connectionTimeout * 1000);
	}

	private static HttpHost setupHostConfiguration(AbstractHttpClientAction abstractHttpClientAction, DefaultHttpClient httpClient)
			throws IllegalArgumentException, KeyManagementException,
			NoSuchAlgorithmException {
		String address = abstractHttpClientAction.getAddress();
		URI targetURI;
		// A null address is rejected before parsing.
		if (address == null) {
			throw new IllegalArgumentException("URI is null");
		}
		try {
			targetURI = new URI(address);
			// A relative address such as "/path" parses but has no scheme, so it is rejected here.
			if (targetURI.getScheme() == null) {
				throw new IllegalArgumentException("Invalid URL given ["
						+ address + "].  URL must contain Scheme (http/https/..)");
			}
			// The scheme registry is filled here, before the host is returned, so it is in place
			// before any request runs on this client.
			setupSchemeConfiguration(httpClient);
			int defaultPort = 80;
			if (targetURI.getScheme().equalsIgnoreCase("https"))
				defaultPort = 443;
			int port = targetURI.getPort() > 0 ? targetURI.getPort()
					: defaultPort;
			return new HttpHost(targetURI.getHost(), port,
					targetURI.getScheme());
		} catch (URISyntaxException e) {
			// Parse errors are rethrown as IllegalArgumentException carrying the parser's message.
			throw new IllegalArgumentException("Incorrect URI given [" + address + "], " + e.getMessage());
		}
	}

	private static void setupSchemeConfiguration(DefaultHttpClient httpClient)
			throws NoSuchAlgorithmException, KeyManagementException {
		Scheme http = new Scheme("http", 80,
				PlainSocketFactory.getSocketFactory());
		// Null key managers, trust managers and random source make the TLS context use the JVM
		// defaults; the strict verifier requires the certificate name to match the host.
		SSLContext sslcontext = SSLContext.getInstance("TLS");
		sslcontext.init(null, null, null);
		SSLSocketFactory sf = new SSLSocketFactory(sslcontext,
				SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
		Scheme https = new Scheme("https", 443, sf);
		httpClient.getConnectionManager().getSchemeRegistry().register(http);
		httpClient.getConnectionManager().getSchemeRegistry().register(https);
	}

	private static File recordResponse(byte[] responseStr, AbstractHttpClientAction abstractHttpClientAction) throws IOException, IllegalArgumentException {
		String responseFilePath = abstractHttpClientAction.getResponseFilePath();
		File responseFile = null;
		// With no response path nothing is written and null is returned; the REST and download
		// flows pass that return value on.
		if (responseFilePath != null && !responseFilePath.isEmpty()) {
			responseFile = new File(responseFilePath);
			File parent = responseFile.getParentFile();
			// A bare name such as "out.txt" has no parent in java.io.File, so it is rejected;
			// "./out.txt" or an absolute path passes.
			if (parent == null) {
				String msg = "Bad file path - cannot resolve parent folder for output file ["+responseFilePath+"].";
				_log.error(msg);
				throw new IllegalArgumentException(msg);
			}
			if (_log.isDebugEnabled()) {
				_log.debug(String
						.format("Parent for response file path file [%s] is [%s] exist [%s]",
								responseFilePath, parent.getAbsolutePath(),
								parent.exists()));
			}
			// Missing parent folders are created even when the status later prevents the write.
			FileUtils.createPath(parent.getAbsolutePath());
			// here, decide, if to write actual result into the response file or not
			int actualCode = abstractHttpClientAction.getActualCode();
			// The body is written only when the status equals a non-null expected code or lies in
			// 200-299. With expected 404, a 404 is written and a 500 is not; with no expected
			// code, 204 is written and 302 is not. The File is returned whether or not it was
			// written.
			if( (abstractHttpClientAction.expectedCode!=null && abstractHttpClientAction.expectedCode.equals(actualCode) || (HttpStatus.SC_OK <= actualCode && actualCode < HttpStatus.SC_MULTIPLE_CHOICES))){
				OutputStream output = null;
				try {

					// FileOutputStream replaces any existing content of the file.
					output = new FileOutputStream(new File(responseFilePath));
					output.write(responseStr);
				} catch (IOException e) {
					_log.error("Error downloading file.", e);
					throw e;
				} finally {
					if (output != null) {
						try {
							// A failure on close is logged and not rethrown, so the write result
							// stands.
							output.close();
						} catch (IOException e) {
							_log.error(
									"Error closing output file.", e);
						}
					}
				}
			}
		}		
		return responseFile;
	}

	public static Result executeSoap(SOAPRequest soapRequest) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHost httpHost = setupHostConfiguration(soapRequest, httpClient);
			HttpRequest httpMethod = setup(soapRequest, httpHost, httpClient);
			prepareSoapMethod(httpMethod, soapRequest);
			HttpResponse resp = doMethod(httpMethod, soapRequest, httpHost, httpClient);
			// A response without an entity becomes an empty string, so the stored response and the
			// written file are empty rather than null.
			String responseStr = resp.getEntity() == null ? "" : EntityUtils.toString(resp.getEntity());
			soapRequest.setResponse(responseStr);
			// getBytes() uses the platform default charset for the file contents.
			recordResponse(responseStr.getBytes(), soapRequest);
			return acceptResponseSOAPReq(soapRequest);
		} catch (Exception e) {
			// Any failure, from URI parsing to the request-file check, sets the code to -1 and is
			// returned as a failed result instead of thrown.
			soapRequest.setActualCode(-1);
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally {
			clearResources(httpClient);
		}
	}

	private static Result acceptResponseSOAPReq(SOAPRequest soapRequest) {
		int actualCode = soapRequest.getActualCode();
		String endPoint = soapRequest.getEndPoint();
		// Only exactly 200 counts here, so 201 or 204 fail, and expectedCode is not consulted.
		if (actualCode != HttpStatus.SC_OK) {
			String s = "Could not access endpoint " + endPoint+ ", HTTP error code " + actualCode;
			_log.error(s);
			return new BooleanResult(false, s);
		}
		if (_log.isDebugEnabled())
			_log.debug("Successfully accessed endpoint " + endPoint);
		return new BooleanResult(true, "Successfully accessed endpoint " + endPoint);
	}

	private static void prepareSoapMethod(HttpRequest httpRequest, SOAPRequest soapRequest) throws Exception {
		String requestFilename = soapRequest.getRequestFilename();
		File inFile = new File(requestFilename);
		if (!inFile.exists() || !inFile.canRead()) {
			throw new IllegalArgumentException("Cannot read request file "+ requestFilename);
		}
		// The cast requires the action's method type to be POST; otherwise the ClassCastException
		// reaches executeSoap's catch and becomes a failed result.
		HttpPost post = (HttpPost)httpRequest;
		post.setHeader("SOAPAction", soapRequest.getSoapAction());
		
		String[] httpHeaders = soapRequest.getHttpHeaders();
		if(httpHeaders != null){
			for(String headLabel : httpHeaders){
				if(headLabel == null || headLabel.trim().isEmpty())
					continue;
				// Each non-blank entry must split into exactly two parts; null or blank entries
				// are skipped. addHeader keeps earlier values, so a user-supplied SOAPAction
				// header is sent alongside the one set above.
				String[] headPairs = AbstractHttpClientAction.split(headLabel);
				if(headPairs.length != 2){
					throw new IllegalArgumentException("Incorrect HTTP header [" + headLabel + "] ");
				}
				httpRequest.addHeader(headPairs[0], headPairs[1]);
			}
		}

		String contentHeader = "text/xml;charset=UTF-8";
		// The request file is streamed as the body with a fixed text/xml UTF-8 content type,
		// whatever encoding the file actually has.
		FileEntity entity = new FileEntity(inFile, contentHeader);
		post.setEntity(entity);
	}

	private static Result invokeAccessURL(AccessURL accessURL) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHost httpHost = setupHostConfiguration(accessURL, httpClient);
			HttpRequest httpMethod = setup(accessURL, httpHost, httpClient);
			HttpResponse httpResp = doMethod(httpMethod, accessURL, httpHost, httpClient);
			String respString = httpResp.getEntity() == null ? "" : EntityUtils.toString(httpResp.getEntity());

			accessURL.setResponseAsString(respString);
			recordResponse(respString.getBytes(), accessURL);
			return acceptResponseAccessURL(accessURL);
		} catch (Exception e) {
			accessURL.setActualCode(-1);
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally {
			clearResources(httpClient);
		}
	}

	private static Result acceptResponseAccessURL(AccessURL accessURL) {
		String url = accessURL.getAddress();
		int actualCode = accessURL.getActualCode();
		if (_log.isInfoEnabled()) {
			_log.info("Accessing URL ["+url+"] with parameters ["+Arrays.toString(accessURL.getPostParameters())+"], isPost=["+accessURL.isPost()+"] returned ["+actualCode+"]");
		}
		// With response checking off, every code counts as success, error codes included.
		// Otherwise only an exact match with the expected code succeeds; a 2xx code that differs
		// from the expected code fails.
		if (!accessURL.isCheckResponseCode()) {
			return new BooleanResult(true, "Accessing URL ["+url+"] returned ["+actualCode+"]");
		}
		int expectedCode = accessURL.getExpectedCode();
		if (actualCode == expectedCode) {
			return new BooleanResult(true, "Accessing URL ["+url+"] returned ["+expectedCode+"] as expected");
		} else {
			return new BooleanResult(false, "Accessing URL ["+url+"] returned ["+actualCode+"] while expected ["+expectedCode+"]");			
		}
	}
	
	public static Result  downloadHttp(HttpDownloadFile  httpDownloadFile) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHost httpHost = setupHostConfiguration(httpDownloadFile, httpClient);
			HttpRequest httpMethod = setup(httpDownloadFile, httpHost, httpClient);
			HttpResponse httpResp = doMethod(httpMethod, httpDownloadFile, httpHost,httpClient);
			// The body is read as raw bytes, so binary downloads are written unchanged.
			byte[] respBArray = httpResp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(httpResp.getEntity());
			File responseFile = recordResponse(respBArray, httpDownloadFile);
			return acceptResponseDownloadHttp(responseFile, httpDownloadFile);
		} catch (Exception e) {
			httpDownloadFile.setActualCode(-1);
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally {
			clearResources(httpClient);
		}
	}

	private static Result acceptResponseDownloadHttp(File responseFile, HttpDownloadFile httpDownloadFile) {
		int actualCode = httpDownloadFile.getActualCode();
		String url = httpDownloadFile.getAddress();
		// This is the same rule recordResponse uses, so a success here means the file was written
		// if a path was set.
		if( (httpDownloadFile.expectedCode!=null && httpDownloadFile.expectedCode.equals(actualCode) || (HttpStatus.SC_OK <= actualCode && actualCode < HttpStatus.SC_MULTIPLE_CHOICES))){
			return new BooleanResult(true, "Http Get request from url ["+url+"] returned ["+actualCode+"] as expected. " +
					"Downloaded file saved at ["+responseFile.getAbsolutePath()+"].");
		}else if(httpDownloadFile.expectedCode!= null){
			return new BooleanResult(false, "Http Get request from url ["+url+"] returned ["+actualCode+"] " +
					"instead of ["+httpDownloadFile.expectedCode+"].");	
		}
		return new BooleanResult(false, "Http Get request from url ["+url+"] returned ["+actualCode+"] " +
				"while expected value between 200-299.");
		
	}

	public static Result uploadHttp(HttpUploadFile uploadFile){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHost httpHost = setupHostConfiguration(uploadFile, httpClient);
			HttpRequest httpMethod = setup(uploadFile, httpHost, httpClient);
			prepareUploadMethod(httpMethod, uploadFile);
			HttpResponse httpResp = doMethod(httpMethod, uploadFile, httpHost, httpClient);
			String respString = httpResp.getEntity() == null ? "" : EntityUtils.toString(httpResp.getEntity());
			// The upload response text goes to the response file, if one is set, but is not stored
			// on the action.
			recordResponse(respString.getBytes(), uploadFile);
			
			return acceptResponseUploadHttp(httpMethod,uploadFile);
			
		} catch (Exception e) {
			uploadFile.setActualCode(-1);
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally{
			clearResources(httpClient);
		}
	}
	
	private static Result acceptResponseUploadHttp(HttpRequest method,HttpUploadFile uploadFile) {
		int actualCode = uploadFile.getActualCode();
		String url = uploadFile.getAddress();
		
		if((uploadFile.expectedCode !=null && uploadFile.expectedCode.equals(actualCode) || (HttpStatus.SC_OK <= actualCode && actualCode < HttpStatus.SC_MULTIPLE_CHOICES))){
			// The message embeds the request object's string form.
			return new BooleanResult(true,"Http "+ method +" request from url ["+ url +"] returned ["+ actualCode 
					+"] as expected. The file ["+uploadFile.getFilePathToUpload()+"] was uploaded successfully.");
		}else if (uploadFile.expectedCode != null ){
			return new BooleanResult(false,"Http "+ method +" request from url ["+url+"] returned ["+ actualCode+ "] " +
					"instead of ["+ uploadFile.expectedCode + "].");
		}
		return new BooleanResult(false, "Http "+ method +" request from url ["+url+"] returned ["+actualCode+"] " +
				"while expected value between 200-299.");
		
	}

	private static void prepareUploadMethod(HttpRequest httpRequest, HttpUploadFile uploadFile) throws IOException{
		String filePathToUpload = uploadFile.getFilePathToUpload();
		File f = new File(filePathToUpload);
		if (!f.exists() || !f.canRead()) {
			throw new IOException("File to upload ["+filePathToUpload+"] was not found ");
		}
		// The file is sent as-is, with no content type set.
		FileEntity inputStreamRequestEntity = new FileEntity(f);
		
		// POST uses HttpPost; every other method type is cast to HttpPut, so the type must be PUT
		// for the cast to succeed.
		switch (uploadFile.getMethodType()) {
		case POST:
			((HttpPost)httpRequest).setEntity(inputStreamRequestEntity);
			break;

		default:
			((HttpPut)httpRequest).setEntity(inputStreamRequestEntity);
			break;
		}
	
	} 
	
	private static Result executeREST(RESTAction restAction) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpHost httpHost = setupHostConfiguration(restAction, httpClient);
			HttpRequest httpMethod = setup(restAction, httpHost, httpClient);
			prepareRestMethod(httpMethod, restAction);
			HttpResponse httpResp = doMethod(httpMethod, restAction, httpHost, httpClient);
			String respString = httpResp.getEntity() == null ? "" : EntityUtils.toString(httpResp.getEntity());
			restAction.setResponseAsString(respString);
			
			File responseFile = recordResponse(respString.getBytes(), restAction);
			// The response headers replace the request object's headers so that acceptResponseREST
			// can read them from it; nothing is sent again.
			httpMethod.setHeaders(httpResp.getAllHeaders());
			return acceptResponseREST(httpMethod, responseFile, restAction);

		} catch (Exception e) {
			restAction.setActualCode(-1);
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally {
			clearResources(httpClient);
		}
	}
	
	private static Result acceptResponseREST(HttpRequest httpRequest, File responseFile, RESTAction restAction) {
		StringBuilder responseHeaders = new StringBuilder();
		// These are the response headers, copied onto the request after it was executed.
		Header[] headers = httpRequest.getAllHeaders();
		// Each header is written as its string form plus the platform line separator; with no
		// headers the string stays empty.
		if(headers != null && headers.length>0) {
			String lineSeparator = System.getProperty("line.separator");
			for(Header header : headers){
				responseHeaders.append(header.toString()).append(lineSeparator);
			}
		}
		
		restAction.setResponseHeadersAsString(responseHeaders.toString());
		if(restAction.isIncludeHTTPHeadersInResponse()){
		try {

			String responseHeadersAsString = restAction.getResponseHeadersAsString();
			String responseAsString = restAction.getResponseAsString();
			// The headers are prepended to the in-memory response and to the file. The file is
			// written only if a path was set.
			restAction.setResponseAsString(responseHeadersAsString + responseAsString);
			
				// This call replaces the file from recordResponse with headers plus body, using
				// the platform default charset. Unlike recordResponse, it does not check the
				// status code.
				if (responseFile != null) {
					org.apache.commons.io.FileUtils.writeStringToFile(responseFile,responseHeadersAsString + responseAsString);
				}
			} catch (IOException e) {
				_log.error("exception caught", e);
				// A write failure makes the whole action fail, even when the status matched.
				return new BooleanResult(false, "Failed to write to response file");
			}
		}
		int actualCode = restAction.getActualCode();
		String uri = restAction.getAddress();
		if (_log.isInfoEnabled()) {
			_log.info("Accessing URL [" + uri + "] with parameters [" + Arrays.toString(restAction.getParameters()) + "], HTTPMethodType=[" + restAction.getRestVerb() + "] returned [" + actualCode + "]");
		}
		// As in the URL flow, checking off means any code succeeds, and checking on means only an
		// exact match with expectedCode succeeds.
		if (!restAction.isCheckResponseCode()) {
			return new BooleanResult(true, "Accessing URL [" + uri + "] returned [" + actualCode + "]");
		}
		if (actualCode == restAction.expectedCode) {
			return new BooleanResult(true, "Accessing URL ["+uri+"] returned ["+restAction.expectedCode+"] as expected");
		} else {
			return new BooleanResult(false, "Accessing URL ["+uri+"] returned ["+actualCode+"] while expected ["+restAction.expectedCode+"]");			
		}
	}

	private static void prepareRestMethod(HttpRequest httpRequest, RESTAction restAction) {
		// The body is set first, then the user headers. Each non-blank header entry must split
		// into exactly two parts, or the flow fails.
		setBodyToMethod(httpRequest, restAction);
		String[] httpHeaders = restAction.getHttpHeaders();
		if(httpHeaders != null){
			for(String headLabel : httpHeaders){
				if(headLabel == null || headLabel.trim().isEmpty())
					continue;
				String[] headPairs = AbstractHttpClientAction.split(headLabel);
				if(headPairs.length != 2){
					throw new IllegalArgumentException("Incorrect HTTP header [" + headLabel + "] ");
				}
				httpRequest.addHeader(headPairs[0], headPairs[1]);
			}
		}

	}
	private static void setBodyToMethod(HttpRequest method, RESTAction restAction) {
		String body = restAction.getBody();
		// A null or empty body leaves the request without an entity.
		if( body!= null  && !body.isEmpty()){
			StringEntity requestEntity = null;
			try {
				// The body is encoded as UTF-8. If construction fails, the action fails.
				requestEntity = new StringEntity(body, "UTF-8");
			} catch (UnsupportedCharsetException e) {
				throw new IllegalArgumentException(e);
			}
			HTTPMethodType restVerb = restAction.getRestVerb();

			// The entity is attached only for the POST and PUT verbs, and other verbs drop the
			// body. The verb comes from getRestVerb while the request was built from
			// getMethodType, so the two must agree for the cast to succeed.
			if(HTTPMethodType.POST.equals(restVerb)){
				((HttpPost) method).setEntity(requestEntity);
			}else if(HTTPMethodType.PUT.equals(restVerb)){
				((HttpPut) method).setEntity(requestEntity);
			}	
		}
	}
}
