/*
 * Downloads one artifact from a repository laid out like a Maven repository onto the agent.
 * execute builds the artifact folder URL from the repository URL, group, artifact and version. For
 * a version containing -SNAPSHOT it first fetches maven-metadata.xml from that folder through a
 * RESTAction and picks a snapshot value to use in the file name. The file name is appended to the
 * folder URL, the destination path is worked out from targetPath, and an HttpDownloadFile performs
 * the transfer, with basic authentication on both requests when a non-empty username and password
 * are given. The download's outcome becomes a success or internal-error result.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.enums.AuthMethod;
import com.beldevex.platform.shared.enums.HTTPMethodType;
import com.beldevex.platform.shared.executables.actions.http.HttpDownloadFile;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.util.results.ResultUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@ActionDescriptor(name = "Download Repository Artifact", description = "Download an artifact from a repository manager (Nexus, Artifactory or every repository that complies with Maven repository layout definition)", category = "Repositories")
public class DownloadRepositoryArtifactAction extends Action {

	@ParameterDescriptor(name = "Target Path", description = "The folder on the executing agent to which the artifact will be downloaded to.", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 1)
	private String targetPath;

	@ParameterDescriptor(name = "Repository Url", description = "Artifact repository url (for example 'http://192.168.0.1:8081/artifactory/libs-release-local')", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 2)
	private String repositoryUrl;

	@ParameterDescriptor(name = "Group Id", description = "Artifact group id ", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 3)
	private String groupId;

	@ParameterDescriptor(name = "Artifact Id", description = "Artifact id ", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 4)
	private String artifactId;

	@ParameterDescriptor(name = "Artifact Version", description = "Artifact version", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 5)
	private String artifactVersion;

	@ParameterDescriptor(name = "Packaging", description = "The artifact type or file extension (e.g. JAR or WAR)", hidden = false, nullable = false, in = true, out = false, defaultValueAsString = "", order = 6)
	private String type;

	@ParameterDescriptor(name = "Artifact Classifier", description = "Optional artifact classifier (e.g. dev or prod) ", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "", order = 7)
	private String classifier;

	@ParameterDescriptor(name = "Username", description = "The user name for authentication.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "", order = 8)
	private String username;

	@ParameterDescriptor(name = "Password", description = "The user's password for authentication.", hidden = false, nullable = true, in = true, out = false, defaultValueAsString = "", order = 9)
	private Password password;

	/**
	 * When true, targetPath is used as the full destination file path; when false, the default,
	 * the built artifact file name is appended to targetPath, which is then treated as a folder.
	 */
	@ParameterDescriptor(name = "Path Includes File Name", description = "HIDDEN. Is the path a target folder or with a full file name, currently used by the repository artifact.", hidden = true, nullable = true, in = true, out = false, defaultValueAsString = "", order = 9)
	private boolean pathIncludesFileName = false;

	String fs;
	private String errorMessage;

	/**
	 * JAXB binding for one child element of metadata/versioning/snapshotVersions;
	 * getLatestVersionFileName unmarshals each such node into one of these and compares their
	 * updated values.
	 */
	@XmlRootElement
	static class SnapshotVersion{
		private String extension;
		private String value;
		private long updated;

		@XmlElement(name = "extension")
		public String getExtension() {
			return extension;
		}
		public void setExtension(String extension) {
			this.extension = extension;
		}
		@XmlElement(name = "value")
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		/**
		 * Bound as a long, so the comparison in getLatestVersionFileName is numeric.
		 */
		@XmlElement(name = "updated")
		public long getUpdated() {
			return updated;
		}
		public void setUpdated(long updated) {
			this.updated = updated;
		}
	}

	/**
	 * Builds artifactId-version[-classifier].type, where a non-empty timestampString replaces the
	 * version; e.g. artifactId app, version 1.0, classifier dev and type war give app-1.0-dev.war,
	 * and a snapshot value v gives app-v-dev.war. A null or empty classifier adds nothing.
	 */
	private String buildFileName(String timestampString) {
		String artifactFileName = null;
		if(timestampString == null || timestampString.isEmpty()) {
			artifactFileName = artifactId + "-" + artifactVersion;
		} else {
			artifactFileName = artifactId + "-" + timestampString;
		}
		if(classifier != null && !classifier.isEmpty()) {
			artifactFileName = artifactFileName + "-" + classifier;
		}
		artifactFileName = artifactFileName + "." + type;
		return artifactFileName;
	}

	/**
	 * Sends a GET for baseURL plus maven-metadata.xml, so baseURL must end in a slash, as
	 * generateBaseURL ensures. Returns the response body on success, or null after logging the
	 * failure description.
	 */
	private String getArtifactMetadata(String baseURL) {
		baseURL += "maven-metadata.xml";
		_log.info(String.format("Retrieving Metadata from %s", baseURL));
		RESTAction restAction = new RESTAction();
		// Basic authentication is set only when both username and password are present and
		// non-empty; otherwise the request is sent without credentials.
		if ((username != null && password != null && (!username.isEmpty() && !password
				.getPassword().isEmpty()))) {

			restAction.setAuthMethod(AuthMethod.BASIC);

			restAction.setUserName(username);
			restAction.setPassword(password);
		}

		restAction.setRestVerb(HTTPMethodType.GET);
		restAction.setUri(baseURL);
		restAction.localPreExecution();
		Result result = restAction.execute();
		restAction.localPostExecution();

		if (result.isResult()) {
			return restAction.getResponseAsString();
		}
		_log.error("There was a problem retrieving the metadata.xml file "+ result.getDescription());
		return null;
	}

	/**
	 * Parses the metadata text, selects every element under /metadata/versioning/snapshotVersions
	 * and unmarshals each into a SnapshotVersion, returning the kept one's value for
	 * buildFileName. Returns null when the input is null, when no node is found, or when an
	 * exception is thrown before any node is kept; exceptions are printed, not rethrown, and a
	 * null result makes buildFileName fall back to the plain version.
	 */
	private String getLatestVersionFileName(String xmlFile) {
		if (xmlFile == null) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		SnapshotVersion latest = null;
		try {
			// The metadata comes from a remote server, so external entities are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(new StringReader(xmlFile)));
			XPathFactory xFactory = XPathFactory.newInstance();
			XPath xpath = xFactory.newXPath();
			XPathExpression expr = xpath.compile("/metadata/versioning/snapshotVersions/*");
			NodeList result = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			JAXBContext jc = JAXBContext.newInstance(SnapshotVersion.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();

			_log.info(String.format("Finding latest artifact. There are %d artifact(s) total", result.getLength()));

			// The first node becomes the candidate unconditionally; a later node replaces it only
			// if its updated value is larger and its extension equals type ignoring case. E.g.
			// nodes (jar, 5), (pom, 9), (jar, 7) with type jar end on (jar, 7), because the pom
			// node fails the extension check.
			for (int i = 0; i < result.getLength(); i++) {
				SnapshotVersion current = (SnapshotVersion) unmarshaller.unmarshal(result.item(i));
				if (latest == null) {
					latest = current;
				} else {
					if (latest.getUpdated() < current.getUpdated() &&
							current.getExtension().equalsIgnoreCase(type)) {
						latest = current;
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (JAXBException e) {
			e.printStackTrace();
		}
		if (latest == null) {
			return null;
		}
		return latest.getValue();
	}

	private String generateBaseURL() {
		String slashNoSlash = repositoryUrl.endsWith("/") ? "" : "/";
		if (groupId != null && groupId.contains(".")) {
			groupId = groupId.replaceAll("\\.", "/");
		}
		return repositoryUrl + slashNoSlash + groupId + "/" + artifactId + "/"
				+ artifactVersion + "/";
	}

	/**
	 * Logs the whole metadata document when one arrives; a null from getArtifactMetadata is passed
	 * through unchanged.
	 */
	private String getXmlFile(String baseUrl) {
		String xmlFile = getArtifactMetadata(baseUrl);
		if (xmlFile != null) {
			_log.info(String.format("Got XML File:\n%s", xmlFile));
		}
		return xmlFile;
	}

	private String generateUrl(String baseUrl, String artifactFileName) {
		return baseUrl + artifactFileName;
	}

	/**
	 * A plain case-sensitive substring test, so 1.0-SNAPSHOT matches.
	 */
	private boolean isSnapshot() {
		return artifactVersion.contains("-SNAPSHOT");
	}

	@Override
	public Result execute() {
		fs = System.getProperty("file.separator");
		HttpDownloadFile httpDownloadFile = new HttpDownloadFile();
		httpDownloadFile.initialize();

		String baseUrl = generateBaseURL();
		String timeStampString = null;

		// Only snapshot versions consult the metadata; for others timeStampString stays null and
		// the version itself goes into the file name.
		if (isSnapshot()) {
			String xmlFile = getXmlFile(baseUrl);
			timeStampString = getLatestVersionFileName(xmlFile);
		}
		String artifactFileName = buildFileName(timeStampString);
		String artifactUrl = generateUrl(baseUrl, artifactFileName);
		if (artifactUrl == null) {
			return new BooleanResult(false, errorMessage);
		}
		String destinationFilePath;
		// E.g. targetPath /opt/dl and file name app-1.0.war give the absolute path
		// /opt/dl/app-1.0.war.
		if (!pathIncludesFileName) {
			File f = new File(targetPath);
			f = new File(f, artifactFileName);
			destinationFilePath = f.getAbsolutePath();
		} else {
			destinationFilePath = targetPath;
		}

		httpDownloadFile.setDestinationFilePath(destinationFilePath);
		httpDownloadFile.setUrl(artifactUrl);

		// Same credential condition as the metadata request, so both requests authenticate or
		// neither does.
		if ((username != null && password != null && (!username.isEmpty() && !password.getPassword().isEmpty()))) {
			_log.info("artifact download will use basic authentication. user is [" + username + "]");
			httpDownloadFile.setAuthMethod(AuthMethod.BASIC);
			httpDownloadFile.setUserName(username);
			httpDownloadFile.setPassword(password);
		}

		_log.info("Downloading artifact from url [" + artifactUrl + "] to ["
				+ destinationFilePath + "]");
		// Only ParametersException from the pre- and post-execution hooks is caught here; its
		// message is returned in a failed BooleanResult.
		try {
			httpDownloadFile.localPreExecution();
			Result result = httpDownloadFile.execute();
			httpDownloadFile.localPostExecution();
			if(result.isResult()) {
				return ResultUtils.createSuccessResult("The artifact [" + artifactFileName + "] was downloaded successfully");
			} else {
				return ResultUtils.createInternalErrorResult("Artifact download failed: " + result.getDescription());
			}
		} catch (ParametersException e) {
			_log.warn("Cannot run localPreExecution or localPostExecution on http download action", e);
			return new BooleanResult(false, "Error downloading file from repository: " + e.getMessage(), e);
		}
	}
}
