/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.requests;

import java.util.List;

import com.beldevex.platform.shared.communication.service.configurationmanagement.PuppetNodeData;

public class PuppetMasterServerConfigRequest extends GetPuppetEnvironmentsRequest {
    private static final long serialVersionUID = 1L;

    private int runStage;
    private List<PuppetNodeData> puppetNodes;

    public int getRunStage() { return runStage; }
    public void setRunStage(int runStage) { this.runStage = runStage; }
    public List<PuppetNodeData> getPuppetNodes() { return puppetNodes; }
    public void setPuppetNodes(List<PuppetNodeData> puppetNodes) { this.puppetNodes = puppetNodes; }
}
