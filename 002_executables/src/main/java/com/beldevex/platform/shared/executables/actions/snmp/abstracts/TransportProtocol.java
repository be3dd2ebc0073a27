/*
 * Chooses the snmp4j transport mapping class used for a trap send. The lowercase constant names
 * are also used verbatim as the address prefix in SnmpTrapAction, as in udp:host/port.
 */
package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

import org.snmp4j.TransportMapping;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public enum TransportProtocol {
    udp(DefaultUdpTransportMapping.class),
    tcp(DefaultTcpTransportMapping.class);

    private final Class<? extends TransportMapping> transportMappingClass;

    public Class<? extends TransportMapping> getTransportMappingClass() {
        return transportMappingClass;
    }

    TransportProtocol(Class<? extends TransportMapping> transportMappingClass) {
        this.transportMappingClass = transportMappingClass;
    }
}
