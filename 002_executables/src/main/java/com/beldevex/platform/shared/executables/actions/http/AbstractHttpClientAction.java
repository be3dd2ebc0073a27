/*
 * Base for HTTP request actions built on Commons HttpClient 3. Subclasses supply the address,
 * method type, form parameters and response file path, and they prepare the method, read the
 * response and decide the Result. execute hands NTLM to NtlmHttpUtils. Otherwise it builds a new
 * client and host configuration on each run and calls setup, which configures host, timeouts and
 * authentication, then creates and prepares the method. After that it executes the method,
 * optionally writes the body to a file, and passes it to acceptResponse. Any exception sets
 * actualCode to -1 and yields a failed BooleanResult, and the method's connection is always
 * released at the end.
 */
package com.beldevex.platform.shared.executables.actions.http;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.AuthMethod;
import com.beldevex.platform.shared.enums.HTTPMethodType;

import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.io.IOUtils;

public abstract class AbstractHttpClientAction extends Action {

	/**
	 * Status code of the last request, set by doMethod and read by recordResponse and subclasses;
	 * execute sets it to -1 on any exception.
	 */
	@ParameterDescriptor(in = false, name = "HTTP Response Code", description = "HTTP return code. -1 will be returned if no HTTP connection could be made.")
	private int actualCode;

	@ParameterDescriptor(order = 10, name = "Connection Timeout (seconds)", description = "Determines the seconds in seconds until a connection is established. Default value is 1 minute. A value of zero means the timeout is not used. ", out = false, nullable = true, defaultValueAsString = "60")
	private Integer connectionTimeout = 60;

	@ParameterDescriptor(order = 11, name = "Read Timeout (seconds)", description = "Defines the default socket timeout in seconds  which " + "is the timeout for waiting for data. A timeout value of zero is interpreted as an infinite timeout.", out = false, nullable = true, defaultValueAsString="0")
	private Integer readTimeout = 0;

	@ParameterDescriptor(order = 12, name = "Authentication Method", description = "Can be set to each of the following methods: Basic, Digest or NTLM. These can be used to authenticate with http servers or proxies. \"NONE\" means no authentication is required.", out = false, nullable = true, defaultValueAsString = "NONE")
	private AuthMethod authMethod = AuthMethod.NONE;

	@ParameterDescriptor(order = 13, name = "Domain", description = "The server's domain. (only relevant if Authentication Method is NOT \"NONE\")", out = false, nullable = true)
	private String domain;

	@ParameterDescriptor(order = 14, name = "Realm", description = "The realm that authenticates the user. (only relevant if Authentication Method is \"BASIC\" or \"DIGEST\")", out = false, nullable = true)
	private String realm;

	@ParameterDescriptor(order = 15, name = "User Name", description = "The user name for authentication. (only relevant if Authentication Method is NOT \"NONE\")", out = false, nullable = true)
	private String userName;

	@ParameterDescriptor(order = 16, name = "Password", description = "The user's password. (only relevant if Authentication Method is NOT \"NONE\")", out = false, nullable = true)
	private Password password;

	@ParameterDescriptor(order = 17, description = "Whether to use Preemptive Authentication when using user name to login to the web site.", out = false, nullable = true, defaultValueAsString = "false")
	private boolean usePreemptiveAuthentication = false;

	/**
	 * Null means no single code is required; recordResponse then writes the body for 2xx and for
	 * 400 or above.
	 */
	@ParameterDescriptor(order = 2, description = "Expected HTTP return code. Action will fail if expected code is not returned. if left empty will accept any code in the range 200-299 or 400 and above.", out = false, nullable = true)
	protected Integer expectedCode = null;
	
	@ParameterDescriptor(order = 18, name = "Proxy Server Name", description = "The name of proxy server", in = true, out=false, nullable = true)
	private String proxyServer;

	@ParameterDescriptor(order = 19, name = "Proxy Server Port", description = "The port of proxy server", in = true, out=false, nullable = true)
	private Integer proxyServerPort = null;

