/*
 * Holds the display names, descriptions and message strings for the Chef configuration-management
 * actions, grouped by action in the comment blocks. Members of an interface are implicitly public
 * static final, so each entry is a compile-time String constant that annotations such as
 * @ParameterDescriptor can use. CMGetRolesAndRecipesForEnvironmentAction uses them this way for
 * its environment, role and recipe parameters.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef.constant;

public interface Resource {

	/**
	 * Each *_NAME or plain key is the label a parameter shows, and its *_DESC partner is the help
	 * text. The two are paired by name only.
	 */
	String KNIFE_PATH = "Knife Path";
	String KNIFE_PATH_DESC = "The Path of Knife Command including knife.bat for Windows / knife for Linux/Unix";
	String CHEF_REPO_HOME = "Chef Repo Directory";
	/**
	 * Descriptions may contain HTML <br> and <b> tags, and {user.home} is literal text that this
	 * interface does not substitute.
	 */
	String CHEF_REPO_HOME_DESC = "The directory where knife.rb located.<br><b> Linux/Unix example: {user.home}/chef-repo/.chef " + 
		"<br><b> Windows example: {user.home}\\chef-repo ";
	
	/*
	 * Chef -  Get Knife RB related resource
	 */	
	String CMM_CHEF = "Configuration Management.Chef";
	/**
	 * Action names begin with "CM - ", matching the names quoted inside the manual bootstrap
	 * descriptions below.
	 */
	String CHEF_GET_KNIFE_RB_ACTION_NAME = "CM - Get KnifeRB";
	String CHEF_GET_KNIFE_RB_ACTION_DESC = "Reads and parses the Knife.rb file to get Chef related information.";

	/*
	 * Chef - Run Chef Command related resource
	 */	
	String CHEF_RUN_CHEF_COMMAND_ACTION_NAME = "CM - Run Chef Command";
	String CHEF_RUN_CHEF_COMMAND_ACTION_DESC = "Run Chef command.";
	String CMD_GET_INSTALL_CHEFCLIENT = "Command To Get and Install Chef-Client";
	String CMD_GET_INSTALL_CHEFCLIENT_DESC = "Command to get and install Chef-Client from opscode.";

	String WORKING_FOLDER = "Working Folder";
	String WORKING_FOLDER_DESC = "The path that Chef command will be executed from. If running the Chef Knife command, the path is the Chef repo path.";
	String CHEF_COMMAND = "Chef Command";
	String CHEF_COMMAND_DESC = "Chef command to be executed.";
	/**
	 * The retry descriptions give the wait unit as milliseconds, but neither the count nor the
	 * wait value is defined here.
	 */
	String RE_TRY_COUNT = "Retry Count";
	String RE_TRY_COUNT_DESC = "Number of retry when command return null.";
	String RE_TRY_WAIT_TIME = "Retry Wait Time";
	String RE_TRY_WAIT_TIME_DESC = "Time (millisecond) to wait between command executions.";

	/*
	 * Chef - Manual Bootstrap Workstation Side related resource
	 */	
	String CHEF_MANUAL_BOOTSTRAP_WORKSTATION_SIDE_ACTION_NAME = "CM - Manual Bootstrap Chef Client - workstation side";
	/**
	 * The description names both bootstrap actions by their exact display strings, so renaming
	 * either CHEF_MANUAL_BOOTSTRAP_*_ACTION_NAME means editing these texts as well.
	 */
	String CHEF_MANUAL_BOOTSTRAP_WORKSTATION_SIDE_ACTION_DESC ="Manually bootstrap Chef client - Retrieve security related information from Chef workstation and create a Chef client. " +
		"In order to bootstrap Chef client manually, user need to execute the action 'CM - Manual Bootstrap Chef Client - workstation side' " +
		"and then action 'CM - Manual Bootstrap Chef Client - client side'.";
	String CHEF_MANUAL_BOOTSTRAP_CLIENT_SIDE_ACTION_NAME = "CM - Manual Bootstrap Chef Client - client side";
	String CHEF_MANUAL_BOOTSTRAP_CLIENT_SIDE_ACTION_DESC = "Manually bootstrap Chef client - tasks perform on Chef client node. " +
		"In order to bootstrap Chef client manually, user need to execute the action 'CM - Manual Bootstrap Chef Client - workstation side' " + 
		"and then action 'CM - Manual Bootstrap Chef Client - client side'.";
	
	String CHEF_CLIENT_NODE_NAME = "Chef Client Node Name";
	String CHEF_CLIENT_NODE_NAME_DESC = "Chef client node name.";
	/**
	 * These are labels for the output values of a run command: its exit code, stdout and stderr.
	 */
	String CHEF_RETURN_CODE_NAME = "Chef Command Return Code";
	String CHEF_RETURN_CODE_DESC = "Exit code of the finished process.";
	String CHEF_CMD_STDOUT_NAME = "Command Standard Output";
	String CHEF_CMD_STDOUT_DESC = "Standard output of the process.";
	String CHEF_CMD_STDERR_NAME = "Command Standard Error";
	String CHEF_CMD_STDERR_DESC = "Standard error of the process.";
	/**
	 * Only labels for the PEM content parameters are defined here, and these constants hold no key
	 * material.
	 */
	String CHEF_VALIDATOR_PEM_FILE_CONTENT_NAME = "Chef Workstation validator.pem File Content";
	String CHEF_VALIDATOR_PEM_FILE_CONTENT_DESC = "Chef workstation validator.pem file content.";
	String CHEF_VERSION_NAME = "Chef Version";
	String CHEF_VERSION_DESC = "The Chef version.";
	
	String CHEF_SERVER_NAME = "Chef Server"; 
	String CHEF_SERVER_DESC = "Chef server host name";
	
	String CHEF_SERVER_URL_NAME = "Chef Server URL";
	String CHEF_SERVER_URL_DESC = "Chef server URL. for example: https://chef_server_hostname:443 or https://chef_server_hostname/organizations/xxx";
	
	String CHEF_CLIENT_NAME = "Chef Client"; 
	String CHEF_CLIENT_DESC = "The Chef client host name.";
	String CHEF_VALIDATION_PEM_FILE_CONTENT_NAME = "Validation PEM file Content";
	String CHEF_VALIDATION_PEM_FILE_CONTENT_DESC = "The validation pem file content.";
	String CHEF_CLIENT_PEM_FILE_CONTENT_NAME = "client.pem File Content";
	String CHEF_CLIENT_PEM_FILE_CONTENT_DESC = "The client.pem file content.";
	
	/**
	 * These four codes hold their own constant name as the value, unlike the human-readable
	 * entries around them, so comparing by value and comparing by name agree.
	 */
	String UNABLE_TO_INSTALL_KNIFE_PLUGIN = "UNABLE_TO_INSTALL_KNIFE_PLUGIN";
	String KNIFE_FILE_TOO_LARGE = "KNIFE_FILE_TOO_LARGE";
	String NO_KNIFE_RB = "NO_KNIFE_RB";
	String NO_KNIFE_EXEC = "NO_KNIFE_EXEC";
	
	/**
	 * Full-sentence failure messages rather than labels.
	 */
	String CHEF_CLIENT_EXIST_ALREADY = "Failed to perform manual bootstrap steps on Chef workstation side as the Chef client already exist for this node.";
	String CHEF_FAIL_TO_BOOTSTRAP_ON_WORKSTATION_SIDE = "Failed to perform manual bootstrap steps on Chef workstation side.";
	
	/*
	 * Chef - Get Chef Node List related resource
	 */
	String CHEF_GET_CHEF_NODE_LIST_ACTION_NAME = "CM - Get Chef Node List";
	String CHEF_GET_CHEF_NODE_LIST_ACTION_DESCRIPTION = "Retrieve a list of chef nodes from a chef workstation";
	
	String NODE_LIST = "Nodes";
	/**
	 * The example shows two output formats, plain names and name: uri pairs, chosen by the
	 * with-uri flag below.
	 */
	String NODE_LIST_DESC = "Name of the nodes seperated by comma(,) <br><b> example : [hostname1, hostname2] " +
	"<br><b> example with uri option : [hostname1: https://hostname1, hostname2: https://hostname2]";
	
	String NODE_LIST_WITHURI = "Nodes with uri";
	String NODE_LIST_WITHURI_DESC = "Select true to get the name of the nodes with complete uri";
	
	String NODE_LIST_RETURN_WITH_IP_NAME = "Return IP Addresses";
	String NODE_LIST_RETURN_WITH_IP_DESC = "Return IP Addresses instead of the node name";
	
	/**
	 * The environment list entries mirror the node list ones, with a with-uri flag and a
	 * comma-separated result.
	 */
	String CHEF_GET_ENVIRONMENTLIST_ACTION_NAME = "CM - Get Environment List";
	String CHEF_GET_ENVIRONMENTLIST_ACTION_DESC = "View list of environments";
	
	String ENVIRONMENT_LIST_WITHURI = "Environments with uri";
	String ENVIRONMENT_LIST_WITHURI_DESC = "Select true to get the list of environments with complete uri";
	
	String ENVIRONMENT_LIST = "Environments";
	String ENVIRONMENT_LIST_DESC = "List of environments seperated by comma(,) <br><b> example : [Environment1, Environment2] " +
	"<br><b> example with uri option : [Environment1: https://Chef-Server-hostname/environments/Environment1, Environment2: https://Chef-Server-hostname/environments/Environment2]";
	
	/**
	 * The recipe description limits recipes to one environment while the role description does
	 * not. This matches the two knife commands of the get-roles-and-recipes action.
	 */
	String CHEF_GET_ROLES_AND_RECIPES_NAME = "CM - Get Roles and Recipes";
	String CHEF_GET_ROLES_AND_RECIPES_DESC = "Retrieve a list of the roles and recipes for a given environment";
	
	String CHEF_ROLES_LIST_NAME = "List of Roles";
	String CHEF_ROLES_LIST_DESC = "The list of roles on the system";
	
	String CHEF_RECIPE_LIST_NAME = "List of Recipes";
	String CHEF_RECIPE_LIST_DESC = "The list of recipes on the system for a given environment";
	
	/**
	 * Two separate run-list action names exist, CHEF_EXECUTE_RUNLIST_ACTION_NAME and
	 * CHEF_EXEC_RUNLIST_ACTION_NAME, with different texts. Check which one an action references
	 * before editing.
	 */
	String CHEF_EXECUTE_RUNLIST_ACTION_NAME = "CM - Execute Chef Run List";
	String CHEF_EXECUTE_RUNLIST_ACTION_DESC = "Execute a runlist on a Chef Node";
	
	String CHEF_RUN_LIST_NAME = "Chef RunList";
	String CHEF_RUN_LIST_DESC = "The run list to run on a Chef Node";
	
	/**
	 * CHEF_ENVIRONMENT_NAME and CHEF_ENVIRONMENT hold the same text, "Chef Environment". The
	 * get-roles-and-recipes action pairs CHEF_ENVIRONMENT_NAME with CHEF_ENVIRONMENT_DESC.
	 */
	String CHEF_ENVIRONMENT_NAME = "Chef Environment";
	
	/*
	 * CHEF - Execute Chef Run_List Action
	 */
	String CHEF_EXEC_RUNLIST_ACTION_NAME = "CM - Execute Chef Run_List";
	String CHEF_EXEC_RUNLIST_ACTION_DESC = "Execute Chef Run_List. This action can only be executed on the nodes managed by Chef server.";

	String RUNLIST_ITEM = "Run List Item";
	/**
	 * The examples show three item forms, role[...], recipe[...] and a bare COOKBOOK::RECIPE_NAME,
	 * separated by commas.
	 */
	String RUNLIST_ITEM_DESC = "The comma separated list of roles and/or recipes to be added to the Run List. " + 
		"Examples: role[ROLE_NAME]; recipe[COOKBOOK::RECIPE_NAME]; recipe[COOKBOOK::RECIPE_NAME],COOKBOOK::RECIPE_NAME,role[ROLE_NAME].";
	String CHEF_ENVIRONMENT = "Chef Environment";
	String CHEF_ENVIRONMENT_DESC = "Chef Environment of the Node";
	/**
	 * The YES in this text is the value name used by OverwriteRunListEnum.
	 */
	String OVERWRITE_RUNLIST_ITEM = "Over Write";
	String OVERWRITE_RUNLIST_ITEM_DESC = "Permanently replace the current run-list if set to YES.";
	
	String CHEF_CLIENT_ERROR_MSG_NAME = "Chef-client Error";
	String CHEF_CLIENT_ERROR_MSG_DESC = "The error message returned from chef-client command";
	
	/**
	 * These are labels for what a chef-client run reports back: its error message and its run id.
	 */
	String CHEF_RUN_ID_NAME = "Chef RUN-ID";
	String CHEF_RUN_ID_DESC = "Chef run id created after chef-client is executed.";
	
	/**
	 * Result messages for the two manual bootstrap halves, with one fail text and one success text
	 * each.
	 */
	String CHEF_MANUAL_BOOTSTRAP_WORKSTATION_SIDE_FAIL = "Manual bootstrap Chef client - workstation side has failed.";
	String CHEF_MANUAL_BOOTSTRAP_WORKSTATION_SIDE_SUCCESS = "Manual bootstrap Chef client - workstation side finished successfully.";

	String CHEF_MANUAL_BOOTSTRAP_CLIENT_SIDE_FAIL = "Manual bootstrap Chef client - client side has failed.";
	String CHEF_MANUAL_BOOTSTRAP_CLIENT_SIDE_SUCCESS = "Manual bootstrap Chef client - client side finished successfully.";
	
	
	/**
	 * The full URL is described as read from knife.rb, unlike the CHEF_SERVER_NAME host-name
	 * entry.
	 */
	String CHEF_SERVER_FULL_URL_NAME = "Complete Chef Server URL";
	String CHEF_SERVER_FULL_URL_DESC = "The Complete Chef Server URL from Knife RB";
	
	String GET_CHEF_SERVER_FROM_NODE_NAME = "CM - Get Chef Server from node";
	/**
	 * The description states the value is null when the machine is not connected or is not a node.
	 */
	String GET_CHEF_SERVER_FROM_NODE_DESC = "Retrieve the Chef Server URL from the Chef Node. Null if not connected or not a node";
	
	String CHEF_CLIENT_RB_LOCATION_NAME = "Client RB Override";
	/**
	 * This is an optional override of the client.rb location, and this interface does not define
	 * the default path.
	 */
	String CHEF_CLIENT_RB_LOCATION_DESC = "Override the default location for client.rb";

}
