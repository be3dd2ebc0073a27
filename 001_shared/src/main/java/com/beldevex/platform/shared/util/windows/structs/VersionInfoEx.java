/*
 * Wraps an operating-system version structure and fills it from Kernel32 during construction, so
 * the getters only read stored fields. The size field is set to the structure's length before the
 * call, because the native function uses it to tell which layout it received. If finding or
 * invoking GetVersionExA throws, the error is printed to standard error and GetVersionEx is tried.
 * A failure there propagates to the caller.
 */
package com.beldevex.platform.shared.util.windows.structs;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int8;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.system.Kernel32;

public class VersionInfoEx extends Structure
	{
		private final UInt32 dwOSVersionInfoSize = new UInt32();
		private final UInt32 dwMajorVersion = new UInt32();
		private final UInt32 dwMinorVersion = new UInt32();
		private final UInt32 dwBuildNumber = new UInt32();
		private final UInt32 dwPlatformId = new UInt32();
		private final AnsiString szCSDVersion = new AnsiString(128); // Maintenance string for PSS usage
		private final UInt16 wServicePackMajor = new UInt16();
		private final UInt16 wServicePackMinor = new UInt16();
		private final UInt16 wSuiteMask = new UInt16();
		/**
		 * Single-byte Int8 fields; getProductType widens the stored byte to long.
		 */
		private final Int8 wProductType = new Int8();
		private final Int8 wReserved = new Int8();

	
		{
			init(new Parameter[]{
								dwOSVersionInfoSize,
								dwMajorVersion,
								dwMinorVersion,
								dwBuildNumber,
								dwPlatformId,
								szCSDVersion,
								wServicePackMajor,
								wServicePackMinor,
								wSuiteMask,
								wProductType,
								wReserved
								});
		}
	
		public VersionInfoEx()
		{
			super();
			dwOSVersionInfoSize.setValue(getLength());
			try
			{
				Function function = Kernel32.getInstance().getFunction("GetVersionExA");
				Bool result = new Bool();
				// new Pointer(this) passes the structure's own memory, which the call writes into
				// directly.
				function.invoke(result, new Pointer(this));
			}
			catch (Exception x)
			{
				System.err.println(x);

				// Fall back to the undecorated function name
				Function function = Kernel32.getInstance().getFunction("GetVersionEx");
				Bool result = new Bool();
				function.invoke(result, new Pointer(this));
			}
		}



	    /* Get functions */

		public long getOSVersionInfoSize()
		{
			// Returns the size written by the constructor, that is getLength().
			return dwOSVersionInfoSize.getValue();
		}

		public long getMajorVersion()
		{
			return dwMajorVersion.getValue();
		}

		public long getMinorVersion()
		{
			return dwMinorVersion.getValue();
		}

		public long getBuildNumber()
		{
			return dwBuildNumber.getValue();
		}

		public long getPlatformId()
		{
			return dwPlatformId.getValue();
		}

		/**
		 * Returns the szCSDVersion text, not the numeric version; the major, minor and build
		 * numbers have their own getters.
		 */
		public String getVersion()
		{
			return szCSDVersion.getValue();
		}

		public long getServicePackMajor()
		{
			return wServicePackMajor.getValue();
		}

		public long getServicePackMinor()
		{
			return wServicePackMinor.getValue();
		}

		public long getSuiteMask()
		{
			return wSuiteMask.getValue();
		}

		public long getProductType()
		{
			return wProductType.getValue();
		}
	}
