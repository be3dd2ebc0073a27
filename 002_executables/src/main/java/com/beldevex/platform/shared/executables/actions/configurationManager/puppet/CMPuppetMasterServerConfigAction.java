/*
 * Rewrites or restores each Puppet environment's manifests/site.pp on the master for the nodes in
 * a request. execute first resolves the environmentpath by running the Puppet executable, then
 * branches on run stage. Stage 0 groups nodes by environment and replaces each site.pp with
 * generated node blocks, keeping the original as site.pp.backup. Stage 1 deletes the generated
 * file and renames the backup back. Both stages build every file path from the field set by
 * setEnvironmentPath and report through configReturnResult. Every branch returns a BooleanResult
 * from the no-argument constructor.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.communication.service.configurationmanagement.PuppetNodeData;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMActionBase;
import com.beldevex.releasecenter.model.cmm.shared.requests.PuppetMasterServerConfigRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.BasePuppetResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CMPuppetMasterServerConfigAction extends CMActionBase{

	private static final long serialVersionUID = 1314049007214114701L;
	private static final String NEW_LINE = "\r\n";
	private static final String GET_ENV_PATH_CMD = "/puppet config print environmentpath";//with Puppet exe path as prefix
	private static final String RENAME_SITEPP_APPENDIX = ".backup";
	/**
	 * Stays null when the command fails or prints nothing, which execute reports as a missing
	 * environment path.
	 */
	private String envrionmentPath = null;
	
	@Override
	public Result execute() {
	    setEnvironmentPath();
		// readLine returns null on empty output, so an executable that prints nothing also lands
		// here.
		if(this.envrionmentPath == null)
		{
		    this.configReturnResult = BasePuppetResponse.getErrorValidationResponse("Cannot find Puppet Server Environment path.");
		    return new BooleanResult();
		}
		else
		{
		    PuppetMasterServerConfigRequest request = (PuppetMasterServerConfigRequest)this.configureRequest;
		    // Stage 0 writes generated manifests and stage 1 undoes them. Stage 1 relies on the
		    // backup made by an earlier stage 0 for the same environments.
		    if(request.getRunStage() == 0) {
		    	_log.info("CMPuppetMasterServerConfigAction. Will backup site.pp and generate a new site.pp!");
		    	List<PuppetNodeData> nodes = request.getPuppetNodes();
                try {
                    this.configureEnvironments(nodes);
                } catch (Exception e) {
                    // Environments rewritten before a failing one stay rewritten; the message is
                    // the RuntimeException text from configureSitePPforEnv.
                    this.configReturnResult = BasePuppetResponse.getErrorValidationResponse(e.getMessage());
                    return new BooleanResult();
                }
                
                this.configReturnResult = new BasePuppetResponse();
                this.configReturnResult.setErrorMessages(null);
                this.configReturnResult.setSuccess(true);
                return new BooleanResult();
            } else if(request.getRunStage() == 1) {
            	_log.info("CMPuppetMasterServerConfigAction. Will restore site.pp!");
            	List<PuppetNodeData> nodes = request.getPuppetNodes();
                try {
                    this.restoreEnvironments(nodes);
                } catch (Exception e) {
                    this.configReturnResult = BasePuppetResponse.getErrorValidationResponse(e.getMessage());
                    return new BooleanResult();
                }
                
                this.configReturnResult = new BasePuppetResponse();
                this.configReturnResult.setErrorMessages(null);
                this.configReturnResult.setSuccess(true);
                return new BooleanResult();
            }
		    // Any other stage value changes no files and leaves configReturnResult as it was.
		    _log.info("CMPuppetMasterServerConfigAction. Not defined yet!");
		    return new BooleanResult();
		}
		
	}
	
    /**
     * Groups nodes by environment name, keeping request order within each group, then writes one
     * site.pp per environment. HashMap iteration gives no fixed order across environments.
     */
    protected void configureEnvironments(List<PuppetNodeData> nodes) {
        
        Map<String, List<PuppetNodeData>> envMap = new HashMap<String, List<PuppetNodeData>>();
        // Classify environments
        for(PuppetNodeData puppetNode: nodes) {
            List<PuppetNodeData> envNodes = envMap.get(puppetNode.getPuppetEnvironment());
            if(null == envNodes) {
                envNodes = new ArrayList<PuppetNodeData>();
                envMap.put(puppetNode.getPuppetEnvironment(), envNodes);
            }
            envNodes.add(puppetNode);
        }
        
        // configure site.pp for each environment
        for(String env: envMap.keySet()) {
            configureSitePPforEnv(env, envMap.get(env));
        }
    }
    
    /**
     * Same grouping as configureEnvironments, so only the environments named in the request are
     * restored.
     */
    protected void restoreEnvironments(List<PuppetNodeData> nodes) {
        
        Map<String, List<PuppetNodeData>> envMap = new HashMap<String, List<PuppetNodeData>>();
        // Classify environments
        for(PuppetNodeData puppetNode: nodes) {
            List<PuppetNodeData> envNodes = envMap.get(puppetNode.getPuppetEnvironment());
            if(null == envNodes) {
                envNodes = new ArrayList<PuppetNodeData>();
                envMap.put(puppetNode.getPuppetEnvironment(), envNodes);
            }
            envNodes.add(puppetNode);
        }
        
        // restore site.pp for each environment
        for(String env: envMap.keySet()) {
            restoreSitePPforEnv(env, envMap.get(env));
        }
    }
	
	protected void configureSitePPforEnv(String env, List<PuppetNodeData> list) {
		
		// backup existing site.pp
		String configureFilePath = this.envrionmentPath + "/" + env + "/manifests/site.pp";
        File originSitppFile = new File(configureFilePath);
        
        File backupSitppFile = new File(configureFilePath + CMPuppetMasterServerConfigAction.RENAME_SITEPP_APPENDIX);
        // The rename is tried only when no backup exists, so running stage 0 twice keeps the first
        // original and just overwrites site.pp. If site.pp is missing and there is no backup, the
        // rename fails and this throws.
        if(!backupSitppFile.exists() && !originSitppFile.renameTo(backupSitppFile))
            throw new RuntimeException(configureFilePath + " cannot be renamed to backup.");
        
        // mapping agent nodes with their roles
        Map<String, Set<String>> roleNodeMapping = new HashMap<String, Set<String>>();
        // Groups roles by agent node name; the HashSet drops a role listed twice for the same
        // node.
        for(PuppetNodeData puppetNode: list) {
            Set<String> mappedNodes = roleNodeMapping.get(puppetNode.getAgentNodeName());
            if(null == mappedNodes) {
            	mappedNodes = new HashSet<String>();
                roleNodeMapping.put(puppetNode.getAgentNodeName(), mappedNodes);
            }
            mappedNodes.add(puppetNode.getRole());
        }
        StringBuilder sb = new StringBuilder();
        // For node web1 with roles role::web and role::db this emits "node 'web1'{", one "include"
        // line per role, then "}", each ending in CRLF. The order of nodes and of roles follows
        // hash iteration.
        for(String mappedNode: roleNodeMapping.keySet()) {
        	Set<String> mappedRoles = roleNodeMapping.get(mappedNode);
            sb.append("node '" + mappedNode + "'" + "{");
            sb.append(CMPuppetMasterServerConfigAction.NEW_LINE);
            for(String role: mappedRoles) {
                sb.append("include ");
                sb.append(role);
                sb.append(CMPuppetMasterServerConfigAction.NEW_LINE);
            }
            sb.append("}");
            sb.append(CMPuppetMasterServerConfigAction.NEW_LINE);
        }
        
        BufferedWriter writer = null;
        try {
        	// FileOutputStream creates site.pp again after the rename, or truncates it when a
        	// backup already existed. The writer uses the platform default charset.
        	writer = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(configureFilePath)));
            writer.write(sb.toString());
            writer.flush();
        } catch (Exception e) {
            throw new RuntimeException("Error configuring site.pp for Environment " + env + ": " + e.getMessage());
        } finally {
        	if(null != writer) try {writer.close();} catch(IOException e){}
        }
	}
	
	protected void restoreSitePPforEnv(String env, List<PuppetNodeData> list) {
		
		// remove modified site.pp 
		String siteppFilePath = this.envrionmentPath + "/" + env + "/manifests/site.pp";
        File siteppFile = new File(siteppFilePath);
        // The generated file is removed first so that the backup can take its name. A missing
        // site.pp makes delete return false and stops the restore before the backup is touched.
        if(!siteppFile.delete())
            throw new RuntimeException(siteppFilePath + " cannot be deleted.");
        
        String siteppbackupFilePath = siteppFilePath + CMPuppetMasterServerConfigAction.RENAME_SITEPP_APPENDIX;
        File siteppbackupFile = new File(siteppbackupFilePath);
        // If this rename fails, site.pp is already gone and only the .backup file remains.
        if(!siteppbackupFile.renameTo(new File(siteppFilePath)))
            throw new RuntimeException(siteppFilePath + " cannot be renamed to backup.");
	}
	
	/**
	 * Runs "<exe>/puppet config print environmentpath" through bash with the executable directory
	 * as $1 and keeps the first line of stdout. Failures are logged and put into
	 * configReturnResult. On a first call the path then stays null, so execute replaces that
	 * response with its own message.
	 */
	protected void setEnvironmentPath() {
		
	    Process process = null;
	    BufferedReader reader = null;
        //Get the Puppet environment path
		String exePath = ((PuppetMasterServerConfigRequest)this.configureRequest).getPuppetExePath();
		String[] command = new String[]{"bash", "-c", "\"$1\"" + CMPuppetMasterServerConfigAction.GET_ENV_PATH_CMD, "bash", exePath};
		try{
		    process = Runtime.getRuntime().exec(command);
		    process.waitFor();
		    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		    String envPath = reader.readLine(); //puppet environment include only one Path
		    this.envrionmentPath =  envPath;
		} catch(Exception e) {
			this._log.error("Failed to set Environment Path:" + e.getMessage());
			this.configReturnResult = BasePuppetResponse.getErrorValidationResponse(e.getMessage());
		} finally {
		    if( null != process ) process.destroy();
		    if(reader != null) try { reader.close();} catch (IOException e){}
		}
	}
}
