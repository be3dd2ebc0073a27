package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action is used to check whether a given port is free (not used).<BR>
 * The general flow is to create a {@link Socket} with given indicated port on
 * the <em>localhost<em>
 * <ul>If the socket is created successfully:
 * <li>if the  {@code expectPortsToBeFree==true} (meaning we we want the ports
 * to be free) the action flags {@code result==false} and returns.
 * <li>if the  {@code expectPortsToBeFree==false} (meaning we we want the ports
 * to be used) the action flags {@code result==true} and returns.
 * </ul>
 * If the socket creation failed with an exception:
 * <ul>
 * <li>if the  {@code expectPortsToBeFree==true} (meaning we we want the port to
 * be free) the action flags {@code result==true} and returns. 
 * <li>if the  {@code expectPortsToBeFree==false} (meaning we we want the port
 * to be used) the action flags {@code result==false} and returns. 
 * </ul>
 */
@ActionDescriptor(name = "Check Free Ports", description = "This step checks whether specified ports are free. <br/>If any of specified ports is not free, the step result will be false. " +
		"<br/>The Array Of Ports list can be specified by array of integers or by comma separated list. <br/>The contents of both inputs " +
		"(Comma Separated Ports input and Array Of Ports input) will be checked, at least one of the inputs must be filled.", category = "Network")
public class FreePortCheckAction extends Action {

    /**
     * This local logger hides the inherited _log.
     */
    private static final Logger _log = LoggerFactory.getLogger(FreePortCheckAction.class);

    @ParameterDescriptor(description = "Comma separated list of ports to check, for example: 8080,8081,8082. " +
    		"This input can be empty string if the Array Of Ports is used.", out = false)
    private String commaSeparatedPorts;
    
    @ParameterDescriptor(description = "Array of ports, can be used with an Integer Array Parameter. " +
    		"This input can be empty if the Comma Separated Ports is used", out = false)
    private Integer[] arrayOfPorts;
   
    @ParameterDescriptor(description = "Indicates whether the step should expect the ports to be free " +
    		"or taken, True for free, False for taken.", out = false)
    private Boolean expectPortsToBeFree = true;
    
    @ParameterDescriptor(description = "Indicates whether the checked ports are UDP (true) or TCP (false).", out = false, defaultValueAsString="false")
    private boolean checkAsUDPPorts = false;
    
    @ParameterDescriptor(description="This is internal variable. This is used to point out some tricky issues about actions's fields", hidden=true)
    private String errorDescription;

    private static final long serialVersionUID = -7852258706751414467L;
    
    /**
     * Accumulates across all checked ports and is never cleared, so a reused instance keeps
     * reporting ports from earlier runs.
     */
    private LinkedList<Integer> problematicPorts = new LinkedList<Integer>();
    
    @Override
    public Result execute() {
    	// errorDescription holds only the message from the last failing port, while
    	// problematicPorts lists all of them.
    	errorDescription = "";
    	
    	// It is enough for one input to be non-null. Two empty inputs pass the check and return
    	// success without checking anything.
    	if ( (arrayOfPorts == null) && (commaSeparatedPorts == null) ) {
    		throw new RuntimeException("Bad input for action. Both Array Of Ports and Comma Separated Ports are null.");
    	}
    	
    	// The array is checked before the comma-separated list, and a failure in the array returns
    	// before the string is even parsed.
    	if (arrayOfPorts != null) {
    		if (!checkPorts(arrayOfPorts)) {
    			return new BooleanResult(false, "Check for free ports failed. " + errorDescription + " " + problematicPorts.toString());
    		}	
    	}
    	
    	if (commaSeparatedPorts != null) {
    		Integer[] temp = processStringParam();
    		// A null result means a token was not an integer. errorDescription already names that
    		// token.
    		if (temp == null)
    			return new BooleanResult(false, "Check for free ports failed. " + errorDescription + problematicPorts);
    		
    		if (!checkPorts(temp)) {
    			return new BooleanResult(false,"Check for free ports failed. " + errorDescription + " " + problematicPorts);
    		}
    	}

        return createResult();
    }

    private Result createResult() {
    	StringBuilder sb = new StringBuilder(); 
    	// Rebuilds the checked-port list for the message: array entries first, then the raw
    	// comma-separated text.
    	if( (arrayOfPorts != null) && (arrayOfPorts.length >0) ) {
    		for (int i=0; i<arrayOfPorts.length-1;i++){
    			sb = sb.append(arrayOfPorts[i]).append(",");
    		}
    		sb = sb.append(arrayOfPorts[arrayOfPorts.length-1]);
    	}
    	if (commaSeparatedPorts != null) {
    		if ( (arrayOfPorts != null) && (arrayOfPorts.length>0) ) {
    			sb.append(",");
    		}
    		sb.append(commaSeparatedPorts);
    	}
    	
    	
    	
    	String portState;
    	
    	if (expectPortsToBeFree) 
    		portState = "free";
    	else 
    		portState = "not free";
        
        return new BooleanResult(true, "Finished successfully, expected port state: "+portState+", checked ports: " + sb.toString());
    }


