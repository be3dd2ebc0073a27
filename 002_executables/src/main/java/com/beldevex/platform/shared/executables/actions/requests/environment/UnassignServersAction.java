/*
 * Builds and interprets a request that removes servers from a server type in one environment of
 * one application. The action takes six inputs, each declared through shared descriptor constants.
 * It overrides the hooks of AbstractServerTypeAssignmentAction: createRequest turns the fields
 * into a ServerTypeAssignmentRequest marked AssignmentChange.REMOVE, and processResponse maps any
 * response to a success result. The three error hooks wrap a message in a result from ResultUtils.
 * The fields are the only state, and they must be set before createRequest runs.
 */
package com.beldevex.platform.shared.executables.actions.requests.environment;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.assignment.AssignmentChange;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentRequest;
import com.beldevex.platform.shared.assignment.ServerTypeAssignmentResponse;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.ApplicationNameDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.AsapPasswordDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.AsapUsernameDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.EnvironmentNameDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.ServerIdentifiersDescriptor;
import com.beldevex.platform.shared.executables.actions.requests.environment.descriptors.ServerTypeNameDescriptor;
import com.beldevex.platform.shared.util.results.ResultUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@ActionDescriptor(
        name = "Application Environment - Unassign Servers",
        description = "Unassign servers from a server type in a Beldevex ASAP application environment.",
        category = "Servers in Environment"
)
public class UnassignServersAction extends AbstractServerTypeAssignmentAction
{
    /**
     * Each parameter annotation copies every attribute from one descriptor interface, so changing
     * a descriptor changes every action that references it. The PRIORITY values give this action
     * the order username 1, password 2, application 3, environment 4, server type 5, identifiers
     * 6.
     */
    @ParameterDescriptor(
            name = AsapUsernameDescriptor.NAME,
            description = AsapUsernameDescriptor.DESCRIPTION,
            hidden = AsapUsernameDescriptor.HIDDEN,
            nullable = AsapUsernameDescriptor.NULLABLE,
            in = AsapUsernameDescriptor.IN,
            out = AsapUsernameDescriptor.OUT,
            defaultValueAsString = AsapUsernameDescriptor.DEFAULT_VALUE_STRING,
            order = AsapUsernameDescriptor.PRIORITY
    )
    private String asapUsername;

    /**
     * Read only when asapUsername is non-null; if the password is null at that point, the request
     * gets an empty string instead.
     */
    @ParameterDescriptor(
            name = AsapPasswordDescriptor.NAME,
            description = AsapPasswordDescriptor.DESCRIPTION,
            hidden = AsapPasswordDescriptor.HIDDEN,
            nullable = AsapPasswordDescriptor.NULLABLE,
            in = AsapPasswordDescriptor.IN,
            out = AsapPasswordDescriptor.OUT,
            defaultValueAsString = AsapPasswordDescriptor.DEFAULT_VALUE_STRING,
            order = AsapPasswordDescriptor.PRIORITY
    )
    private Password asapPassword;

    @ParameterDescriptor(
            name = ApplicationNameDescriptor.NAME,
            description = ApplicationNameDescriptor.DESCRIPTION,
            hidden = ApplicationNameDescriptor.HIDDEN,
            nullable = ApplicationNameDescriptor.NULLABLE,
            in = ApplicationNameDescriptor.IN,
            out = ApplicationNameDescriptor.OUT,
            defaultValueAsString = ApplicationNameDescriptor.DEFAULT_VALUE_STRING,
            order = ApplicationNameDescriptor.PRIORITY
    )
    private String applicationName;

    @ParameterDescriptor(
            name = EnvironmentNameDescriptor.NAME,
            description = EnvironmentNameDescriptor.DESCRIPTION,
            hidden = EnvironmentNameDescriptor.HIDDEN,
            nullable = EnvironmentNameDescriptor.NULLABLE,
            in = EnvironmentNameDescriptor.IN,
            out = EnvironmentNameDescriptor.OUT,
            defaultValueAsString = EnvironmentNameDescriptor.DEFAULT_VALUE_STRING,
            order = EnvironmentNameDescriptor.PRIORITY
    )
    private String environmentName;

    @ParameterDescriptor(
            name = ServerTypeNameDescriptor.NAME,
            description = ServerTypeNameDescriptor.DESCRIPTION,
            hidden = ServerTypeNameDescriptor.HIDDEN,
            nullable = ServerTypeNameDescriptor.NULLABLE,
            in = ServerTypeNameDescriptor.IN,
            out = ServerTypeNameDescriptor.OUT,
            defaultValueAsString = ServerTypeNameDescriptor.DEFAULT_VALUE_STRING,
            order = ServerTypeNameDescriptor.PRIORITY
    )
    private String serverTypeName;

