/*
 * Finds the IP addresses of the local machine by resolving its own host name, then picks one of
 * them, optionally by prefix, and publishes both the chosen address and the full list. execute
 * does the lookup and fills ip and ips; createResult builds the success message from the size of
 * ips, so it must run after ips is filled.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.net.InetAddress;

@ActionDescriptor( name = "Get IPs of localhost",
			       description = "Retrieves the IP assigned to current machine",
			       category = "Network")
public class GetIP extends Action{
	
	@ParameterDescriptor(description = "Chooses the IP address that starts with this string (e.g. 192.168.0), leave empty for any.",
						 in = true,
						 out = false,
						 nullable = true)
	private String startsWith;
	
	@ParameterDescriptor(description = "Contains the first IP address returned of the current machine or the one matching the specified look up string.",
		 				 in = false,
		 				 out = true)
	private String ip;
	
	@ParameterDescriptor(description = "Contains the list of IPs found for current machine",
						 in = false,
						 out = true)
	private String[] ips;
	
	private static final long serialVersionUID = -7799211085924307581L;

	@Override
	public Result execute() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			InetAddress[] addrs = InetAddress.getAllByName(addr.getHostName());
			
			if (startsWith != null && !startsWith.isEmpty()) {
				// Every matching address overwrites ip, so with several matches the last one in
				// addrs is kept; the prefix test is a plain string compare, so 10.0.1 also matches
				// 10.0.15.2.
				for (InetAddress inetAddress : addrs) {
					if(inetAddress.getHostAddress().startsWith(startsWith)) {
						ip = inetAddress.getHostAddress();
					}
				}
				// Turns a null into an empty string, so when a prefix is given and ip was never
				// set, the output is empty rather than null.
				ip = (ip == null || ip.isEmpty()) ? "" : ip;
			} else {
				// returning the first one
				ip = addrs[0].getHostAddress();
			}
			ips = new String[addrs.length];
			
			int i = 0;
			for (InetAddress adress : addrs) {
				ips[i] = adress.getHostAddress();
				i++;
			}
			
			if (_log.isDebugEnabled()) {
				_log.debug("The IP found: " + ip);
			}
			_log.info("The IP found: " + ip);
		} catch (Exception ex) {
			if (_log.isDebugEnabled()) {
				_log.debug("Exception occurred", ex);
			}
			return new BooleanResult(false, "Exception occurred", ex);
		}
		return createResult();
	}

	private Result createResult() {
		StringBuilder sb = new StringBuilder();
		sb.append("Ip addresses found :").append(String.valueOf(ips.length));
		if (_log.isDebugEnabled()) {
			_log.debug("Ip addresses found :" + String.valueOf(ips.length));
			int i = 1;
			for (String ip : ips) {
				_log.debug(String.valueOf(i) + ": " + ip + "\n");
				i++;
			}
		}
		return new BooleanResult(true, "Finished successfully: " + sb.toString());
	}
}
