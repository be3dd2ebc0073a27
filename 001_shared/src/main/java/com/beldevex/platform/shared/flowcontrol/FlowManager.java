package com.beldevex.platform.shared.flowcontrol;

/**
 * Gives the steps of the running flow their flow controller. An agent process runs one flow at a
 * time, so all its threads share one controller.
 */
public class FlowManager {

    /**
     * Created once when the class loads and never replaced, so every caller shares it.
     */
    private static final LocalFlowController myFlowController = new LocalFlowController();

    /**
     * The controller of the flow this agent runs.
     */
    public static LocalFlowController getMyFlowController() {
        return myFlowController;
    }
}
