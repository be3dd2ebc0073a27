/*
 * Abstract base for configuration-manager actions: configureRequest carries an incoming request,
 * and configReturnResult carries the response that each subclass builds.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.releasecenter.model.cmm.shared.requests.ConfigurationRequest;
import com.beldevex.releasecenter.model.cmm.shared.responses.ConfigurationResponse;

public abstract class CMActionBase extends Action {

    private static final long serialVersionUID = 6909971167546246713L;

    public ConfigurationRequest configureRequest;

    /**
     * Subclasses in this package assign both their success responses and their error responses
     * here.
     */
    public ConfigurationResponse configReturnResult;

}
