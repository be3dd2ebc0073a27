/*
 * Resolves '/'-separated parameter paths by walking the child maps from the flow controller's root
 * folder, fetched anew on each call.
 */
package com.beldevex.platform.shared.flowcontrol;

import com.beldevex.platform.shared.parameter.Parameter;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;

/**
 * {@link FlowManagerWrapper} over the flow of {@link FlowManager#getMyFlowController()}.
 */
public class FlowManagerWrapperImpl implements FlowManagerWrapper {

    @Override
    public ParameterResolver getMyParameterResolver() {
        return new ParameterResolver() {
            @Override
            public Parameter resolveParameter(String path) throws ParametersException {
                Parameter root = FlowManager.getMyFlowController().getParameters();
                // A null path yields no keys and so returns the root itself.
                String[] keys = path == null ? new String[0] : path.split("/");
                // A leading root key is skipped: 'root/db/url' and 'db/url' both walk db then url,
                // and 'root' alone returns the root, not a child named root; 'root/root' reaches
                // that child.
                int start = keys.length > 0 && keys[0].equals(root.getKey()) ? 1 : 0;
                Parameter current = root;
                for (int i = start; i < keys.length; i++) {
                    Parameter child = current.getChildParameters().get(keys[i]);
                    if (child == null) {
                        throw new ParametersException("No parameter [" + path + "] in the flow: [" + keys[i] + "] is not in ["
                                + current.getKey() + "]");
                    }
                    current = child;
                }
                return current;
            }
        };
    }
}
