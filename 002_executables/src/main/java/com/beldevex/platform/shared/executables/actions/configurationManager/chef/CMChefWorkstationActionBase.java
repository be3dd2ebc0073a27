/*
 * Adds the two inputs that the Chef workstation actions share, the chef-repo directory and the
 * knife location, as required parameters with plain accessors.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ParameterDescriptor;

public abstract class CMChefWorkstationActionBase extends CMActionBase {

    private static final long serialVersionUID = 1L;

    /**
     * The listing actions pass this to CMRunChefCommand unchanged, while CMGetKnifeRBInfo
     * overwrites it in place with the full path to .chef/knife.rb.
     */
    @ParameterDescriptor(
            name = "Chef Repo Directory",
            description = "The directory where knife.rb located.<br><b> Linux/Unix " +
                    "example: {user.home}/chef-repo/.chef <br><b> Windows example: " +
                    "{user.home}\\chef-repo ", nullable = false, out = false, order = 3)
    protected String chefRepoPath = null;

    /**
     * CMGetKnifeRBInfo treats this as a directory and appends knife.bat on Windows, or knife
     * elsewhere, before checking that the file exists.
     */
    @ParameterDescriptor(
            name = "Knife Path",
            description = "The Path of Knife Command including knife.bat for Windows / knife for Linux/Unix",
            out = false,
            in = true,
            nullable = false,
            hidden = false,
            order = 110)
    protected String knifePath;

    public String getChefRepoPath() {
        return chefRepoPath;
    }

    public void setChefRepoPath(final String chefRepoPath) {
        this.chefRepoPath = chefRepoPath;
    }

    public String getKnifePath() {
        return knifePath;
    }

    public void setKnifePath(String knifePath) {
        this.knifePath = knifePath;
    }
}
