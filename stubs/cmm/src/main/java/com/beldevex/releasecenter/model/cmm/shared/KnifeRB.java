/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared;

import java.io.Serializable;

public class KnifeRB implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String logLevel;
    private final String logLocation;
    private final String nodeName;
    private final String chefServerURL;
    private String chefServer;
    private String chefOrg;
    private boolean validResult;
    private String message;

    public KnifeRB(String logLevel, String logLocation, String nodeName, String chefServerURL) {
        this.logLevel = logLevel;
        this.logLocation = logLocation;
        this.nodeName = nodeName;
        this.chefServerURL = chefServerURL;
    }

    public String getNodeName() { return nodeName; }
    public String getChefServerURL() { return chefServerURL; }
    public String getChefServer() { return chefServer; }
    public void setChefServer(String chefServer) { this.chefServer = chefServer; }
    public String getChefOrg() { return chefOrg; }
    public void setChefOrg(String chefOrg) { this.chefOrg = chefOrg; }
    public void setValidResult(boolean validResult) { this.validResult = validResult; }
    public void setMessage(String message) { this.message = message; }
}
