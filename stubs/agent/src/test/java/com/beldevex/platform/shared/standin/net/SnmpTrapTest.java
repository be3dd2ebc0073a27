package com.beldevex.platform.shared.standin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.CounterSupport;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * The trap steps against snmp4j's own receiver on 127.0.0.1 (UDP and TCP), which records what
 * arrived. The receiver has its own USM knowing the v3 users.
 */
class SnmpTrapTest {

	private static final String PKG = "com.beldevex.platform.shared.executables.actions.snmp.actions.";
	private static final String BINDINGS = "variableBindings=1.3.6.1.4.1.99.1 STRING hello trap\n\n1.3.6.1.4.1.99.2 INTEGER 17";

	static Snmp receiver;
	static int udpPort;
	static int tcpPort;
	static final BlockingQueue<CommandResponderEvent> received = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startReceiver() throws Exception {
		byte[] engineId = MPv3.createLocalEngineID();
		USM usm = new USM(SecurityProtocols.getInstance().addDefaultProtocols(), new OctetString(engineId), 0);
		usm.addUser(new OctetString("plain"), new UsmUser(new OctetString("plain"), null, null, null, null));
		usm.addUser(new OctetString("secure"), new UsmUser(new OctetString("secure"), AuthSHA.ID,
				new OctetString("authpass1"), PrivAES128.ID, new OctetString("privpass1")));
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(engineId, null, SecurityProtocols.getInstance(),
				SecurityModels.getCollection(new SecurityModel[] { usm }), CounterSupport.getInstance()));
		DefaultUdpTransportMapping udp = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		DefaultTcpTransportMapping tcp = new DefaultTcpTransportMapping(new TcpAddress("127.0.0.1/0"));
		receiver = new Snmp(dispatcher);
		receiver.addTransportMapping(udp);
		receiver.addTransportMapping(tcp);
		receiver.addCommandResponder(received::add);
		receiver.listen();
		udpPort = udp.getListenAddress().getPort();
		tcpPort = tcp.getListenAddress().getPort();
	}

	@AfterAll
	static void stopReceiver() throws Exception {
		receiver.close();
	}

	private static CommandResponderEvent send(String step, String... fields) throws InterruptedException {
		received.clear();
		Run r = AgentStandIn.run(PKG + step, fields);
		assertTrue(r.result.isResult(), r.result.getDescription());
		CommandResponderEvent event = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(event, "no trap arrived");
		PDU pdu = event.getPDU();
		assertEquals(2, pdu.size());
		assertEquals("hello trap", pdu.getVariable(new OID("1.3.6.1.4.1.99.1")).toString());
		assertEquals(17, pdu.getVariable(new OID("1.3.6.1.4.1.99.2")).toInt());
		return event;
	}

	@Test
	void v1TrapOverUdp() throws Exception {
		CommandResponderEvent e = send("SNMPv1Trap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort, BINDINGS,
				"communityPassphrase=public", "senderOID=1.3.6.1.4.1.99", "trapGenericType=6", "trapSpecificType=4", "timestamp=1200");
		PDUv1 pdu = (PDUv1) e.getPDU();
		assertEquals(PDU.V1TRAP, pdu.getType());
		assertEquals("public", new String(e.getSecurityName()));
		assertEquals(new OID("1.3.6.1.4.1.99"), pdu.getEnterprise());
		assertEquals(4, pdu.getSpecificTrap());
		assertEquals(1200, pdu.getTimestamp());
	}

	@Test
	void v2cTrapOverTcp() throws Exception {
		CommandResponderEvent e = send("SNMPv2cTrap", "destinationIP=127.0.0.1", "destinationPort=" + tcpPort,
				"transportProtocol=tcp", BINDINGS, "communityPassphrase=private", "requestID=4711");
		assertEquals(PDU.TRAP, e.getPDU().getType());
		assertEquals("private", new String(e.getSecurityName()));
		assertEquals(4711, e.getPDU().getRequestID().toInt());
	}

	@Test
	void v3TrapWithoutAndWithAuthAndPrivacy() throws Exception {
		CommandResponderEvent plain = send("SNMPv3Trap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort, BINDINGS,
				"userName=plain");
		assertEquals(SecurityLevel.NOAUTH_NOPRIV, plain.getSecurityLevel());

		CommandResponderEvent secure = send("SNMPv3Trap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort, BINDINGS,
				"userName=secure", "authenticationProtocol=SHA", "authenticationPassphrase=authpass1",
				"privacyProtocol=AES128", "privacyPassphrase=privpass1");
		assertEquals(SecurityLevel.AUTH_PRIV, secure.getSecurityLevel());
		assertEquals("secure", new String(secure.getSecurityName()));
	}

	@Test
	void badInputIsReportedAndNothingIsSent() throws Exception {
		received.clear();
		Run badLine = AgentStandIn.run(PKG + "SNMPv2cTrap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort,
				"variableBindings=1.3.6.1.4.1.99.1 STRING ok\n1.3.6.1.4.1.99.2 INTEGER seventeen");
		assertFalse(badLine.result.isResult());
		assertTrue(badLine.result.getDescription().contains("line 2")
				&& badLine.result.getDescription().contains("[seventeen] is not a valid value"), badLine.result.getDescription());

		Run privacyWithoutAuth = AgentStandIn.run(PKG + "SNMPv3Trap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort,
				BINDINGS, "userName=secure", "privacyProtocol=DES", "privacyPassphrase=privpass1");
		assertFalse(privacyWithoutAuth.result.isResult());
		assertTrue(privacyWithoutAuth.result.getDescription().contains("Authentication protocol is empty"));

		Run noFile = AgentStandIn.run(PKG + "SNMPv1Trap", "destinationIP=127.0.0.1", "destinationPort=" + udpPort,
				"variableBindingsPath=/nonexistent/bindings.txt");
		assertTrue(noFile.result.getDescription().contains("Bad file Path"), noFile.result.getDescription());
		assertNull(received.poll(1, TimeUnit.SECONDS));
	}
}