	/**
	 * Both transient fields are replaced at the start of every non-NTLM execute, so no client
	 * state carries over between runs.
	 */
	private transient HostConfiguration hostConfiguration = null;

	private transient HttpClient httpClient = null;

	@Override
	public Result execute() {

		if (AuthMethod.NTLM.equals(authMethod)) {
			// NTLM requests take a separate path, so nothing below, including the timeout and
			// proxy settings, is applied here for them.
			return NtlmHttpUtils.doForNTLM(this);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Accessing URL [" + getAddress() + "] with parameters [" + Arrays.toString(getPostParameters()) + "], HTTPMethodType=[" + getMethodType() + "]");
		}
		httpClient = new HttpClient();
		hostConfiguration = new HostConfiguration();
		// Kept outside the try so the finally block can release whatever method was created, or
		// skip release when setup failed first.
		HttpMethod httpMethod = null;

		try {

			httpMethod = setup();
			doMethod(httpMethod);

			File responseFile = recordResponse(httpMethod);
			// recordResponse returns null when no response file path is configured, and subclasses
			// receive that null.
			return acceptResponse(httpMethod, responseFile);

		} catch (Exception e) {
			actualCode = -1;
			_log.error("exception caught", e);
			return new BooleanResult(false, "Cannot complete operation: " + e.getMessage());
		} finally {
			clearResources(httpMethod);
		}
	}

	public void setResponseHeadersAsString(String responseHeadersAsString) {

	}

	protected void clearResources(HttpMethod httpMethod) {
		if (httpMethod != null) {
			httpMethod.releaseConnection();
		}
	}

	/**
	 * Order matters: setupAuthentication scopes credentials to the host and port that
	 * setupHostConfiguration stores, so host setup must come first. The method is only created
	 * after the client is configured.
	 */
	private HttpMethod setup() throws Exception {
		setupHostConfiguration();
		setupTimeout();
		setupAuthentication();
		HttpMethod httpMethod = createMethod();
		prepareMethod(httpMethod);
		return httpMethod;
	}

	/**
	 * Sets the target host, port, protocol and optional proxy from the address.
	 * 
	 * @throws IllegalArgumentException if the address or proxy settings are invalid
	 */
	private void setupHostConfiguration() throws IllegalArgumentException {

		if (getAddress() == null) {
			throw new IllegalArgumentException("URI is null");
		}

		try {
			// The address is parsed as an already-escaped URI string; a parse failure surfaces as
			// URIException and is rethrown below as IllegalArgumentException.
			URI targetURI = new URI(getAddress(), true);

			if (targetURI.getScheme() == null) {
				throw new IllegalArgumentException("Invalid URL given [" + getAddress() + "].  URL must contain Scheme (http/https/..)");
			}

			// handle https
			if (targetURI.getScheme().equalsIgnoreCase("https")) {
				int port = 443;
				if (targetURI.getPort() > 0) {
					port = targetURI.getPort();
				}
				Protocol httpsProtocol = new Protocol("https", new SSLProtocolSocketFactory(), port);
				hostConfiguration.setHost(targetURI.getHost(), port, httpsProtocol);
			} else {
				int port = 80;
				if (targetURI.getPort() > 0) {
					port = targetURI.getPort();
				}
				hostConfiguration.setHost(targetURI.getHost(), port);
			}
			// A proxy name without a port is rejected instead of falling back to a default port.
			if(proxyServer != null && !proxyServer.isEmpty()){
				if(proxyServerPort == null){
					throw new IllegalArgumentException("Proxy Server Port is empty.");
				}
				hostConfiguration.setProxy(proxyServer, proxyServerPort);
				_log.debug("proxy server name is " + proxyServer + ", port is " + proxyServerPort);
			}

		} catch (URIException e) {
			throw new IllegalArgumentException("Incorrect URI given [" + getAddress() + "], " + e.getMessage());
		}

	}

