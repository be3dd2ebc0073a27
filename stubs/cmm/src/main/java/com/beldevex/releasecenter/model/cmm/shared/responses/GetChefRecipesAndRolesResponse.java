/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.releasecenter.model.cmm.shared.responses;

import java.util.List;

import com.beldevex.liquor.dtos.cmm.integration.RecipeOrRoleDto;

public class GetChefRecipesAndRolesResponse extends ConfigurationResponse {
    private static final long serialVersionUID = 1L;

    private final List<RecipeOrRoleDto> roles;
    private final List<RecipeOrRoleDto> recipes;
    private final List<String> roleNames;
    private final List<String> recipeNames;

    public GetChefRecipesAndRolesResponse(List<RecipeOrRoleDto> roles, List<RecipeOrRoleDto> recipes,
            List<String> roleNames, List<String> recipeNames) {
        this.roles = roles;
        this.recipes = recipes;
        this.roleNames = roleNames;
        this.recipeNames = recipeNames;
        setSuccess(true);
    }

    public List<RecipeOrRoleDto> getRecipes() { return recipes; }
}
