/*
 * Sends a version 1 trap. prepareTarget gives a community target for version 1. preparePDU builds
 * a PDUv1 whose enterprise, generic and specific trap types and timestamp come from optional
 * parameters, and sets the agent address to the local host's address. innerValidateInput only
 * rejects a negative timestamp, and each unset optional parameter leaves the PDUv1 default in
 * place.
 */
package com.beldevex.platform.shared.executables.actions.snmp.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpException;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpTrapAction;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

@ActionDescriptor(
        name = "Send SNMPv1 Trap",
        description = "Sends an SNMPv1 Trap to a designated IP address.",
        category = "SNMP")
public class SNMPv1Trap extends SnmpTrapAction {

    /**
     * Becomes the PDU's enterprise OID when set.
     */
    @ParameterDescriptor(order = 90, description = "The sender OID", out = false, nullable = true)
    private String senderOID;

    /**
     * Sent as the community string when set; when null, the target keeps CommunityTarget's default
     * community.
     */
    @ParameterDescriptor(order = 100, description = "The community passphrase", out = false, nullable = true)
    private Password communityPassphrase = null;

    @ParameterDescriptor(order = 110, description = "The trap generic type", out = false, nullable = true)
    private Integer trapGenericType;

    @ParameterDescriptor(order = 120, description = "The trap specific type", out = false, nullable = true)
    private Integer trapSpecificType;

    /**
     * Must be non-negative when given; innerValidateInput checks this.
     */
    @ParameterDescriptor(order = 130, description = "The trap timestamp", out = false, nullable = true)
    private Long timestamp;

    private static final long serialVersionUID = 8601782504989654728L;

    @Override
    protected void innerValidateInput() throws SnmpException {
        if (timestamp != null && timestamp < 0)
            throw new SnmpException("Bad timestamp: " + timestamp + ". timestamp must be non-negative.");
    }

    @Override
    protected PDU preparePDU() {
        PDUv1 pdu = new PDUv1();
        // V1TRAP selects the version 1 trap format, whose header carries the enterprise, agent
        // address and trap type fields set below.
        pdu.setType(PDU.V1TRAP);

        try {
            // Uses the address the local host name resolves to. If it cannot be resolved, only a
            // warning is logged, the trap is still built, and the agent address stays at its
            // default.
            pdu.setAgentAddress(new IpAddress(InetAddress.getLocalHost()));
        } catch (UnknownHostException e) {
            _log.warn("Cannot resolve host ip", e);
        }

        if (senderOID != null)
            pdu.setEnterprise(new OID(senderOID));

        // Each field is set only when given, so null inputs keep the PDUv1 defaults.
        if (trapGenericType != null)
            pdu.setGenericTrap(trapGenericType);

        if (trapSpecificType != null)
            pdu.setSpecificTrap(trapSpecificType);

        if (timestamp != null)
            pdu.setTimestamp(timestamp);

        return pdu;
    }

    @Override
    protected Target prepareTarget() {
        CommunityTarget target = new CommunityTarget();
        // Version 1 here must match the PDUv1 that preparePDU returns.
        target.setVersion(SnmpConstants.version1);
        if (communityPassphrase != null)
            target.setCommunity(new OctetString(communityPassphrase.getPassword()));
        return target;
    }

    public String getSenderOID() {
        return senderOID;
    }

    public void setSenderOID(String senderOID) {
        this.senderOID = senderOID;
    }

    public Password getCommunityPassphrase() {
        return communityPassphrase;
    }

    public void setCommunityPassphrase(Password communityPassphrase) {
        this.communityPassphrase = communityPassphrase;
    }

    public Integer getTrapGenericType() {
        return trapGenericType;
    }

    public void setTrapGenericType(Integer trapGenericType) {
        this.trapGenericType = trapGenericType;
    }

    public Integer getTrapSpecificType() {
        return trapSpecificType;
    }

    public void setTrapSpecificType(Integer trapSpecificType) {
        this.trapSpecificType = trapSpecificType;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }
}