	private void setupTimeout() {
		// A new manager is created on every run, and the parameters are written back before it is
		// attached to the client.
		HttpConnectionManager conMngr = new SimpleHttpConnectionManager(true);
		HttpConnectionManagerParams conParams = conMngr.getParams();
		// Seconds are converted to milliseconds, e.g. 60 becomes 60000. A null value leaves the
		// client default, and 0 disables the timeout.
		if (readTimeout != null) {
			conParams.setSoTimeout(readTimeout * 1000);
		}
		if (connectionTimeout != null) {
			conParams.setConnectionTimeout(connectionTimeout * 1000);
		}
		conMngr.setParams(conParams);
		httpClient.setHttpConnectionManager(conMngr);
	}

	/**
	 * Returns without touching the client when authMethod is null or NONE.
	 */
	private void setupAuthentication() throws IllegalArgumentException {
		if (authMethod != null && authMethod != AuthMethod.NONE) {

			// When several values are missing, the later assignments win, so the message names
			// Domain first, then User Name, then Password. For example, a null user name and a
			// null password produce "User Name cannot be null...".
			if ((userName == null) || (password == null) || ((domain == null) && authMethod == AuthMethod.NTLM)) {
				String bad = password == null ? "Password" : null;
				bad = userName == null ? "User Name" : bad;
				bad = (domain == null) && authMethod == AuthMethod.NTLM ? "Domain" : bad;
				throw new IllegalArgumentException(bad + " cannot be null" + " if Authentication Method is not \"NONE\"");
			}
			// The empty domain is written back into the field, so it stays set for later runs and
			// for getDomain.
			if (domain == null) {
				domain = "";
			}
			// Only the chosen scheme's name is placed in the priority list.
			setupAuthentication(Collections.singletonList(authMethod.methodName));
		}
	}

	private void setupAuthentication(List<String> methods) throws IllegalArgumentException {
		if (methods == null) {
			throw new IllegalArgumentException("Authentication methods list must not be null");
		}

		httpClient.getParams().setAuthenticationPreemptive(usePreemptiveAuthentication);
		// authentication schemes HTTPClient may use, in order of priority
		httpClient.getParams().setParameter("http.auth.scheme-priority", methods);

		// credentials are scoped to the target host, port and realm
		httpClient.getState().setCredentials(new AuthScope(hostConfiguration.getHost(), hostConfiguration.getPort(), realm),
				new NTCredentials(userName, password.getPassword(), hostConfiguration.getHost(), domain));
	}

	/**
	 * Only called for POST and PATCH, both of which create a PostMethod, so the cast holds. Each
	 * entry is split on "=": "k=v" adds k with value v, while "k=" splits to a single piece and
	 * "=v" has an empty name, so both are skipped.
	 */
	private void addParams(HttpMethod httpMethod) {
		if (getPostParameters() != null) {
			for (String s : getPostParameters()) {
				String[] args = s.split("=");
				if (args.length > 1 && args[0] != null && args[1] != null && !args[0].isEmpty()) {
					((PostMethod) httpMethod).addParameter(args[0], args[1]);
				}
			}
		}
	}

	private HttpMethod createMethod() {
		HttpMethod method = null;
		// PUT, DELETE and GET get no form parameters; subclasses can attach other content in
		// prepareMethod, which runs after this.
		switch (getMethodType()) {
			case DELETE:
				method = new DeleteMethod(getAddress());
				break;
			case GET:
				method = new GetMethod(getAddress());
				break;
			case POST:
				method = new PostMethod(getAddress());
	            addParams(method);
				break;
			case PUT:
	            method = new PutMethod(getAddress());
				break;
			case PATCH:
				// PATCH reuses PostMethod's form-body handling and only overrides the method name
				// sent in the request line.
				method = new PostMethod(getAddress()) {
					@Override
		            public String getName() {
		                return "PATCH";
		            }
		        };
	            addParams(method);
				break;
		}
		return method;
	}

	private void doMethod(HttpMethod httpMethod) throws IOException {
		// The returned status code drives recordResponse and is available to acceptResponse
		// through getActualCode.
		this.actualCode = httpClient.executeMethod(hostConfiguration, httpMethod);
		_log.info("HTTP method executed with response code: " + actualCode);
	}

