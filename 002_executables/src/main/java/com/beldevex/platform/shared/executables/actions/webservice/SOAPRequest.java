/*
 * Sends a SOAP request, read from a file, as the POST body to an endpoint through the hooks of
 * AbstractHttpClientAction. The hooks supply the address, the response file path and the method
 * type, which is always POST. prepareMethod sets the headers and opens the request file as the
 * body stream, and clearResources closes that stream. acceptResponse treats only HTTP 200 as
 * success, and setResponse copies the body into the response output.
 */
package com.beldevex.platform.shared.executables.actions.webservice;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.executables.actions.http.AbstractHttpClientAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

@ActionDescriptor(name = "SOAP Request",
        description = "This step accesses WebService endpoint with specified SOAP request and saves the response in file.",
        category = "Web")
public class SOAPRequest extends AbstractHttpClientAction {

    /**
     * WebService endpoint URL to access.
     * URL must contain Scheme (http/https/..)
     */
    @ParameterDescriptor(order = 0, description = "WebService endpoint URL to access. URL must contain Scheme (http/https/..)", nullable = false, out = false)
    private String endPoint;


    /**
     * XML request
     */
    @ParameterDescriptor(order = 1, description = "Filename of the XML file holding the SOAP request.", nullable = false, out = false)
    private String requestFilename;

    @ParameterDescriptor(order = 2, name = "SOAPAction header", description = "The optional SOAPAction header element, required for some web services", nullable = true, out = false)
    private String soapAction;

    /**
     * Name of file where response will be saved
     */
    @ParameterDescriptor(order = 3, description = "Filename to store the response.", nullable = false, out = false)
    private String responseFilename;

    /**
     * Each non-blank entry must split into exactly two parts, or prepareMethod throws and no
     * request body is attached.
     */
    @ParameterDescriptor(name = "Additional Headers", order = 4, description = "Additional HTTP headers. Each line in array should be in form of key:value.", out = false)
    private String[] httpHeaders;

    @ParameterDescriptor(description = "Output parameter that will hold response of the request.", in = false, out = true)
    private String response = "";

    private static final long serialVersionUID = 4502593264471838200L;

    /**
     * Opened in prepareMethod and closed in clearResources; transient, so it is skipped by
     * serialization.
     */
    private transient FileInputStream fileInputStream;



    @Override
    protected void prepareMethod(HttpMethod httpMethod) throws Exception {

        //The request file must exist and must be readable
        File inFile = new File(requestFilename);
        // The file is checked before any stream is opened, so a missing or unreadable file fails
        // with IllegalArgumentException.
        if (!inFile.exists() || !inFile.canRead()) {
            throw new IllegalArgumentException("Cannot read request file " + requestFilename);
        }
        // The cast assumes the method built for this action is a PostMethod, matching
        // getMethodType; any other type would throw ClassCastException.
        PostMethod post = (PostMethod) httpMethod;
        // Set before the additional headers; because those use addRequestHeader, a
        // "SOAPAction:..." entry adds a second header rather than replacing this one.
        post.setRequestHeader("SOAPAction", soapAction);

        if (httpHeaders != null) {
            for (String httpHeader : httpHeaders) {
                //skip empty lines
                if (httpHeader != null && !httpHeader.trim().isEmpty()) {
                    // split is inherited; any entry it does not break into exactly two parts fails
                    // the whole request.
                    String[] strings = split(httpHeader);
                    if (strings.length != 2) {
                        throw new IllegalArgumentException("Incorrect HTTP header [" + httpHeader + "] ");
                    }
                    httpMethod.addRequestHeader(strings[0], strings[1]);

                }
            }
        }
        // The stream must stay open after this method returns because the entity reads from it
        // when the request is sent; clearResources closes it.
        fileInputStream = new FileInputStream(inFile);
        RequestEntity entity = new InputStreamRequestEntity(fileInputStream, "text/xml;charset=UTF-8");
        // The header value comes from the entity itself, so it describes the same body that
        // setRequestEntity attaches.
        post.setRequestHeader("Content-Length", String.valueOf(entity.getContentLength()));
        post.setRequestEntity(entity);
    }

    @Override
    protected Result acceptResponse(HttpMethod httpMethod, File responseFile) {
        // Every status other than 200, including other 2xx codes, is reported as a failure with
        // the code in the message.
        if (getActualCode() != 200) {
            String s = "Could not access endpoint " + endPoint + ", HTTP error code " + getActualCode();
            _log.error(s);
            return new BooleanResult(false, s);
        }
        if (_log.isDebugEnabled()) {
            _log.debug("Successfully accessed endpoint " + endPoint);
        }
        return new BooleanResult(true, "Successfully accessed endpoint " + endPoint);
    }

    @Override
    protected void setResponse(HttpMethod method) throws IOException {
        // Stores the whole response body as text in the response output parameter.
        response = method.getResponseBodyAsString();
    }

    @Override
    protected String getAddress() {
        return endPoint;
    }

    @Override
    protected HTTPMethodType getMethodType() {
        return HTTPMethodType.POST;
    }

    @Override
    protected String getResponseFilePath() {
        return responseFilename;
    }

    @Override
    protected String[] getPostParameters() {
        // No form parameters; the body comes only from the request entity set in prepareMethod.
        return null;
    }

    @Override
    protected void clearResources(HttpMethod httpMethod) {
        // The base cleanup runs first. A failure to close the request stream is only logged as a
        // warning, so this method does not throw.
        super.clearResources(httpMethod);
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                _log.warn("Cannot close input stream for the request file", e);
            }
        }
    }

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getRequestFilename() {
        return requestFilename;
    }

    public void setRequestFilename(String requestFilename) {
        this.requestFilename = requestFilename;
    }

    public String getResponseFilename() {
        return responseFilename;
    }

    public void setResponseFilename(String responseFilename) {
        this.responseFilename = responseFilename;
    }

    public String getResponse() {
        return response;
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    public String[] getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Overload taking a String; it differs from the protected setResponse(HttpMethod) that fills
     * this field from the HTTP reply.
     */
    public void setResponse(String response) {
        this.response = response;
    }

}
