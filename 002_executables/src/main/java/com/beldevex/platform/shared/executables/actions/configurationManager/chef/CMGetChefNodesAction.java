/*
 * Lists Chef nodes by running a knife search for each node's ipaddress attribute and turning the
 * JSON rows into a hostname-to-IP map. Depending on returnIPAddress, NodeList is filled from
 * either the hostnames or the IPs. When nodesWithUri is set, a second knife command supplies each
 * node's server URI, which is appended after a colon. The map is stored as a GetChefNodesResponse
 * once it is parsed; if NodeList ends up null, execute replaces that response with an error
 * response.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationErrorResponse;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefNodesResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMGetChefNodesAction extends CMChefWorkstationActionBase {

    private static final long serialVersionUID = -7195230733846083627L;

    /**
     * Output only. It is null after execute when the search output could not be parsed or when any
     * node lacked a URI.
     */
    @ParameterDescriptor(
            name = "Nodes",
            description = "Name of the nodes seperated by comma(,) <br><b> example : [hostname1, hostname2] <br><b> example with uri option : [hostname1: https://hostname1, hostname2: https://hostname2]",
            out = true,
            in = false,
            nullable = true,
            order = 50)
    private String[] NodeList;

    @ParameterDescriptor(
            name = "Nodes with uri",
            description = "Select true to get the name of the nodes with complete uri",
            out = false,
            in = true,
            nullable = true,
            defaultValueAsString = "false",
            order = 60)
    private boolean nodesWithUri = false;

    /**
     * With both this flag and nodesWithUri set, entries read "ip:uri", and the URI is still looked
     * up by hostname.
     */
    @ParameterDescriptor(
            name = "Return IP Addresses",
            description = "Return IP Addresses instead of the node name",
            out = false,
            in = true,
            nullable = true,
            defaultValueAsString = "false",
            order = 60)
    private boolean returnIPAddress = false;

    /**
     * getNodesAndIP expects this output to hold a "rows" array of per-host objects.
     */
    private final String command = "knife search node '*' -a ipaddress -F json";

    /**
     * Used only by getNodesURIData, which reads the output as a JSON object from node name to URI.
     */
    private final String commandRetrieveURI = "knife node list -w --format=json";

    public String[] getNodeList() {
        return NodeList;
    }

    public void setNodeList(String[] nodeList) {
        NodeList = nodeList;
    }

    public boolean isNodesWithUri() {
        return nodesWithUri;
    }

    public void setNodesWithUri(boolean nodesWithUri) {
        this.nodesWithUri = nodesWithUri;
    }

    private String getCommand() {
        return this.command;
    }

    @Override
    public Result execute() {
        CMRunChefCommand runChefCommand = new CMRunChefCommand();

        _log.info(String.format("Setting Command Line String %s. Knife Path: %s. Chef Repo Path: %s", getCommand(), this.knifePath, this.chefRepoPath));
        runChefCommand.setCommandLineString(getCommand());
        runChefCommand.setKnifePath(knifePath);
        runChefCommand.setChefRepoPath(chefRepoPath);
        runChefCommand.initialize();

        Result result = runChefCommand.execute();

        // A failed search returns before configReturnResult is touched, so it keeps any earlier
        // value.
        if (!result.isResult()) {
            return new BooleanResult(false, String.format("There was an error getting the Node List %s", result.toString()));
        }

        getOutputData(runChefCommand);

        // NodeList is assigned by getNodeNames or getNodeIPs before this, and is null if the
        // node data could not be parsed or a URI was missing; the response then reports the error.
        if (NodeList == null) {
            configReturnResult = new ConfigurationErrorResponse("There was an error getting the Node List");
            return new BooleanResult(false, "There was an error getting the Node List");
        }
        return new BooleanResult(true, String.format("Retrieve Node List with %s nodes", NodeList.length));
    }

    /**
     * Both branches parse the same search output; they differ only in whether the hostname or the
     * IP is emitted.
     */
    private void getOutputData(CMRunChefCommand action) {
        if (returnIPAddress) {
            getNodeIPs(action.getStdOutOutput());
        } else {
            getNodeNames(action.getStdOutOutput());
        }
    }

    /**
     * Returns an empty map when the command fails, so every lookup afterwards yields null and the
     * listing fails at the first node.
     */
    private Map<String, String> getNodesURIData() {
        Map<String, String> returnMap = new HashMap<String, String>();

        CMRunChefCommand runChefCommand = new CMRunChefCommand();
        runChefCommand.setCommandLineString(this.commandRetrieveURI);
        runChefCommand.setKnifePath(knifePath);
        runChefCommand.setChefRepoPath(chefRepoPath);
        runChefCommand.initialize();

        Result result = runChefCommand.execute();

        if (!result.isResult()) {
            _log.error("Could not retrieve the Chef Server URI for each node");
            return returnMap;
        }

        try {
            JSONObject obj = new JSONObject(runChefCommand.getStdOutOutput());
            Iterator<?> keys = obj.keys();
            while (keys.hasNext()) {
                String hostname = (String) keys.next();
                String uri = obj.getString(hostname);

                if (uri != null) {
                    returnMap.put(hostname, uri);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return returnMap;
    }

    private void getNodeNames(String data) {
        Map<String, String> results = getNodesAndIP(data);
        Map<String, String> uriData = null;

        // The URI command runs before the null check below, so it is executed even when the search
        // output could not be parsed.
        if (nodesWithUri) {
            uriData = getNodesURIData();
        }

        if (results == null) {
            NodeList = null;
            return;
        }

        // Sized before the loop; an early return sets NodeList to null.
        NodeList = new String[results.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : results.entrySet()) {
            String entryTemplate = "";

            if (nodesWithUri) {
                String uri = uriData.get(entry.getKey());

                // Stops at the first node without a URI; the whole listing fails.
                if (uri == null) {
                    _log.error("There was an error trying to retrieve the uri for "
                            + entry.getKey());
                    NodeList = null;
                    return;
                }

                entryTemplate = entry.getKey() + ":" + uri;
            } else {
                entryTemplate = entry.getKey();
            }
            NodeList[index++] = entryTemplate;
        }
    }

    private void getNodeIPs(String data) {
        Map<String, String> results = getNodesAndIP(data);
        Map<String, String> uriData = null;
        if (nodesWithUri) {
            uriData = getNodesURIData();
        }

        if (results == null) {
            NodeList = null;
            return;
        }

        // The array is sized from the map, so index never runs past its end.
        NodeList = new String[results.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : results.entrySet()) {
            String entryTemplate = "";

            if (nodesWithUri) {
                String uri = uriData.get(entry.getKey());

                if (uri == null) {
                    _log.error("There was an error trying to retrieve the uri for "
                            + entry.getKey());
                    NodeList = null;
                    return;
                }

                entryTemplate = entry.getValue() + ":" + uri;
            } else {
                entryTemplate = entry.getValue();
            }

            NodeList[index++] = entryTemplate;
        }
    }

    /***
     * This function will parse the json data returned from the command line tool.
     * It will save the host name as the key and the IP address as the value
     *
     * @param data String to be parsed
     * @return Map with hostname as key and IP as value
     */
    private Map<String, String> getNodesAndIP(String data) {
        Map<String, String> nodeAndIPList = new HashMap<String, String>();

        try {
            JSONObject obj = new JSONObject(data);
            // Each row is expected as {"hostname": {"ipaddress": "..."}}. A missing rows key, a
            // non-object row or a missing ipaddress throws JSONException, and the whole result
            // becomes null.
            JSONArray arr = obj.getJSONArray("rows");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject ipAddressEntry = arr.getJSONObject(i);
                Iterator<?> keys = ipAddressEntry.keys();
                while (keys.hasNext()) {
                    String hostname = (String) keys.next();

                    _log.info("Found Hostname " + hostname);

                    JSONObject value = ipAddressEntry.getJSONObject(hostname);

                    // A hostname seen in several rows keeps its last IP, so the map can hold fewer
                    // entries than there are rows.
                    nodeAndIPList.put(hostname, value.getString("ipaddress"));
                }
            }

            // Reached only when the whole parse succeeded; a JSON error returns null.
            populateConfigurationRequestObject(nodeAndIPList);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return nodeAndIPList;
    }

    /**
     * The response carries the raw hostname-to-IP map whatever the name, IP or URI options are. It
     * is marked successful before NodeList is built.
     */
    private void populateConfigurationRequestObject(Map<String, String> nodeAndIPList) {
        configReturnResult = new GetChefNodesResponse(nodeAndIPList);
        configReturnResult.setSuccess(true);
    }

}
