/*
 * Converts the value text of one variable-binding line into a typed snmp4j Variable.
 * SnmpTrapAction looks up a constant by the upper-cased type word and passes the rest of the line
 * to wrapValue. Numeric types throw on text they cannot parse, and the caller turns that into a
 * format error for that line.
 */
package com.beldevex.platform.shared.executables.actions.snmp.abstracts;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public enum VariableType {
    STRING {
        @Override
        public Variable wrapValue(String value) {
            // Takes the whole remainder of the line, spaces included.
            return new OctetString(value);
        }
    },
    COUNTER32 {
        @Override
        public Variable wrapValue(String value) {
            // Parsed as a long, so counter values past the int range are still accepted.
            return new Counter32(Long.parseLong(value));
        }
    },
    COUNTER64 {
        @Override
        public Variable wrapValue(String value) {
            // Limited to the signed long range by Long.parseLong, so 9223372036854775808 is
            // rejected.
            return new Counter64(Long.parseLong(value));
        }
    },
    GAUGE {
        @Override
        public Variable wrapValue(String value) {
            return new Gauge32(Long.parseLong(value));
        }
    },
    INTEGER {
        @Override
        public Variable wrapValue(String value) {
            // Text outside the int range, such as 2147483648, fails here because parseInt rejects
            // it.
            return new Integer32(Integer.parseInt(value));
        }
    },
    ADDRESS {
        @Override
        public Variable wrapValue(String value) {
            return new IpAddress(value);
        }
    },
    OID {
        @Override
        public Variable wrapValue(String value) {
            return new OID(value);
        }
    },
    TIMETICKS {
        @Override
        public Variable wrapValue(String value) {
            return new TimeTicks(Long.parseLong(value));
        }
    };

    public abstract Variable wrapValue(String value);
}
