/*
 * Holds a process name and its pid, keeping the pid both as the given string and as a parsed int;
 * setPid parses before assigning, so a non-numeric pid throws and leaves both fields unchanged.
 */
package com.beldevex.platform.shared.util.linux.struct;

public class LinProcessInfo {
    private String name;
    private String pid;
    private int ipid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPid() {
        return ipid;
    }

    public String getStringPid() {
        return pid;
    }
    
    public void setPid(String pid) {
        this.ipid = Integer.parseInt(pid);
        this.pid = pid;
    }

    public LinProcessInfo() {
    }

    public LinProcessInfo(String name, String pid) {
        this.name = name;
        this.setPid(pid);
    }
}
