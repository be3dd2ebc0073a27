/*
 * Checks whether a host answers within a timeout using InetAddress.isReachable, and reports the
 * elapsed time. execute resolves the host and measures the resolution and reachability call in
 * wall-clock milliseconds. It stores that interval in the time output and returns a BooleanResult
 * whose flag is the reachability status. host must be set before execute; a name that cannot be
 * resolved returns a false result and leaves time unchanged.
 */
package com.beldevex.platform.shared.executables.actions.network;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This actions pings a given device (Host, Network Switch, Storage Unit, etc.)
 */
@ActionDescriptor(name = "Ping a device",
        description = "This actions pings a given device (Host, Network Switch, Storage Unit, etc.)",
        category = "Network")
public class PingAction extends Action {

    private static final long serialVersionUID = 2157714605508937497L;

    @ParameterDescriptor(name = "Device name", description = "The target server name or IP",
            nullable = false, out = false)
    private String host;

    /**
     * Given in seconds and multiplied by 1000 for isReachable, so the default 5 waits up to 5000
     * ms. A null value cannot be unboxed and ends execute with a NullPointerException.
     */
    @ParameterDescriptor(name = "Time out", description = "The maximum time (in seconds) to wait for a response",
            defaultValueAsString = "5", out = false)
    private Integer timeOut = 5;

    /**
     * Output that is written after every resolved attempt, whether or not the host answered; it
     * keeps its earlier value only when resolution throws.
     */
    @ParameterDescriptor(name = "Reply time", description = "Round-trip time (in milliseconds). will be null in case " +
            "the ping will fail", nullable = false, out = true, in = false)
    private Long time;


    public Result execute() {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("In ping action - pinging %s", host));
        }
        Result result = null;
        long start = 0, end = 0;
        boolean status = false;
        try {
            // The interval includes the name lookup because getByName runs inside it. Example:
            // start 1000 and end 1042 give a time of 42 ms.
            start = System.currentTimeMillis();
            status = InetAddress.getByName(host).isReachable(timeOut * 1000);
            end = System.currentTimeMillis();
        } catch (IOException e) {
            String error = String.format("Could not ping the server [%s].The host name does not exist", host);
            _log.error(error);
            return new BooleanResult(false,error);

        }
        // Set before the status is checked, so an unreachable host still records roughly the full
        // wait time.
        setTime(end - start);
        String s;
        if (status) {
            // The time field is boxed as a Long, which %d formats directly.
            s = String.format("Pinged %s. round-trip time: %d ms", host, time);
        } else {
            s = String.format("Could not ping the server %s within the requested timeout", host);
        }
        result = new BooleanResult(status, s);
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("result is: %s", result));
        }
        return result;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Integer timeOut) {
        this.timeOut = timeOut;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
