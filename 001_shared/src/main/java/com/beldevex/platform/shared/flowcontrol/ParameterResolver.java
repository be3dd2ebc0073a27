package com.beldevex.platform.shared.flowcontrol;

import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

/**
 * Finds a parameter of the flow by its path.
 */
public interface ParameterResolver {

    /**
     * Returns the parameter at the path: keys separated by '/', starting from the flow's root
     * folder (whose key may lead the path).
     *
     * @throws ParametersException when no parameter has that path
     */
    Parameter resolveParameter(String path) throws ParametersException;
}
