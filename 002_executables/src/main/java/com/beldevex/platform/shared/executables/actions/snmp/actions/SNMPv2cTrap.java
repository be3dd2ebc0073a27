/*
 * Sends a version 2c trap. It uses a plain PDU typed as TRAP and a community target for version
 * 2c, with an optional community string. There is no extra validation; everything else comes from
 * SnmpTrapAction.
 */
package com.beldevex.platform.shared.executables.actions.snmp.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpException;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpTrapAction;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Target;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;

@ActionDescriptor(
        name = "Send SNMPv2c Trap",
        description = "Sends an SNMPv2c Trap to a designated IP address.",
        category = "SNMP")
public class SNMPv2cTrap extends SnmpTrapAction {

    @ParameterDescriptor(order = 90, description = "The community passphrase", out = false, nullable = true)
    private Password communityPassphrase = null;

    private static final long serialVersionUID = -8211763187784286157L;

    /**
     * No check beyond those in the base class applies to version 2c.
     */
    @Override
    protected void innerValidateInput() throws SnmpException {
        //NO-OP
    }

    @Override
    protected PDU preparePDU() {
        PDU pdu = new PDU();
        // Only the type is set here; SnmpTrapAction.execute adds the destination, header fields
        // and bindings.
        pdu.setType(PDU.TRAP);

        return pdu;
    }

    @Override
    protected Target prepareTarget() {
        CommunityTarget target = new CommunityTarget();
        target.setVersion(SnmpConstants.version2c);
        // Left unset when null, so the target keeps CommunityTarget's default community.
        if (communityPassphrase != null)
            target.setCommunity(new OctetString(communityPassphrase.getPassword()));
        return target;
    }

    public Password getCommunityPassphrase() {
        return communityPassphrase;
    }

    public void setCommunityPassphrase(Password communityPassphrase) {
        this.communityPassphrase = communityPassphrase;
    }
}
