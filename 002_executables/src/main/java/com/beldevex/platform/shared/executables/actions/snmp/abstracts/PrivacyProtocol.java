package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

/**
 * A null OID for NO_PRIVACY makes the built user carry no privacy protocol or passphrase. Only
 * protocols that snmp4j registers by default are offered (it has no 3DES among them).
 */
public enum PrivacyProtocol {
    /**
     * getOid() is null only for this constant, so callers test for NO_PRIVACY before using the
     * OID.
     */
    NO_PRIVACY(null),
    DES(PrivDES.ID),
    AES128(PrivAES128.ID),
    AES192(PrivAES192.ID),
    AES256(PrivAES256.ID);

    public OID getOid() {
        return oid;
    }

    private final OID oid;

    PrivacyProtocol(OID oid) {
        this.oid = oid;
    }
}
