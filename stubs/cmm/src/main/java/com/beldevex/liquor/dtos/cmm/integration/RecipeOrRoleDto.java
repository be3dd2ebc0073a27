/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.liquor.dtos.cmm.integration;

public interface RecipeOrRoleDto {

    enum RecipeOrRoleType { RECIPE, ROLE }

    String getName();
    String getCookBookName();
    String getVersion();
    String getCheckSum();
    RecipeOrRoleType getRecipeOrRoleType();
}
