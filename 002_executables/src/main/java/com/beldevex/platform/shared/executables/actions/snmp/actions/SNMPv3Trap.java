/*
 * Sends a version 3 trap secured by the user-based security model. innerValidateInput requires
 * authentication whenever privacy is chosen. It also requires every chosen protocol to have a
 * passphrase of at least 8 characters, and makeUser relies on this later. prepareTarget registers
 * a fresh USM with a new local engine ID in the shared SecurityModels instance and adds the user
 * that makeUser builds. It returns a UserTarget whose security level follows from the two protocol
 * choices, and preparePDU supplies an empty ScopedPDU typed as TRAP.
 */
package com.beldevex.platform.shared.executables.actions.snmp.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.api.Password;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.AuthProtocol;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.PrivacyProtocol;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpException;
import com.beldevex.platform.shared.executables.actions.snmp.abstracts.SnmpTrapAction;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

@ActionDescriptor(
        name = "Send SNMPv3 Trap",
        description = "Sends an SNMPv3 Trap to a designated IP address.",
        category = "SNMP")
public class SNMPv3Trap extends SnmpTrapAction {

    @ParameterDescriptor(order = 90, description = "The user name", out = false, nullable = false)
    private String userName;

    @ParameterDescriptor(order = 100, description = "The authentication protocol", out = false, nullable = true, defaultValueAsString = "NO_AUTH")
    private AuthProtocol authenticationProtocol = AuthProtocol.NO_AUTH;

    @ParameterDescriptor(order = 110,
            description = "The authentication passphrase. Must be set if an authentication protocol has been set. Should be at least 8 characters long.",
            out = false, nullable = true)
    private Password authenticationPassphrase = null;

    @ParameterDescriptor(order = 120, description = "The privacy protocol", out = false, nullable = true, defaultValueAsString = "NO_PRIVACY")
    private PrivacyProtocol privacyProtocol = PrivacyProtocol.NO_PRIVACY;

    @ParameterDescriptor(order = 130,
            description = "The privacy passphrase. Must be set if an privacy protocol has been set. Should be at least 8 characters long.",
            out = false, nullable = true)
    private Password privacyPassphrase = null;

    private static final long serialVersionUID = 6416630331995693174L;

    /**
     * The same minimum length applies to both passphrases, counted in characters of getPassword.
     */
    private static final int MIN_PASS_LEN = 8;

    @Override
    protected void innerValidateInput() throws SnmpException {
        // Privacy is checked first. A privacy protocol needs its own passphrase and also an
        // authentication protocol, because SNMPv3 has no level with privacy but without
        // authentication.
        if (!privacyProtocol.equals(PrivacyProtocol.NO_PRIVACY)) {
            if (privacyPassphrase == null) {
                throw new SnmpException("Privacy Protocol is " + privacyProtocol + " - must specify privacy passphrase");
            } else if (privacyPassphrase.getPassword().length() < MIN_PASS_LEN) {
                throw new SnmpException("Privacy Passphrase must be at least " + MIN_PASS_LEN + " characters long.");
            }

            if (authenticationProtocol.equals(AuthProtocol.NO_AUTH))
                throw new SnmpException("Privacy Protocol is " + privacyProtocol + " but Authentication protocol is empty");
        }

        // For example, MD5 with a 6-character passphrase fails here, while an 8-character
        // passphrase passes.
        if (!authenticationProtocol.equals(AuthProtocol.NO_AUTH)) {
            if (authenticationPassphrase == null) {
                throw new SnmpException("Authentication Protocol is " + authenticationProtocol + " - must specify authentication passphrase");
            } else if (authenticationPassphrase.getPassword().length() < MIN_PASS_LEN) {
                throw new SnmpException("Authentication Passphrase must be at least " + MIN_PASS_LEN + " characters long.");
            }
        }

        // Checked last, so a missing user name is reported only after the protocol checks pass.
        if (getUserName() == null) {
            throw new SnmpException("Must specify username for SNMPv3");
        }
    }

    @Override
    protected PDU preparePDU() {
        // ScopedPDU is the version 3 PDU form; SnmpTrapAction adds the bindings later.
        ScopedPDU pdu = new ScopedPDU();
        pdu.setType(PDU.TRAP);
        return pdu;
    }

    @Override
    protected Target prepareTarget() {
        // Each call makes a new USM with a newly created local engine ID and registers it in the
        // process-wide SecurityModels singleton, so the user added below can be found when the
        // message is secured.
        USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        SecurityModels.getInstance().addSecurityModel(usm);

        UsmUser user = makeUser();
        // Registered under its security name, which the target below also uses.
        usm.addUser(user.getSecurityName(), user);

        UserTarget target = new UserTarget();
        target.setVersion(SnmpConstants.version3);
        target.setSecurityModel(usm.getID());
        target.setSecurityName(user.getSecurityName());
        // The sender's own local engine ID is given as authoritative, as usual for traps, where
        // the sending engine is the authoritative one.
        target.setAuthoritativeEngineID(usm.getLocalEngineID().getValue());

        // Starts at AUTH_PRIV and is lowered only when privacy is off. NO_PRIVACY with NO_AUTH
        // gives NOAUTH_NOPRIV, and NO_PRIVACY with SHA gives AUTH_NOPRIV. Any privacy protocol
        // keeps AUTH_PRIV, which validation allows only together with authentication.
        int securityLevel = SecurityLevel.AUTH_PRIV;
        if (privacyProtocol.equals(PrivacyProtocol.NO_PRIVACY)) {
            if (authenticationProtocol.equals(AuthProtocol.NO_AUTH)) {
                securityLevel = SecurityLevel.NOAUTH_NOPRIV;
            } else {
                securityLevel = SecurityLevel.AUTH_NOPRIV;
            }
        }
        target.setSecurityLevel(securityLevel);

        return target;
    }

    /**
     * Builds the USM user from the chosen protocols. A null protocol OID, as with NO_AUTH, means
     * that protocol is not used and its passphrase stays null. Passphrases are read only for
     * non-null OIDs, and innerValidateInput must have run first, or a missing passphrase would
     * throw here.
     */
    private UsmUser makeUser() {
        OID authProtocol = authenticationProtocol.getOid();
        OID privProtocol = privacyProtocol.getOid();
        OctetString authPhrase = null;
        OctetString privPhrase = null;
        OctetString user = new OctetString(userName);

        if (authProtocol != null) {
            authPhrase = new OctetString(authenticationPassphrase.getPassword());
        }

        if (privProtocol != null) {
            privPhrase = new OctetString(privacyPassphrase.getPassword());
        }
        return new UsmUser(user, authProtocol, authPhrase, privProtocol, privPhrase);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }


    public AuthProtocol getAuthenticationProtocol() {
        return authenticationProtocol;
    }

    public void setAuthenticationProtocol(AuthProtocol authenticationProtocol) {
        this.authenticationProtocol = authenticationProtocol;
    }

    public Password getAuthenticationPassphrase() {
        return authenticationPassphrase;
    }

    public void setAuthenticationPassphrase(Password authenticationPassphrase) {
        this.authenticationPassphrase = authenticationPassphrase;
    }

    public PrivacyProtocol getPrivacyProtocol() {
        return privacyProtocol;
    }

    public void setPrivacyProtocol(PrivacyProtocol privacyProtocol) {
        this.privacyProtocol = privacyProtocol;
    }

    public Password getPrivacyPassphrase() {
        return privacyPassphrase;
    }

    public void setPrivacyPassphrase(Password privacyPassphrase) {
        this.privacyPassphrase = privacyPassphrase;
    }
}
