package com.beldevex.platform.shared.util;

import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.system.SecurityAttributes;

/**
 * Calls CreateFileW and CloseHandle in Kernel32 by name at run time, so it works only on Windows.
 */
public class JNIUtilsPack implements JNIUtils {
	private static Function fCreateFile;
	private static Function fCloseHandle;

	static final long FILE_ATTRIBUTE_NORMAL = 0x00000080L;
	static final long STANDARD_RIGHTS_REQUIRED = 0x000F0000L;
	static final long SYNCHRONIZE = 0x00100000L;
	/**
	 * Standard rights plus synchronize plus the low ten specific bits: 0x000F0000 | 0x00100000 |
	 * 0x3FF = 0x001F03FF.
	 */
	static final long FILE_ALL_ACCESS = (STANDARD_RIGHTS_REQUIRED | SYNCHRONIZE | 0x3FF);
	private static final int FILE_SHARE_READ = 0x00000001;
	private static final int CREATE_ALWAYS = 2;

	@Override
	public Handle getNewRWFileHandle(String filename, SecurityAttributes secAtt) {
		// CreateFileW writes its return value into this handle; it is returned without any check
		// for an invalid handle.
		Handle fileHandle = new Handle();
		// The function is looked up again on each call and stored in a static field that other
		// threads share.
		fCreateFile = Kernel32.getInstance().getFunction("CreateFileW");

		// JNI will manage all type casts for us. For most of them
		// there is no actual system architecture specific conversion
		fCreateFile.invoke(fileHandle, 
		                    new Parameter[] { 
		                        new WideString(filename), 
		                        new UInt32(FILE_ALL_ACCESS), 
		                        new UInt32(FILE_SHARE_READ), 
		                        new Pointer(secAtt), 
		                        new UInt32(CREATE_ALWAYS), 
		                        new UInt32(FILE_ATTRIBUTE_NORMAL), 
		                        new Pointer(null, true) 
		                    }
		);
		
		return fileHandle;
	}

	@Override
	public boolean closeHandle(Handle handle) {
		// Looked up on each call, the same way as CreateFileW.
		fCloseHandle = Kernel32.getInstance().getFunction("CloseHandle");

		long result = fCloseHandle.invoke(null, new Parameter[] { handle });

		// invoke returns the last error (0 when none was set), so this yields true only when the close succeeded.
		return result == 0;
	}

}
