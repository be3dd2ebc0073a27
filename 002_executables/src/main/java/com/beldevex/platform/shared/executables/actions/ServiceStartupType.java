/*
 * Maps the step's startup choices to jniwrapper startup types: Automatic to AUTO_START, Manual to
 * DEMAND_START and Disabled to DISABLED.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.service.Service;

public enum ServiceStartupType {
	Automatic, Manual, Disabled;

    public Service.StartupType translateToStartupType() {
        switch (this) {
            case Automatic:
                return Service.StartupType.AUTO_START;
            case Disabled:
                return Service.StartupType.DISABLED;
            case Manual:
                return Service.StartupType.DEMAND_START;
        }
        // No current constant reaches this line; the compiler still needs a return after a switch
        // on an enum.
        return Service.StartupType.AUTO_START;
    }
}