	/**
	 * setResponse runs before any file handling, so subclasses see the response even when no
	 * response file path is set.
	 */
	private File recordResponse(HttpMethod httpMethod) throws IOException {
		setResponse(httpMethod);
		String responseFilePath = getResponseFilePath();
		if (responseFilePath != null && !responseFilePath.isEmpty()) {
			File file = new File(responseFilePath);
			File parent = file.getParentFile();
			
			// A bare file name such as "out.txt" has no parent and is rejected, while
			// "dir/out.txt" resolves to parent "dir".
			if (parent == null) {
				String msg = "Bad file path - cannot resolve parent folder for output file [" + responseFilePath + "].";
				_log.error(msg);
				throw new IllegalArgumentException(msg);
			} else {
				if (_log.isDebugEnabled()) {
					_log.debug(String.format("Parent for response file path file [%s] is [%s] exist [%s]", responseFilePath, parent.getAbsolutePath(), parent.exists()));
				}
			}
			// Creates the parent folders so the FileOutputStream below can open the file.
			FileUtils.createPath(parent.getAbsolutePath());
	

			// record response only for the expected code or a 2xx code;
			// anything that is bigger then 399 means error, so record anyways
			if ((expectedCode != null && expectedCode.equals(getActualCode())) || (200 <= getActualCode() && getActualCode() < 300) || (getActualCode() >= 400)) {
				OutputStream output = null;
				InputStream input = httpMethod.getResponseBodyAsStream();
				try {
					output = new FileOutputStream(new File(responseFilePath));
					IOUtils.copy(input, output);
				} catch (IOException err) {
					_log.error("Error downloading file.", err);
					throw err;
				} finally {
					// The output is closed before the input; a failure on either close is logged
					// and rethrown.
					if (output != null) {
						try {
							output.close();
						} catch (IOException err) {
							_log.error("Error closing output file.", err);
							throw err;
						} finally {
							if (input != null) {
								try {
									input.close();
								} catch (IOException err) {
									_log.error("Error closing connection.", err);
									throw err;
								}
							}
						}
					}
				}
			}
			return file;
		}
		return null;
	}

	public AuthMethod getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(AuthMethod authMethod) {
		this.authMethod = authMethod;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Password getPassword() {
		return password;
	}

	public void setPassword(Password password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public Integer getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(Integer connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public Integer getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(Integer readTimeout) {
		this.readTimeout = readTimeout;
	}

	public boolean isUsePreemptiveAuthentication() {
		return usePreemptiveAuthentication;
	}

	public void setUsePreemptiveAuthentication(boolean usePreemptiveAuthentication) {
		this.usePreemptiveAuthentication = usePreemptiveAuthentication;
	}

	public int getActualCode() {
		return actualCode;
	}

	public void setActualCode(int actualCode) {
		this.actualCode = actualCode;
	}

	/**
	 * Subclass hooks: prepareMethod runs after the method is created and before execution, and
	 * acceptResponse turns the finished method and optional response file into the action's
	 * Result.
	 */
	protected abstract void prepareMethod(HttpMethod httpMethod) throws Exception;

	protected abstract Result acceptResponse(HttpMethod httpMethod, File responseFile);

	protected abstract String getAddress();

	protected abstract HTTPMethodType getMethodType();

	protected abstract String getResponseFilePath();

	protected abstract void setResponse(HttpMethod httpMethod) throws IOException;

	protected abstract String[] getPostParameters();

	/**
	 * Splits a header line at its first colon only, leaving any leading space in the value. For
	 * example, "Accept: text" gives ["Accept", " text"], "X:" gives ["X", ""], and "X" with no
	 * colon gives the single-element ["X"].
	 */
	protected static String[] split(String httpHeader) {
		int index = httpHeader.indexOf(':');
		if (index == -1) {
			return new String[] { httpHeader, };
		} else {
			if ((httpHeader.length() - 1) == index) {
				return new String[] { httpHeader.substring(0, index), "" };
			} else {
				return new String[] { httpHeader.substring(0, index), httpHeader.substring(index + 1) };
			}
		}
	}
}
