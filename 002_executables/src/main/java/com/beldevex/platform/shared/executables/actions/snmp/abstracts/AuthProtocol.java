/*
 * Maps each SNMPv3 authentication choice to its snmp4j protocol OID; NO_AUTH carries null, which
 * makeUser treats as no authentication.
 */
package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.smi.OID;

public enum AuthProtocol {
    NO_AUTH(null),
    MD5(AuthMD5.ID),
    SHA(AuthSHA.ID);

    public OID getOid() {
        return oid;
    }

    private final OID oid;

    AuthProtocol(OID oid) {
        this.oid = oid;
    }
}
