/* Stand-in for JNIWrapper's com.jniwrapper.win32.system.SystemInfo (Win32 pack, not served): the SYSTEM_INFO
 * structure of the Windows host stand-in (filled from the host when made), and the current user's name. */
package com.jniwrapper.win32.system;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.host.OsInfo;
import com.jniwrapper.win32.host.WindowsHost;

public class SystemInfo extends Structure {
    private final UInt16 processorArchitecture = new UInt16();
    private final UInt16 reserved = new UInt16();
    private final UInt32 pageSize = new UInt32(4096);
    private final Pointer.Void minimumApplicationAddress = new Pointer.Void(0x10000);
    private final Pointer.Void maximumApplicationAddress = new Pointer.Void(0x7FFFFFFEFFFFL);
    private final Pointer.Void activeProcessorMask = new Pointer.Void(1);
    private final UInt32 numberOfProcessors = new UInt32(Runtime.getRuntime().availableProcessors());
    private final UInt32 processorType = new UInt32(8664);
    private final UInt32 allocationGranularity = new UInt32(65536);
    private final UInt16 processorLevel = new UInt16(6);
    private final UInt16 processorRevision = new UInt16();

    public SystemInfo() {
        init(new Parameter[]{processorArchitecture, reserved, pageSize, minimumApplicationAddress,
                maximumApplicationAddress, activeProcessorMask, numberOfProcessors, processorType,
                allocationGranularity, processorLevel, processorRevision});
        processorArchitecture.setValue(OsInfo.get().processorArchitecture);
    }

    /** 0 x86, 9 x64, 12 ARM64. */
    public int getProcessorArchitecture() {
        return (int) processorArchitecture.getValue();
    }

    public void setProcessorArchitecture(int architecture) {
        processorArchitecture.setValue(architecture);
    }

    /** The name of the user this process runs as (GetUserName: no domain). */
    public static String getUserName() {
        return WindowsHost.currentUser();
    }
}
