/*
 * Lists the recipes of one Chef environment and the roles by running two knife commands, then
 * publishes them as string arrays and a response object. execute validates the environment name,
 * then calls getRecipes, getRoles and processData in that order. The DTO list fields carry parsed
 * data from the fetch methods to processData, which fills the output arrays and the inherited
 * configReturnResult.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.liquor.dtos.cmm.integration.RecipeOrRoleDto;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.constant.Resource;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.util.Utils;
import com.beldevex.releasecenter.model.cmm.shared.responses.GetChefRecipesAndRolesResponse;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CMGetRolesAndRecipesForEnvironmentAction extends CMChefWorkstationActionBase {

	private static final long serialVersionUID = 5122552572673277696L;
	@ParameterDescriptor(name = Resource.CHEF_ENVIRONMENT_NAME, description = Resource.CHEF_ENVIRONMENT_DESC, order = 10, in = true, out = false, nullable = false)
	private String environment;
	  
	@ParameterDescriptor(name = Resource.CHEF_ROLES_LIST_NAME, description = Resource.CHEF_ROLES_LIST_DESC, order = 30, in = false, out = true, nullable = true)
	private String[] roleList;
	  
	@ParameterDescriptor(name = Resource.CHEF_RECIPE_LIST_NAME, description = Resource.CHEF_RECIPE_LIST_DESC, order = 40, in = false, out = true, nullable = true)
	private String[] recipeList;
	  
	/**
	 * Has no environment placeholder, so the role list is not filtered by environment.
	 */
	private final String commandRoles = "knife role list --format=json";

	/**
	 * The %s receives the environment name in getCommandRecipes, so the name must pass
	 * ENVIRONMENT_NAME_PATTERN before this command is run.
	 */
	private final String commandRecipes = "knife ca recipes -E %s";

	/**
	 * Must match the whole string and allows only letters, digits, underscore and hyphen: "dev-01"
	 * passes, while "dev 01" or "dev;ls" fails.
	 */
	private static final Pattern ENVIRONMENT_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");
	
	private List<RecipeOrRoleDto> roleDtoList;
	
	private List<RecipeOrRoleDto> recipeDtoList;

	public String getCommandRecipes() {
		return String.format(commandRecipes, environment);
	}

	public String getCommandRoles() {
		return commandRoles;
	}

	@Override
	public Result execute() {
		if (environment == null || environment.isEmpty()) {
				return new BooleanResult(false,
					"Environment Cannot be empty");
		} else if (!ENVIRONMENT_NAME_PATTERN.matcher(environment).matches()) {
			return new BooleanResult(false,
					"Invalid environment name: " + environment);
		} else if (!getRecipes()
				|| !getRoles()) {
			// Recipes are fetched first and || short-circuits, so roles are never requested when
			// the recipe fetch fails.
			return new BooleanResult(false,
					"Could not retrieve roles or recipes");
		} else if (!processData()) {
			return new BooleanResult(false, "Error Proccessing Data");
		} else {
			// processData assigns both arrays, as zero-length when a list is empty, so neither is
			// null here.
			return new BooleanResult(true, String.format("Retrieved %s roles and %s recipes", roleList.length, recipeList.length));
		}
	}

	private boolean processData() {
		// Returns false without touching the arrays or configReturnResult when either fetch left
		// its list unset.
		if (recipeDtoList == null || roleDtoList == null){
			return false;
		}
		if (recipeDtoList != null && recipeDtoList.size() > 0) {
			 recipeList = new String[recipeDtoList.size()];
			
			 int index = 0;
			for (RecipeOrRoleDto dto : recipeDtoList) {
				// An entry of the wrong type is only logged, and index still advances, so array
				// slot i always corresponds to DTO i.
				if (dto.getRecipeOrRoleType() != RecipeOrRoleDto.RecipeOrRoleType.RECIPE) {
					_log.error("MISMATCH! Trying to parse a recipe as a role!");
				} else {
					String cookBookName = dto.getCookBookName() == null ? "" : dto.getCookBookName();

					String recipeName = dto.getName() == null ? "" : dto.getName();
					String version = dto.getVersion() == null ? "" : dto.getVersion();
					String checksum = dto.getCheckSum() == null ? "" : dto.getCheckSum();
					
					// Null parts become empty strings: cookbook apache, recipe default, version
					// 1.0.0 and a null checksum give "apache::default::1.0.0::".
					String recipeString = String.format("%s::%s::%s::%s", cookBookName, recipeName, version, checksum);
					recipeList[index] = recipeString;
				}
			index++;
			}
		}
		else{
			recipeList =  new String[0];
		}
		if (roleDtoList != null && roleDtoList.size() > 0) {
			roleList = new String[roleDtoList.size()];
			int index = 0;
			for (RecipeOrRoleDto dto : roleDtoList) {
				if (dto.getRecipeOrRoleType() != RecipeOrRoleDto.RecipeOrRoleType.ROLE) {
					_log.error("MISMATCH! Trying to parse a role as a recipe!");
				} else {
					// Roles keep only the name, and no version or checksum is added.
					roleList[index] = dto.getName();
				}
			index++;
			}
		}
		else{
			roleList =  new String[0];
		}
		// The response holds both the DTO lists and list views of the formatted string arrays.
		configReturnResult = new GetChefRecipesAndRolesResponse(roleDtoList, recipeDtoList, Arrays.asList(roleList), Arrays.asList(recipeList));
		return true;
	}

	/**
	 * Runs the recipe command through CMRunChefCommand with this action's knife and repo paths and
	 * parses stdout into recipeDtoList. Returns false on a failed result or empty output, leaving
	 * the list unparsed.
	 */
	private boolean getRecipes() {
		CMRunChefCommand runChefCommand = new CMRunChefCommand();
		runChefCommand.setCommandLineString(getCommandRecipes());
		runChefCommand.setKnifePath(knifePath);
		runChefCommand.setChefRepoPath(chefRepoPath);
		runChefCommand.initialize();
		Result result = runChefCommand.execute();

		if (!result.isResult() || runChefCommand.getStdOutOutput() == null
				|| runChefCommand.getStdOutOutput().isEmpty()) {
			return false;
		}
		recipeDtoList = Utils.parseRecipes(runChefCommand.getStdOutOutput());
		_log.info(String.format("Retrieved %s recipes", recipeDtoList.size()));
		return true;
	}

	/**
	 * Same flow as getRecipes, with the role command and Utils.parseRoles filling roleDtoList.
	 */
	private boolean getRoles() {
		CMRunChefCommand runChefCommand = new CMRunChefCommand();
		runChefCommand.setCommandLineString(getCommandRoles());
		runChefCommand.setKnifePath(knifePath);
		runChefCommand.setChefRepoPath(chefRepoPath);
		runChefCommand.initialize();
		Result result = runChefCommand.execute();

		if (!result.isResult() || runChefCommand.getStdOutOutput() == null
				|| runChefCommand.getStdOutOutput().isEmpty()) {
			return false;
		}
		 roleDtoList = Utils.parseRoles(runChefCommand
					.getStdOutOutput());
		 	_log.info(String.format("Retrieved %s roles", roleDtoList.size()));
			return true;
	}
}
