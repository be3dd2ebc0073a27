package com.beldevex.platform.shared.executables.actions.configurationManager.chef.model;

/**
 * The knife.rb settings (or why they could not be read), written as JSON for the configuration manager.
 * Mirrors KnifeRB.
 */
public class KnifeRBJson {

    private String logLevel;
    private String logLocation;
    private String nodeName;
    private String chefServerURL;
    /**
     * This defaults to true, so the settings constructor always gives a valid result.
     */
    private boolean validResult = true;
    private String message;
    private String field;

    /**
     * This is the success form: message and field stay null.
     */
    public KnifeRBJson(String logLevel, String logLocation, String nodeName, String chefServerURL) {
        this.logLevel = logLevel;
        this.logLocation = logLocation;
        this.nodeName = nodeName;
        this.chefServerURL = chefServerURL;
    }

    /**
     * @param field the input field that is wrong
     */
    public KnifeRBJson(boolean validResult, String message, String field) {
        // This form leaves the four settings null. validResult is taken as given, not forced to
        // false.
        this.validResult = validResult;
        this.message = message;
        this.field = field;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public String getLogLocation() {
        return logLocation;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getChefServerURL() {
        return chefServerURL;
    }

    public boolean isValidResult() {
        return validResult;
    }

    public String getMessage() {
        return message;
    }

    public String getField() {
        return field;
    }
}
