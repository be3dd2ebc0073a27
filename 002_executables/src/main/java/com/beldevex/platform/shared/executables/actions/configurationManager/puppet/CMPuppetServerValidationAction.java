/*
 * Checks that the local machine can act as a Puppet server. It refuses Windows, then requires two
 * commands to exit 0: a test that puppet.conf exists in the requested configuration directory, and
 * "puppet master --version" run from the requested executable directory. The outcome lives in
 * configReturnResult; execute returns a true BooleanResult in every branch.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet;

import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.CMChefWorkstationActionBase;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.requests.ValidatePuppetNodeRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.ValidatePuppetNodeResponse;

public class CMPuppetServerValidationAction extends CMChefWorkstationActionBase {
    private static final long serialVersionUID = -5177079202242721406L;

    public Result execute() {
        Result result = new BooleanResult(true);
        ValidatePuppetNodeRequest request = (ValidatePuppetNodeRequest)this.configureRequest;
        this.configReturnResult = new ValidatePuppetNodeResponse();
        
        if(OSUtils.getLocalOSType() == OSType.WINDOWS) {
            this.configReturnResult = ValidatePuppetNodeResponse.getErrorValidationResponse("The Puppet Server cannot be installed on windows OS");
            return result;
        } 
        
        // Runtime.exec(String) splits the string on whitespace and starts no shell, so test runs
        // directly and each whitespace-separated word becomes its own argument.
        String cmd1 = "test -e "+ request.getConfLocation() +"/puppet.conf";
        int exitCode;
        exitCode = getCommandCallResult(cmd1);
        String cmd2 = request.getExecutionLocation()+ "/puppet master --version";
        int exitCode2 = getCommandCallResult(cmd2);
        // Both checks always run. The error text names both commands with their exit codes, where
        // -1 means the process could not be started or was interrupted.
        if((exitCode == 0 )
                && (exitCode2 ==0))
        {
            this.configReturnResult = new ValidatePuppetNodeResponse();
            this.configReturnResult.setSuccess(true);
        }
        else
        {
            this.configReturnResult = ValidatePuppetNodeResponse.getErrorValidationResponse("Exit code of [ " + cmd1 + " ] is " + exitCode + ". Exit code of [ " + cmd2 + " ] is " + exitCode2 + ".");
        }
        return result;
    }
    
    /**
     * Returns the process exit code, or -1 for any exception, including an executable that cannot
     * be started; the process is destroyed afterwards.
     */
    private int getCommandCallResult(String command) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            return process.exitValue();
        } catch (Exception e) {
            return -1;
        } finally {
            if( null != process ) {
                process.destroy();
            }
        }
    }
}
