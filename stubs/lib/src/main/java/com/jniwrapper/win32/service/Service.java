/* Stand-in for JNIWrapper's com.jniwrapper.win32.service.Service (Win32 pack, not served): an open service of the
 * Windows host stand-in's service table. Starting a service only changes its recorded state. */
package com.jniwrapper.win32.service;

import com.jniwrapper.win32.host.Services;
import com.jniwrapper.win32.host.WindowsHost;

/**
 * Every getter reads the service table afresh and every setter writes it. Errors throw {@link ServiceException}
 * with the Win32 code: start of a disabled service (1058) or of one not stopped (1056), stop of one not started
 * (1062), any use of a service that was removed (1060). delete() marks the service; it goes once it is stopped and
 * no handle of this JVM has it open.
 */
public class Service {
    private final String name;
    private final long handle;
    private boolean closed;

    /** The states a service reports; one object per state. */
    public enum CurrentState {
        STOPPED, START_PENDING, STOP_PENDING, RUNNING, CONTINUE_PENDING, PAUSE_PENDING, PAUSED
    }

    /** Startup types, printed as the Services console shows them. */
    public enum StartupType {
        AUTO_START("Automatic"), DEMAND_START("Manual"), DISABLED("Disabled");

        private final String text;

        StartupType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** Access asked for when a service is opened (recorded, not enforced). */
    public static class AccessRights {
        private boolean all;
        private boolean queryConfig;
        private boolean changeConfig;

        public void setAll(boolean all) {
            this.all = all;
        }

        public void setQueryConfig(boolean queryConfig) {
            this.queryConfig = queryConfig;
        }

        public void setChangeConfig(boolean changeConfig) {
            this.changeConfig = changeConfig;
        }
    }

    /** What waitState reports on each check. */
    public static class Status {
        private final CurrentState currentState;

        Status(CurrentState currentState) {
            this.currentState = currentState;
        }

        public CurrentState getCurrentState() {
            return currentState;
        }
    }

    public interface StatusListener {
        void statusChecked(Status status);
    }

    Service(String name) {
        this.name = name;
        this.handle = WindowsHost.newHandle(this);
        Services.opened(name);
    }

    /** Any use of a service that was removed fails with 1060. */
    private void checkExists(WindowsHost.State s) {
        if (!Services.exists(s, name)) {
            throw new ServiceException(1060, name);
        }
    }

    private String field(String f) {
        return WindowsHost.read(s -> {
            checkExists(s);
            return Services.get(s, name, f);
        });
    }

    private void setField(String f, String v) {
        WindowsHost.write(s -> {
            checkExists(s);
            Services.set(s, name, f, v);
            return null;
        });
    }

    /** The handle of the open service (what ChangeServiceConfig2 / QueryServiceConfig2 take). */
    public long getValue() {
        return handle;
    }

    public String getName() {
        return field("name");
    }

    public String getDisplayName() {
        return field("displayName");
    }

    public void setDisplayName(String displayName) {
        setField("displayName", displayName);
    }

    public String getDescription() {
        return field("description");
    }

    public StartupType getStartupType() {
        return StartupType.valueOf(field("startupType"));
    }

    public void setStartupType(StartupType startupType) {
        setField("startupType", startupType.name());
    }

    public String getBinaryPath() {
        return field("binaryPath");
    }

    public void setBinaryPath(String binaryPath) {
        setField("binaryPath", binaryPath);
    }

    public boolean isInteractive() {
        return Boolean.parseBoolean(field("interactive"));
    }

    public void setInteractive(boolean interactive) {
        setField("interactive", Boolean.toString(interactive));
    }

    public String getStartAccount() {
        return field("startAccount");
    }

    public void setStartAccount(String account) {
        setStartAccountAndPassword(account, null);
    }

    public void setStartAccountAndPassword(String account, String password) {
        WindowsHost.write(s -> {
            checkExists(s);
            Services.set(s, name, "startAccount", account);
            Services.set(s, name, "password", password);
            return null;
        });
    }

    public CurrentState getCurrentState() {
        return CurrentState.valueOf(field("state"));
    }

    public void start() {
        WindowsHost.write(s -> {
            checkExists(s);
            if ("DISABLED".equals(Services.get(s, name, "startupType"))) {
                throw new ServiceException(1058, name);
            }
            if ("true".equals(Services.get(s, name, "deleted"))) {
                throw new ServiceException(1072, name);
            }
            if (!"STOPPED".equals(Services.get(s, name, "state"))) {
                throw new ServiceException(1056, name);
            }
            Services.set(s, name, "state", CurrentState.RUNNING.name());
            return null;
        });
    }

    public void stop() {
        WindowsHost.write(s -> {
            checkExists(s);
            if ("STOPPED".equals(Services.get(s, name, "state"))) {
                throw new ServiceException(1062, name);
            }
            Services.set(s, name, "state", CurrentState.STOPPED.name());
            return null;
        });
    }

    /** Blocks until the service reports {@code state}. */
    public void waitState(CurrentState state) throws InterruptedException {
        waitState(state, null);
    }

    public void waitState(CurrentState state, StatusListener listener) throws InterruptedException {
        while (true) {
            CurrentState now = getCurrentState();
            if (listener != null) {
                listener.statusChecked(new Status(now));
            }
            if (now == state) {
                return;
            }
            Thread.sleep(100);
        }
    }

    /** Marks the service for deletion. */
    public void delete() {
        WindowsHost.write(s -> {
            checkExists(s);
            if ("true".equals(Services.get(s, name, "deleted"))) {
                throw new ServiceException(1072, name);
            }
            Services.set(s, name, "deleted", "true");
            return null;
        });
    }

    public boolean close() {
        if (closed) {
            return false;
        }
        closed = true;
        WindowsHost.closeHandle(handle);
        Services.closed(name);
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