    /**
     * Must be non-null when createRequest runs, because Collections.addAll iterates the array;
     * duplicates in it collapse into one entry in the request's set.
     */
    @ParameterDescriptor(
            name = ServerIdentifiersDescriptor.NAME,
            description = ServerIdentifiersDescriptor.DESCRIPTION,
            hidden = ServerIdentifiersDescriptor.HIDDEN,
            nullable = ServerIdentifiersDescriptor.NULLABLE,
            in = ServerIdentifiersDescriptor.IN,
            out = ServerIdentifiersDescriptor.OUT,
            defaultValueAsString = ServerIdentifiersDescriptor.DEFAULT_VALUE_STRING,
            order = ServerIdentifiersDescriptor.PRIORITY
    )
    private String[] serverIdentifiers;


    @Override
    protected Result validateInputs() {
        return null;
    }

    @Override
    protected ServerTypeAssignmentRequest createRequest() {
        // The server-type coordinates and the REMOVE change are fixed at construction; only
        // credentials and identifiers are added afterwards.
        ServerTypeAssignmentRequest serverTypeAssignmentRequest = new ServerTypeAssignmentRequest(applicationName, environmentName, serverTypeName, AssignmentChange.REMOVE);

        // Credentials are attached only when a username is given; with a null username the request
        // carries neither username nor password, whatever asapPassword holds.
        if (asapUsername != null) {
            serverTypeAssignmentRequest.setAsapUsername(asapUsername);
            // A username without a password sends the empty string, so the request never pairs a
            // username with a null password.
            serverTypeAssignmentRequest.setAsapPassword(asapPassword != null ? asapPassword.getPassword() : "");
        }

        // Copying into a HashSet drops duplicates and order: {"web1", "web2", "web1"} becomes a
        // two-element set with no fixed iteration order.
        Set<String> serverIdentifiersSet = new HashSet<>();
        Collections.addAll(serverIdentifiersSet, serverIdentifiers);
        serverTypeAssignmentRequest.setServerIdentifiers(serverIdentifiersSet);

        return serverTypeAssignmentRequest;
    }

    @Override
    protected Result processResponse(ServerTypeAssignmentResponse response) {
        // The response is not inspected; this hook always yields the success result.
        return createSuccessResult();
    }

    private BooleanResult createSuccessResult() {
        // For server type app-tier in environment qa of application shop the message reads
        // "Successfully unassigned servers from server type [app-tier] in environment [qa] of
        // application [shop]."; null fields print as null.
        return new BooleanResult(true, String.format("Successfully unassigned servers from server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName));
    }

    /**
     * Shared summary line for all three error results below, built from the same three names as
     * the success message.
     */
    private String createGeneralErrorMessage() {
        return String.format("Failed to unassign servers from server type [%s] in environment [%s] of application [%s].", serverTypeName, environmentName, applicationName);
    }

    @Override
    protected Result createUnexpectedErrorResult(String errorMessage) {
        // The general summary is paired with the caller's message as the detail of an internal
        // error result.
        return ResultUtils.createInternalErrorResult(createGeneralErrorMessage(), errorMessage);
    }

    @Override
    protected Result createAuthenticationErrorResult(String errorMessage) {
        // The summary is paired with the configured ASAP username, which is null when none was
        // given.
        return ResultUtils.createAuthenticationErrorResult(createGeneralErrorMessage(), asapUsername);
    }

    @Override
    protected Result createValidationErrorResult(String errorMessage) {
        // The summary is paired with the caller's message as a validation error result.
        return ResultUtils.createValidationErrorResult(createGeneralErrorMessage(), errorMessage);
    }


    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public void setEnvironmentName(String environmentName) {
        this.environmentName = environmentName;
    }

    public String getServerTypeName() {
        return serverTypeName;
    }

    public void setServerTypeName(String serverTypeName) {
        this.serverTypeName = serverTypeName;
    }

    public String getAsapUsername() {
        return asapUsername;
    }

    public void setAsapUsername(String asapUsername) {
        this.asapUsername = asapUsername;
    }

    public Password getAsapPassword() {
        return asapPassword;
    }

    public void setAsapPassword(Password asapPassword) {
        this.asapPassword = asapPassword;
    }

    /**
     * Returns the stored array itself, so a caller that edits it changes what createRequest later
     * reads.
     */
    public String[] getServerIdentifiers() {
        return serverIdentifiers;
    }

    /**
     * Stores the caller's array without copying; later edits by the caller reach createRequest.
     */
    public void setServerIdentifiers(String[] serverIdentifiers) {
        this.serverIdentifiers = serverIdentifiers;
    }
}