	/**
	 * Function forwards the ports in the inputted array to the checking function
	 * depending on whether the action is checking for TCP or UDP ports.
	 * 
	 * @param portsToCheck
	 *            Array of ports to be checked for their availability.
	 * @return {@code true} if all the given ports are in the expected state and
	 *         {@code false} otherwise.
	 */
    private boolean checkPorts(Integer[] portsToCheck) {
		boolean flag = true;
		// Unboxing here throws a NullPointerException on a null array element.
		for (int port : portsToCheck) {
			// Function forwards the port to checking function depending on if
			// the action is to check TCP or UDP ports.
			if (checkAsUDPPorts) {
				if (!checkPortUDP(port)) {
					flag = false;
					_log.debug(String.format("The UDP port [%d] flag is [%s]",
							port, flag));
				}
			} else {
				// Every port is checked even after one fails, so problematicPorts lists all of the
				// failures.
				if (!checkPort(port)) {
					flag = false;
					_log.debug(String.format("The TCP  port [%d] flag is [%s]",
							port, flag));
				}
			}
		}
		return flag;
	}

    /**
     * TCP: a successful connect to the local host address or the loopback address means something is listening, so the
     * port is taken. Any IOException is treated as free, including timeouts or refused routes.
     */
    private boolean checkPort(int portNum) {
    	_log.debug("Checking port " + portNum);
    	boolean res;
    	
		try {
			String localhostAddress = getLocalhostAddress();
			Socket s;
			try {
				s = new Socket(localhostAddress, portNum);
			} catch (IOException e1) {
				s = new Socket(InetAddress.getLoopbackAddress(), portNum);
			}
			//we reach here only if the connection succeeded, so the port is in use, it's not free:
			s.close();
			if (!expectPortsToBeFree)
				res =  true;
			else {
				errorDescription = "The following ports are not free: ";
				problematicPorts.add(Integer.valueOf(portNum));
				res = false;
			}
		} catch (IOException e) {
			//if we reached here it's just means the port is not in use, (not previously binded)
			//so it means the port is free
			if (!expectPortsToBeFree) {
				errorDescription = "The following ports are free: ";
				problematicPorts.add(Integer.valueOf(portNum));
				res = false;
			} else
				res = true;
		}
		return res;
	}

    /**
     * get the IP of the local host, if can't \"localhost\" will be used
     * @return IP in String
     */
    private String getLocalhostAddress() {
    	InetAddress localHost;
    	String res;
		try {
			localHost = InetAddress.getLocalHost();
			  res = localHost.getHostAddress();
		} catch (UnknownHostException e) {
			_log.warn("Can not get localhost IP. Using 'localhost' instead.");
			res = "localhost";
		}
    	return res;
	}

	/**
	 * Checks whether the given UDP port is taken or not.
	 * @param portNum {@code int} the port to be checked
	 * @return {@code true} if the port state matches {@code expectPortsToBeFree},
	 * {@code false} otherwise.
	 */
	private boolean checkPortUDP(int portNum) {
		_log.debug("Checking port UDP " + portNum);
        boolean res;
        try {
            DatagramSocket ss = new DatagramSocket(portNum);
            ss.close();
            if (expectPortsToBeFree)
            	res = true;
            else {
            	errorDescription = "The following  UDP ports are free: ";
            	problematicPorts.add(Integer.valueOf(portNum));
            	res = false;
            }
        } catch (IOException e) {
            if (expectPortsToBeFree) {
            	errorDescription = "The following  UDP ports are not free: ";
            	problematicPorts.add(Integer.valueOf(portNum));
            	res = false;
            }
            else 
            	res = true;
        }
        return res;
    }

	/**
	 * Process the string of ports from what was received, inputted as a
	 * comma separated string of prots values. Function converts each port in
	 * the list and add it to a list to be returned.
	 * 
	 * @return Array of ports that are comma separated inside the action input,
	 *         or {@code null} if a value is not a valid number.
	 */
    private Integer[] processStringParam() {
        // Blank tokens are skipped. Example: "80, ,81," gives [80, 81]. The first bad token aborts
        // the whole list.
        String[] tokens = commaSeparatedPorts.split(",");
        LinkedList<Integer> portsFromString = new LinkedList<Integer>();
        for (String port : tokens) {
			port = port.trim();
			if ((port != null) && (!port.equals(""))) {
				try {
					portsFromString.add(Integer.valueOf(port));
				} catch (NumberFormatException e) {
					errorDescription = "Bad number format: " + port;
					return null;
				}
			}
        }
		return portsFromString.toArray(new Integer[portsFromString.size()]);
    }

    //Getters and Setters
    public String getCommaSeparatedPorts() {
        return commaSeparatedPorts;
    }

    public void setCommaSeparatedPorts(String commaSeparatedPorts) {
        this.commaSeparatedPorts = commaSeparatedPorts;
    }

	public Integer[] getArrayOfPorts() {
		return arrayOfPorts;
	}

	public void setArrayOfPorts(Integer[] arrayOfPorts) {
		this.arrayOfPorts = arrayOfPorts;
	}

	public Boolean getExpectPortsToBeFree() {
		return expectPortsToBeFree;
	}

	public void setExpectPortsToBeFree(Boolean expectPortsToBeFree) {
		this.expectPortsToBeFree = expectPortsToBeFree;
	}

	public boolean isCheckAsUDPPorts() {
		return checkAsUDPPorts;
	}

	public void setCheckAsUDPPorts(boolean checkAsUDPPorts) {
		this.checkAsUDPPorts = checkAsUDPPorts;
	}
}
