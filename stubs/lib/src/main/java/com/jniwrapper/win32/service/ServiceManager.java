/* Stand-in for JNIWrapper's com.jniwrapper.win32.service.ServiceManager (Win32 pack, not served): the service
 * control manager of the Windows host stand-in (this machine only). */
package com.jniwrapper.win32.service;

import com.jniwrapper.win32.host.Services;
import com.jniwrapper.win32.host.WindowsHost;

import java.io.File;
import java.util.List;

public class ServiceManager {
    private AccessRights access = new AccessRights();
    private String computerName;

    /** Access asked of the manager (recorded, not enforced). */
    public static class AccessRights {
        private boolean all;
        private boolean enumerateService;

        public void setAll(boolean all) {
            this.all = all;
        }

        public void setEnumerateService(boolean enumerateService) {
            this.enumerateService = enumerateService;
        }
    }

    public AccessRights getAccess() {
        return access;
    }

    public void setAccess(AccessRights access) {
        this.access = access;
    }

    /** Another machine's manager; the stand-in host answers only for itself (others give 1722). */
    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    private void checkLocal() {
        if (computerName != null && !computerName.isEmpty() && !"localhost".equalsIgnoreCase(computerName)
                && !"127.0.0.1".equals(computerName) && !".".equals(computerName)
                && !computerName.equalsIgnoreCase(WindowsHost.computerName())) {
            throw new ServiceException(1722, computerName);
        }
    }

    public String[] getServiceNames() {
        checkLocal();
        List<String> names = WindowsHost.read(Services::names);
        return names.toArray(new String[0]);
    }

    public Service[] getServices(Service.AccessRights rights) {
        String[] names = getServiceNames();
        Service[] res = new Service[names.length];
        for (int i = 0; i < names.length; i++) {
            res[i] = new Service(names[i]);
        }
        return res;
    }

    /** Opens a service by its name (case-insensitive). */
    public Service open(String name, Service.AccessRights rights) {
        checkLocal();
        String found = WindowsHost.read(s -> Services.exists(s, name) ? Services.get(s, name, "name") : null);
        if (found == null) {
            throw new ServiceException(1060, name);
        }
        return new Service(found);
    }

    /** Creates a stopped service running the binary as LocalSystem. */
    public Service create(String name, String displayName, File binary, Service.StartupType startupType) {
        checkLocal();
        WindowsHost.write(s -> {
            if (Services.exists(s, name)) {
                throw new ServiceException("true".equals(Services.get(s, name, "deleted")) ? 1072 : 1073, name);
            }
            Services.create(s, name, displayName, binary.getPath(), startupType.name());
            return null;
        });
        return new Service(name);
    }

    public void close() {
    }
}
