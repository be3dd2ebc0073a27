/* Stand-in for the configuration-management server's data class of this name: a plain data class with the members the steps call. */
package com.beldevex.liquor.dtos.cmm.integration;

import java.io.Serializable;

public class RecipeOrRoleDtoImpl implements RecipeOrRoleDto, Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String cookBookName;
    private String version;
    private String checkSum;
    private RecipeOrRoleType recipeOrRoleType;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCookBookName() { return cookBookName; }
    public void setCookBookName(String cookBookName) { this.cookBookName = cookBookName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getCheckSum() { return checkSum; }
    public void setCheckSum(String checkSum) { this.checkSum = checkSum; }
    public RecipeOrRoleType getRecipeOrRoleType() { return recipeOrRoleType; }
    public void setRecipeOrRoleType(RecipeOrRoleType recipeOrRoleType) { this.recipeOrRoleType = recipeOrRoleType; }
}
