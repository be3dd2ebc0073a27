package com.beldevex.platform.shared.flowcontrol;

/**
 * What a step may ask of the flow it runs in.
 */
public interface FlowManagerWrapper {

    /**
     * The resolver over the parameters of the step's flow.
     */
    ParameterResolver getMyParameterResolver();
}
