package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding child parameters only (a folder).
 */
public class FolderParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public FolderParameter(String key) {
        // Typed as Parameter; the content lives in the child parameters.
        super(key, Parameter.class);
    }
}
