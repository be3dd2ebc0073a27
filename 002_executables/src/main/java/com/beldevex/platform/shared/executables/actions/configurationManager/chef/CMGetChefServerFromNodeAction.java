/*
 * Finds the Chef server a node is registered with by reading the node's client.rb from the
 * platform default location or a user override. execute resolves the path, reads the file into
 * lines, and lets parseClientRb pull the chef_server_url value into chefServer.
 * extractHostnameFromFullURL then derives the bare host from that value. Both values go into a
 * GetChefServerResponse. Each failure stores a ConfigurationErrorResponse and returns a false
 * BooleanResult.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefServerResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class CMGetChefServerFromNodeAction extends CMActionBase {

    private static final long serialVersionUID = -5497248612685257144L;

    /**
     * Used only when non-empty. It replaces the default path entirely, so it must name the file
     * itself rather than its directory.
     */
    @ParameterDescriptor(
            name = "Client RB Override",
            description = "Override the default location for client.rb",
            out = false,
            in = true,
            nullable = true,
            order = 1)
    private String clientRBLocation;

    @ParameterDescriptor(
            name = "Complete Chef Server URL",
            description = "Chef server URL. for example: https://chef_server_hostname:443 or https://chef_server_hostname/organizations/xxx",
            out = true,
            in = false,
            nullable = true,
            order = 1)
    private String chefServer;

    @Override
    public Result execute() {
        String path;
        // An unsupported OS returns before the override is considered, so setting clientRBLocation
        // has no effect there.
        if (OSUtils.isWindows()) {
            // <SystemDrive>\chef\client.rb
            String sysDrive = System.getenv("SystemDrive");
            path = String.format("%s\\chef\\client.rb", sysDrive);
        } else if (OSUtils.isUnix()) {
            // /etc/chef/client.rb
            path = "/etc/chef/client.rb";
        } else {
            configReturnResult = new ConfigurationErrorResponse("Operating System not supported");
            return new BooleanResult(false, "Operating System not supported");
        }

        if (this.clientRBLocation != null && !this.clientRBLocation.isEmpty()) {
            _log.info("Overriding Path with user defined " + this.clientRBLocation);
            path = this.clientRBLocation;
        }

        File clientRB = new File(path);

        if (!clientRB.exists() || clientRB.isDirectory()) {
            configReturnResult = new ConfigurationErrorResponse("client.rb doesn't exist or is a directory");
            return new BooleanResult(false, "client.rb doesn't exist or is a directory");
        }

        InputStream fileInputStream = null;
        List<String> clientRbContents;
        try {
            fileInputStream = new FileInputStream(clientRB);
            clientRbContents = IOUtils.readLines(fileInputStream);
        } catch (IOException e) {
            e.printStackTrace();
            configReturnResult = new ConfigurationErrorResponse("Unable to read client.rb at " + clientRB.getAbsolutePath());
            return new BooleanResult(false, "Unable to read client.rb at " + clientRB.getAbsolutePath());
        } finally {
            _log.info("Closing Stream");
            IOUtils.closeQuietly(fileInputStream);
        }


        if (!parseClientRb(clientRbContents)) {
            configReturnResult = new ConfigurationErrorResponse("Unable to parse Client RB File");
            return new BooleanResult(false, "Unable to parse Client RB File");
        }

        // This can be an empty string when the URL cannot be parsed; the action still succeeds.
        String chefHost = extractHostnameFromFullURL();

        this.configReturnResult = new GetChefServerResponse(this.chefServer, chefHost);

        return new BooleanResult(true, "Retrieved Chef Server " + this.chefServer);
    }

    private String extractHostnameFromFullURL() {
        if (this.chefServer == null || this.chefServer.isEmpty()) {
            _log.error("Chef Server was not a url " + this.chefServer);
            return "";
        }
        try {
            URI url = new URI(this.chefServer);

            return url.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            _log.error("Unable to retrieve host from chef url");
            return "";
        }
    }

    private boolean parseClientRb(List<String> clientRbContents) {
        if (clientRbContents == null) {
            _log.error("Client RB Contents was null");
            return false;
        }

        // Matches the token, then any run of non-word characters such as spaces and a quote, then
        // the following non-space run.
        String chefServerURLPattern = "chef_server_url(\\W*\\S+)";
        Pattern pattern = Pattern.compile(chefServerURLPattern);

        // The first line that contains the token anywhere wins, including a line where it follows
        // a # comment marker.
        for (String s : clientRbContents) {
            Matcher matcher = pattern.matcher(s);
            if (matcher.find()) {
                this.chefServer = matcher.group().replace("chef_server_url", "");
                this.chefServer = this.chefServer.replace("\"", "").trim();

                _log.info("Found Chef Server " + this.chefServer);

                return true;
            }
        }

        _log.info("Unable to find Chef Server");

        return false;
    }
}
