package com.beldevex.platform.shared.standin.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldevex.platform.shared.standin.AgentStandIn;
import com.beldevex.platform.shared.standin.AgentStandIn.Run;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Ping a device, Check Free Ports and Get IPs of localhost, on this machine only.
 */
class NetworkChecksTest {

	private static final String PKG = "com.beldevex.platform.shared.executables.actions.";

	@Test
	void pingLoopbackAndUnknownHost() {
		Run ok = AgentStandIn.run(PKG + "network.PingAction", "host=127.0.0.1", "timeOut=2");
		assertTrue(ok.result.isResult(), ok.result.getDescription());
		assertNotNull(ok.out("time"));

		Run unknown = AgentStandIn.run(PKG + "network.PingAction", "host=no-such-host.invalid", "timeOut=1");
		assertFalse(unknown.result.isResult());
		assertTrue(unknown.result.getDescription().contains("The host name does not exist"));
	}

	@Test
	void freePortsSeeAListeningPort() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 5, InetAddress.getLocalHost())) {
			String port = String.valueOf(taken.getLocalPort());
			Run expectTaken = AgentStandIn.run(PKG + "FreePortCheckAction", "commaSeparatedPorts=" + port, "expectPortsToBeFree=false");
			assertTrue(expectTaken.result.isResult(), expectTaken.result.getDescription());

			Run expectFree = AgentStandIn.run(PKG + "FreePortCheckAction", "commaSeparatedPorts= " + port + ", ");
			assertFalse(expectFree.result.isResult());
			assertEquals("Check for free ports failed. The following ports are not free:  [" + port + "]",
					expectFree.result.getDescription());
		}
		Run badNumber = AgentStandIn.run(PKG + "FreePortCheckAction", "commaSeparatedPorts=80x");
		assertFalse(badNumber.result.isResult());
		assertTrue(badNumber.result.getDescription().contains("Bad number format: 80x"));
	}

	@Test
	void getIpsOfLocalhost() throws Exception {
		String local = InetAddress.getLocalHost().getHostAddress();
		Run r = AgentStandIn.run(PKG + "GetIP", "startsWith=" + local);
		assertTrue(r.result.isResult(), r.result.getDescription());
		assertEquals(local, r.out("ip"));
		assertTrue(Arrays.asList((String[]) r.out("ips")).contains(local));
	}
}
