/*
 * Holds display names and descriptions, as string constants, for Puppet configuration-management
 * actions and their parameters. These cover server validation, the environment parameter, agent
 * execution, master configuration and listing environments, nodes and roles. They also cover the
 * exit code and output streams of a finished process. Fields declared in an interface are
 * implicitly public static final, so importing or implementing it exposes them directly.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.puppet.constant;

public interface Resource
{
    /**
     * Dot-separated category string; keep the exact spelling, since it is matched as plain text
     * wherever it is compared.
     */
    String CMM_PUPPET = "Configuration Management.Puppet";
        
    String PUPPET_SERVER_VALIDATION = "Validate Puppet Master Server";
    String PUPPET_SERVER_VALIDATION_DESC = "Validate if Puppet Server is installed and running on the Agent Node";
    
    String PUPPET_ENVIRONMENT_DESC = "Puppet Environment name";
    String PUPPET_ENVIRONMENT_NAME = "Puppet Environment";
    
    // execute puppet agent
    String PUPPET_EXEC_AGENT_ACTION_NAME = "CM - Execute Puppet Agent";
    /**
     * Two action names, execute and run, with no matching description of their own; both can pair
     * with the single description below.
     */
    String PUPPET_RUN_AGENT_ACTION_NAME = "CM - Run Puppet Agent";
    String PUPPET_EXEC_PUPPET_AGENT_ACTION_DESC = "Execute puppet agent. This action can only be executed on the nodes managed by puppet master.";


    // puppet master server configuration
    String PUPPET_MASTER_CONFIGURE_ACTION_NAME = "CM - Configure Puppet Master";
    String PUPPET_MASTER_CONFIGURE_DESC = "Configure Puppet Master to be ready for executing puppet agent.";
    
    // return codes
    String PUPPET_RETURN_CODE_NAME = "Puppet Command Return Code";
    
    // get puppet environments
    String PUPPET_GET_ENVIRONMENTS_ACTION_NAME = "CM - Get Puppet Environment List";
    String PUPPET_GET_ENVIRONMENTS_DESC = "List puppet environments";
    
    // get puppet nodes
    String PUPPET_GET_NODES_ACTION_NAME = "CM - Get Puppet node List";
    String PUPPET_GET_NODES_DESC = "List puppet nodes";
    
    // get puppet roles
    String PUPPET_GET_ROLES_ACTION_NAME = "CM - Get Puppet Role List";
    String PUPPET_GET_ROLES_DESC = "List puppet roles in the environment";
    
    
    /**
     * Descriptions for the process exit code and its output streams; the exit-code name is
     * PUPPET_RETURN_CODE_NAME above, while these carry the CHEF_ prefix.
     */
    String CHEF_RETURN_CODE_DESC = "Exit code of the finished process.";
    
        
    String CHEF_CMD_STDOUT_NAME = "Command Standard Output";
    String CHEF_CMD_STDOUT_DESC = "Standard output of the process.";
    
    String CHEF_CMD_STDERR_NAME = "Command Standard Error";
    String CHEF_CMD_STDERR_DESC = "Standard error of the process.";

}
