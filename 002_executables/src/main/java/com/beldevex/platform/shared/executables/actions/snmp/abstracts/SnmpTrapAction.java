/*
 * Sends one SNMP trap built from the action's parameters and leaves the version-specific parts to
 * subclasses. execute works in a fixed order. It runs validateInput, which does the common checks
 * and then the subclass's innerValidateInput. It then opens a session on the chosen transport and
 * calls prepareTarget and sets the destination address. Next it calls preparePDU and applies the
 * optional request ID and error fields. setBindings then reads the bindings from text or a file,
 * and the trap is sent. Failures are caught and returned as a false BooleanResult carrying the
 * message rather than thrown.
 */
package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

import org.apache.commons.io.FileUtils;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public abstract class SnmpTrapAction extends Action {

    @ParameterDescriptor(order = 10, description = "The IP address of the trap receiver", out = false, nullable = false)
    private String destinationIP;

    /**
     * The default of 162 is the standard SNMP trap port.
     */
    @ParameterDescriptor(order = 20, description = "The port of the trap receiver", out = false, nullable = true, defaultValueAsString = "162")
    private Integer destinationPort = 162;

    @ParameterDescriptor(order = 30, description = "The transport protocol", out = false, nullable = true, defaultValueAsString = "udp")
    private TransportProtocol transportProtocol = TransportProtocol.udp;

    /**
     * Takes precedence over variableBindingsPath; setBindings turns each non-empty line into one
     * binding.
     */
    @ParameterDescriptor(order = 40,
            description = "The variable bindings list. " +
                    "Each line defines a single variable binding and must be in the form of: " +
                    "OID TYPE VALUE " +
                    "<br/>String values can contain spaces. " +
                    "For example: " +
                    "<br/>1.3.6.1.4.54 INTEGER 17" +
                    "<br/>1.3.6.1.4.1.2853 STRING a string" +
                    "<br/>The available types are: STRING, COUNTER32, COUNTER64, GAUGE, INTEGER, ADDRESS, OID and TIMETICKS",
            out = false, nullable = true)
    private String variableBindings = null;

    @ParameterDescriptor(order = 50,
            description = "A file path for the variable bindings to be used instead of \"Variable Bindings\"." +
                    "Note that if \"Variable Bindings\" is set then this value is ignored."
            , out = false, nullable = true)
    private String variableBindingsPath;

    /**
     * When left null, execute does not touch the PDU's request ID.
     */
    @ParameterDescriptor(order = 60,
            description = "The request ID", out = false, nullable = true)
    private Integer requestID = null;

    @ParameterDescriptor(order = 70,
            description = "The error index",
            out = false, nullable = true, defaultValueAsString = "0")
    private Integer errorIndex = 0;

    @ParameterDescriptor(order = 80,
            description = "The error status",
            out = false, nullable = true, defaultValueAsString = "0")
    private Integer errorStatus = 0;

    /**
     * Used as the split limit in setBindings: only three parts are produced, so everything after
     * the type word stays in the value, spaces included.
     */
    private static final int TUPLE_SIZE = 3;

    /**
     * Positions of the OID, type and value within a split line.
     */
    private static final int OID_IND = 0;
    private static final int TYPE_IND = 1;
    private static final int VAL_IND = 2;

    /**
     * Returns true only after send returns without throwing. Each error path returns false with
     * the exception message: SnmpException messages are prefixed "Error:" and any other exception
     * "Unexpected error -".
     */
    @Override
    public Result execute() {
        Snmp snmp = null;
        try {
            _log.debug("Validating input");
            // Runs before anything is created, so bad input never opens a transport.
            validateInput();

            // Creates the transport through the enum's mapping class and its no-argument
            // constructor; any failure here lands in the generic Exception handler.
            snmp = new Snmp((TransportMapping) transportProtocol.getTransportMappingClass().newInstance());

            _log.debug("Preparing target");
            // The subclass supplies the version and the credentials or security settings; only the
            // address is set here.
            Target target = prepareTarget();
            target.setAddress(GenericAddress.parse(transportProtocol.name() + ":" + destinationIP + "/" + destinationPort));
            // The only check of the parsed destination: a null address is turned into an
            // SnmpException naming the full address text.
            if (target.getAddress() == null) {
                throw new SnmpException("Bad Destination IP Address: " + transportProtocol.name() + ":" + destinationIP + "/" + destinationPort);
            }

            _log.debug("Preparing PDU");
            PDU pdu = preparePDU();

            // Each optional field is applied only when non-null; otherwise the PDU keeps whatever
            // preparePDU left.
            if(requestID != null)
                pdu.setRequestID(new Integer32(requestID));

            if (errorStatus != null)
                pdu.setErrorStatus(errorStatus);

            if (errorIndex != null)
                pdu.setErrorIndex(errorIndex);

            _log.debug("Processing Variable Bindings");
            // Bindings are appended to the PDU that preparePDU created, after its header fields
            // are set.
            setBindings(pdu);

            _log.info("Sending Trap");
            snmp.send(pdu, target);

        } catch (SnmpException e) {
            _log.error("SnmpException caught.", e);
            return new BooleanResult(false, "Error: " + e.getMessage());
        } catch (Exception e) {
            _log.error("Exception caught", e);
            return new BooleanResult(false, "Unexpected error - " + e.getMessage());
        } finally {
            // A TCP send is only queued for the transport's own thread, and closing stops that
            // thread before it writes, so only the UDP session (sent at once) is closed here.
            if (snmp != null && transportProtocol == TransportProtocol.udp) {
                try {
                    snmp.close();
                } catch (IOException e) {
                    _log.error("Exception caught while closing the SNMP session", e);
                }
            }
        }

        // Reached only when no catch block has returned.
        _log.info("Trap sent successfully");
        return new BooleanResult(true, "Trap sent successfully");
    }

    /**
     * Final, so every subclass gets the shared checks before its own innerValidateInput. At least
     * one binding source must be given. Negative error fields are rejected, while null ones pass.
     */
    protected final void validateInput() throws SnmpException {
        if (variableBindingsPath == null && variableBindings == null) {
            throw new SnmpException("Must fill in variable bindings as an explicit String or specify a file path for the bindings.");
        }

        if (errorStatus != null && errorStatus < 0)
            throw new SnmpException("Error Status must be non-negative");

        if (errorIndex != null && errorIndex < 0)
            throw new SnmpException("Error Index must be non-negative");

        innerValidateInput();
    }

    /**
     * Hook for version-specific checks, called last in validateInput; throwing SnmpException
     * aborts the send with an Error: result.
     */
    protected abstract void innerValidateInput() throws SnmpException;

    /**
     * Must return a new PDU of the right version and type; execute then sets the optional header
     * fields and the bindings on it.
     */
    protected abstract PDU preparePDU();

    /**
     * Must return a target with its version and security set; execute sets the address on it
     * afterwards.
     */
    protected abstract Target prepareTarget();

    /**
     * Reads the bindings line by line from variableBindings, or from the file at
     * variableBindingsPath only when variableBindings is null. It appends one VariableBinding per
     * non-empty line. A bad line aborts with an SnmpException naming the line number and the
     * failing part, and bindings from earlier lines stay in the PDU.
     */
    private void setBindings(PDU pdu) throws SnmpException {
        Scanner scanner;

        if (variableBindings != null)
            scanner = new Scanner(variableBindings);
        else {
            try {
                // A missing or unreadable file becomes an SnmpException with the path, so execute
                // reports it as an Error: result.
                scanner = new Scanner(FileUtils.openInputStream(new File(variableBindingsPath)));
            } catch (IOException e) {
                throw new SnmpException("Bad file Path: " + variableBindingsPath);
            }
        }
        try {
        // Counts every line, empty ones included, so the reported numbers match the lines of the
        // input.
        int i = 1;
        while (scanner.hasNextLine()) {

            String line = scanner.nextLine();
            if (!line.isEmpty()) {
                // Runs of spaces count as one separator. For example "1.3.6.1.4.1.2853 STRING a
                // string" splits into the OID, "STRING" and "a string".
                String[] tuple = line.split(" +", TUPLE_SIZE);

                if (tuple.length != TUPLE_SIZE)
                    throw new SnmpException("Bad format in line " + i + " of variableBindings: [" + line + "].\n" +
                            "Line contains only " + tuple.length + " values.");

                // Each stays null until its step succeeds, so the catch below can tell which of
                // the three parts was bad.
                OID oid = null;
                VariableType variableType = null;
                Variable variable = null;
                try {
                    oid = new OID(tuple[OID_IND]);
                    // Upper-casing lets the type be written in any case; an unknown name makes
                    // valueOf throw.
                    variableType = VariableType.valueOf(tuple[TYPE_IND].toUpperCase());
                    variable = variableType.wrapValue(tuple[VAL_IND]);
                } catch (Exception e) {
                    String error = "";
                    if (oid == null) {
                        error = "[" + tuple[OID_IND] + "] is not a valid OID.";
                    } else if (variableType == null) {
                        error = "[" + tuple[TYPE_IND] + "] is not a valid Variable Type.";
                    } else {
                        error = "[" + tuple[VAL_IND] + "] is not a valid value for Variable Type [" + tuple[TYPE_IND] + "]";
                    }
                    throw new SnmpException("Bad format in line " + i + " of variableBindings: [" + line + "].\n" + error, e);
                }
                // Bindings keep the order of the input lines.
                pdu.add(new VariableBinding(oid, variable));
            }
            ++i;
        }
        } finally {
            // Closing the scanner also closes the file stream it wraps.
            scanner.close();
        }
    }

    public String getDestinationIP() {
        return destinationIP;
    }

    public void setDestinationIP(String destinationIP) {
        this.destinationIP = destinationIP;
    }

    public Integer getDestinationPort() {
        return destinationPort;
    }

    public void setDestinationPort(Integer destinationPort) {
        this.destinationPort = destinationPort;
    }

    public String getVariableBindings() {
        return variableBindings;
    }

    /**
     * While this is non-null, setBindings ignores variableBindingsPath.
     */
    public void setVariableBindings(String variableBindings) {
        this.variableBindings = variableBindings;
    }

    public String getVariableBindingsPath() {
        return variableBindingsPath;
    }

    /**
     * Read only while variableBindings is null.
     */
    public void setVariableBindingsPath(String variableBindingsPath) {
        this.variableBindingsPath = variableBindingsPath;
    }

    public TransportProtocol getTransportProtocol() {
        return transportProtocol;
    }

    public void setTransportProtocol(TransportProtocol transportProtocol) {
        this.transportProtocol = transportProtocol;
    }

    public Integer getRequestID() {
        return requestID;
    }

    public void setRequestID(Integer requestID) {
        this.requestID = requestID;
    }

    public Integer getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(Integer errorIndex) {
        this.errorIndex = errorIndex;
    }

    public Integer getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(Integer errorStatus) {
        this.errorStatus = errorStatus;
    }
}
