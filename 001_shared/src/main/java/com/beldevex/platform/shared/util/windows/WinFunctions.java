/*
 * Wraps Win32 calls made through JNIWrapper for file handles, logon tokens, SIDs, security
 * descriptors and access checks, process lookup and termination, and registry key paths. Most
 * security methods bind a function by name from AdvApi32 or Kernel32, pass output objects by
 * pointer, log the outcome with LastError's message, and turn a zero result into null or false.
 * The static initializer must load the native code before any of these calls; it runs once, when
 * the class is first initialized on Windows. The registry helpers share two lazily built static
 * lookup maps. The path walkers descend a backslash-separated path from a root key and create
 * missing segments as they go.
 */
package com.beldevex.platform.shared.util.windows;

import com.jniwrapper.Bool;
import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Function;
import com.jniwrapper.FunctionExecutionException;
import com.jniwrapper.Int;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.PlatformContext;
import com.jniwrapper.Pointer;
import com.jniwrapper.ShortInt;
import com.jniwrapper.UInt;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.Handle;
import com.jniwrapper.win32.LastError;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.process.Process;
import com.jniwrapper.win32.process.ProcessOptions;
import com.jniwrapper.win32.process.ProcessSecurityOptions;
import com.jniwrapper.win32.process.ProcessVariables;
import com.jniwrapper.win32.process.StartupInfo;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyType;
import com.jniwrapper.win32.registry.RegistryKeyValues;
import com.jniwrapper.win32.security.Sid;
import com.jniwrapper.win32.system.AdvApi32;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.system.SecurityAttributes;
import com.jniwrapper.win32.system.VersionInfo;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.enums.ACL_INFORMATION_CLASS;
import com.beldevex.platform.shared.util.windows.enums.Win32_WellknownSid;
import com.beldevex.platform.shared.util.windows.structs.GENERIC_MAPPING;
import com.beldevex.platform.shared.util.windows.structs.PRIVILEGE_SET;
import com.beldevex.platform.shared.util.windows.structs.Trustee;
import com.beldevex.platform.shared.util.windows.structs.auth.ACCESS_MASK;
import com.beldevex.platform.shared.util.windows.structs.auth.ACL_SIZE_INFORMATION;
import com.beldevex.platform.shared.util.windows.structs.auth.Logon32;
import com.beldevex.platform.shared.util.windows.structs.security.SECURITY_DESCRIPTOR;
import com.beldevex.platform.shared.util.windows.structs.security.SECURITY_INFORMATION;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class WinFunctions {
    /**
     * Win32 export names resolved through Kernel32 on each call; the W suffix selects the
     * wide-character entry point, which matches the WideString arguments passed.
     */
    private static final String FUNCTION_CreateFileW = "CreateFileW";
    private static final String FUNCTION_CloseHandle = "CloseHandle";

    /**
     * Both maps stay null until the first call to getRootRegistryKeys or getKeyTypes, which builds
     * and caches them; every later call returns the same map instance.
     */
    private static Map<String, RegistryKey> mapRootKeys = null;
    private static Map<String, RegistryKeyType> mapKeyTypes = null;

    // Constants
    final static long FILE_ATTRIBUTE_NORMAL = 0x00000080L;
    final static long STANDARD_RIGHTS_REQUIRED = 0x000F0000L;
    final static long SYNCHRONIZE = 0x00100000L;
    /**
     * Combines the standard required rights, SYNCHRONIZE and the low nine specific-right bits into
     * one mask, used as the desired access in getNewRWFileHandle.
     */
    final static long FILE_ALL_ACCESS = STANDARD_RIGHTS_REQUIRED | SYNCHRONIZE | 0x1ff;

    /**
     * FILE_SHARE_READ lets other opens read the file while this handle is open; CREATE_ALWAYS
     * creates the file or truncates an existing one.
     */
    private static final int FILE_SHARE_READ = 1;
    private static final int CREATE_ALWAYS = 2;


    static {
        // On other platforms nothing is loaded, so any method below that binds a Win32 function
        // can only work on Windows.
        if (PlatformContext.isWindows()) {
            // Adds the relative "bin" directory to the loader's search path before
            // ensureNativeCode, so the native library can be found there; the printed user.dir
            // shows which directory "bin" resolves against.
            DefaultLibraryLoader.getInstance().addPath("bin");
            Library.ensureNativeCode();
            System.out.println("Creating instance of WinFunctions. user.dir = " + System.getProperty("user.dir"));
        }
    }

    /**
     * The caller's arguments are passed to the Process constructor in the order user, domain,
     * password, followed by a fixed true flag and a null argument, and the new process is
     * returned.
     */
    public static com.jniwrapper.win32.process.Process getProcess(String domain, String user, String password, String commandLine, ProcessOptions options, ProcessVariables environment, String currentDirectory, StartupInfo startupInfo) throws InterruptedException {
        return new com.jniwrapper.win32.process.Process(user, domain, password, true, null, commandLine, options, environment, currentDirectory, startupInfo);
    }

    public static Handle getNewRWFileHandle(String filename, SecurityAttributes secAtt) {

        // CreateFileW writes its return value into fileHandle, and that object is returned as the
        // call left it.
        Handle fileHandle = new Handle();
        Function fCreateFile = Kernel32.getInstance().getFunction(FUNCTION_CreateFileW);
        // Arguments follow CreateFileW's order: name, desired access, share mode, security
        // attributes, creation disposition, flags and attributes, and template handle; the last
        // one is always a null pointer, so no template file is used.
        fCreateFile.invoke(fileHandle, new Parameter[]{new WideString(filename),
                new UInt32(FILE_ALL_ACCESS),
                new UInt32(FILE_SHARE_READ),
                new Pointer(secAtt), //Can be pointer of null
                new UInt32(CREATE_ALWAYS),
                new UInt32(FILE_ATTRIBUTE_NORMAL),
                new Pointer(null, true) //Can be pointer of null
        });
        return fileHandle;

    }



    /**
     * Closes an open object handle.
     *
     * @param handle A valid handle to an open object.
     * @return true if success,otherwise return false
     */
    public static boolean closeHandle(Handle handle) {
        Function fCloseHandle = Kernel32.getInstance().getFunction(FUNCTION_CloseHandle);
        long result = fCloseHandle.invoke(null, new Parameter[]{handle});
        return result == 0L;
    }

    /*
     * GetAccessToken
     * This object contains the user access token
     * used to check access rights
     */
    public static AccessToken getAccessToken(String user, String pass, String domain, Logon32 type, Logon32 provider) {

        // LogonUserW writes the new token into userAccToken through the pointer in the last
        // argument; the Int res receives the BOOL result, and invoke returns the last-error code
        // used in the log message.
        Function fLogonUserW = AdvApi32.get("LogonUserW");

        AccessToken userAccToken = new AccessToken();
        Int res = new Int(-1);
        // A null domain is sent as a null pointer rather than an empty WideString.
        long lastErrorCode = fLogonUserW.invoke(res,
                new Parameter[]{
                        new WideString(user),
                        domain == null ? new Pointer(null, true) : new WideString(domain),
                        new WideString(pass),
                        new UInt32(type.value()),
                        new UInt32(provider.value()),
                        new Pointer(userAccToken)
                });
        // The log carries the system error text on failure, or "result:true" on success.
        String msg = "LogonUserW " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        // A failed logon gives null, so callers must test for null before using the token with
        // checkTokenMembership or accessCheck.
        return (res.getValue() == 0) ? null : userAccToken;
    }

    /*
     * CheckForAccess
     * Check for user access to Win32 process or File object
     */
    public static boolean checkForAccess(String user, String pass, String domain, Logon32 type, Logon32 provider) {
        // Performs the same LogonUserW call as getAccessToken but keeps only whether it succeeded;
        // the token object is not returned to the caller.
        Function fLogonUserW = AdvApi32.get("LogonUserW");
        AccessToken userAccToken = new AccessToken();
        Int res = new Int(-1);
        // The password is passed as a WideString, as in getAccessToken. The result is true when
        // LogonUserW returned non-zero, that is when the logon succeeded.
        long lastErrorCode = fLogonUserW.invoke(res,
                new Parameter[]{
                        new WideString(user),
                        domain == null ? new Pointer(null, true) : new WideString(domain),
                        new WideString(pass),
                        new UInt32(type.value()),
                        new UInt32(provider.value()),
                        new Pointer(userAccToken)
                });
        String msg = "LogonUserW " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0);
    }

    /*
     * getDomainFromUsername
     * Retrieve Domain name from domain/username pair
     */
    public static String[] getDomainFromUsername(String user) {
        return user.split("\\\\");
    }

    /*
     * checkDomainSeparator
     * Check whether the user name contains a domain separator
     */
    public static boolean checkDomainSeparator(String user) {
        // Tests for one literal backslash, the same separator that getDomainFromUsername splits
        // on.
        return user.indexOf("\\") > -1;
    }

    public static boolean isValidSid(Sid sid) {
        // Returns true only when IsValidSid returned non-zero; the outcome is also logged.
        Function fIsValidSid = AdvApi32.get("IsValidSid");
        Int res = new Int(-1);

        long lastErrorCode = fIsValidSid.invoke(res, new Parameter[]{
                new Pointer(sid)
        });
        String msg = "IsValidSid " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0);
    }

    public static Sid InitializeSid(Win32_WellknownSid sidId) {
        // The sid object is passed by pointer for InitializeSid to fill, and it is returned only
        // when the call reports success; otherwise null is returned.
        Function fInitializeSid = AdvApi32.get("InitializeSid");
        Sid sid = new Sid();
        Int res = new Int(-1);
        long lastErrorCode = fInitializeSid.invoke(res,
                new Parameter[]{new Pointer(sid), new Pointer(new UInt32(sidId.value())), new UInt32(10)
                });
        String msg = "InitializeSid " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0 ? sid : null);
    }

    public static Sid createWellKnownSid(Win32_WellknownSid sidId) {
        // CreateWellKnownSid receives the enum's numeric value, a null domain SID pointer, an
        // out-only Sid to fill and a pointer to a size value; null is returned when the call
        // fails.
        Function fCreateWellKnownSid = AdvApi32.get("CreateWellKnownSid");
        Int res = new Int(-1);
        Sid wellSid = new Sid();
        long lastErrorCode = fCreateWellKnownSid.invoke(res,
                new Parameter[]{new UInt32(sidId.value()), new Pointer(null, true), new Pointer.OutOnly(wellSid), new Pointer(new UInt32(0x44))
                });
        String msg = "CreateWellKnownSid " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0 ? wellSid : null);
    }

    /**
     * The token is passed directly as the handle argument, and isMember receives the answer
     * through its pointer.
     */
    public static boolean checkTokenMembership(AccessToken acc, Sid sid) {

        Function fCheckTokenMembership = AdvApi32.get("CheckTokenMembership");
        Int res = new Int(-1);
        Bool isMember = new Bool(false);
        long lastErrorCode = fCheckTokenMembership.invoke(res,
                new Parameter[]{ acc, new Pointer(sid), new Pointer(isMember) });

        String msg = "CheckTokenMembership " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        // A failed call returns false, the same as a token that is not a member; only the log
        // shows which case occurred.
        return (res.getValue() != 0 ? isMember.getValue() : false);
    }

    /**
     * A null system-name pointer makes LookupAccountNameW search on the local computer; the SID,
     * the referenced domain name and the SID-use value come back through the out pointers.
     */
    public static Sid lookupAccountName(WideString username) {
        Sid sid = new Sid();
        Int res = new Int(-1);
        WideString ReferencedDomainName = new WideString();
        UInt32 tchars_needed = new UInt32(-1);
        UInt32 sid_name_use = new UInt32(-1);
        Function fLookupAccountName = AdvApi32.get("LookupAccountNameW");
        // Only the SID is returned; the domain name and SID-use outputs are dropped, and null is
        // returned on failure.
        long lastErrorCode = fLookupAccountName.invoke(res,
                new Parameter[]{
                        new Pointer(null, true),
                        new Pointer(username),
                        new Pointer.OutOnly(sid),
                        new Pointer(new UInt32(0x44)),
                        new Pointer.OutOnly(ReferencedDomainName),
                        new Pointer(tchars_needed),
                        new Pointer.OutOnly(sid_name_use)
                });
        String msg = "LookupAccountNameW " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0) ? sid : null;
    }

    /**
     * Reads the owner, group and DACL of a file's security descriptor with the usual two-call
     * pattern: the first call asks only for the needed size, the second fills a buffer of that
     * size, and the result is then validated.
     */
    public static SECURITY_DESCRIPTOR getFileSecurity(WideString path) {
        Int res = new Int(-1);
        UInt32 length_needed = new UInt32();
        Function fGetFileSecurity = AdvApi32.getInstance().getFunction("GetFileSecurityW");
        // First call: a void buffer pointer with zero length, so GetFileSecurityW fills only
        // length_needed; the failure logged here is the normal outcome of a size query.
        long lastErrorCode = fGetFileSecurity.invoke(res,
                new Parameter[]{
                        new Pointer(new WideString(path)),
                        new ShortInt(SECURITY_INFORMATION.OWNER_SECURITY_INFORMATION.value() |
                                SECURITY_INFORMATION.GROUP_SECURITY_INFORMATION.value() |
                                SECURITY_INFORMATION.DACL_SECURITY_INFORMATION.value()),
                        new Pointer.Void(),
                        new UInt32(),
                        new Pointer.OutOnly(length_needed)
                });
        String msg = "GetFileSecurityW (1) " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        // The descriptor is allocated with exactly the byte count reported by the first call.
        SECURITY_DESCRIPTOR pSecurityDescriptor = new SECURITY_DESCRIPTOR((int) length_needed.getValue());
        // Second call: the same flags, this time with the real buffer and its length, so the
        // descriptor is filled in.
        lastErrorCode = fGetFileSecurity.invoke(res,
                new Parameter[]{
                        new Pointer(new WideString(path)),
                        new ShortInt(
                                SECURITY_INFORMATION.OWNER_SECURITY_INFORMATION.value() |
                                        SECURITY_INFORMATION.GROUP_SECURITY_INFORMATION.value() |
                                        SECURITY_INFORMATION.DACL_SECURITY_INFORMATION.value()),
                        new Pointer.OutOnly(pSecurityDescriptor),
                        new UInt32(length_needed),
                        new Pointer.OutOnly(length_needed)
                });
        msg = "GetFileSecurityW (2) " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        Function fIsValidSecurityDescriptor = AdvApi32.getInstance().getFunction("IsValidSecurityDescriptor");
        // res is reused here, so the final decision rests only on IsValidSecurityDescriptor; a
        // failed second read is logged but does not change the result by itself.
        lastErrorCode = fIsValidSecurityDescriptor.invoke(res,
                new Parameter[]{
                        new Pointer(pSecurityDescriptor)
                });
        msg = "IsValidSecurityDescriptor " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg);
        return (res.getValue() != 0) ? pSecurityDescriptor : null;
    }

    /**
     * Checks whether the token may open an object guarded by sd with the requested rights: generic
     * rights in the mask are mapped to specific rights first, then AccessCheck is called with the
     * same mapping.
     */
    public static boolean accessCheck(AccessToken acc, SECURITY_DESCRIPTOR sd, UInt32 accmask) {
        Int res = new Int(-1);
        UInt32 accMask = accmask;
        // The same mapping object serves mapGenericMask and AccessCheck, so both see one set of
        // generic-to-specific rights.
        GENERIC_MAPPING genericMapping = new GENERIC_MAPPING();
        // Each generic right maps to its file rights: FILE_ALL_ACCESS, FILE_GENERIC_EXECUTE,
        // FILE_GENERIC_WRITE and FILE_GENERIC_READ.
        genericMapping.setGenericAll(new UInt32(0x1F01FFL));
        genericMapping.setGenericExecute(new UInt32(0x1200A0L));
        genericMapping.setGenericWrite(new UInt32(0x120116L));
        genericMapping.setGenericRead(new UInt32(0x120089L));
        PRIVILEGE_SET privilegeSet = new PRIVILEGE_SET();
        UInt32 grantedAccess = new UInt32(-1);
        Int accessStatus = new Int(-1);
        // Map the generic access rights to the specific access rights
        accMask = mapGenericMask(accMask, genericMapping);

        Function fAccessCheck = AdvApi32.getInstance().getFunction("AccessCheck");
        long lastErrorCode = fAccessCheck.invoke(res,
                new Parameter[]{
                        new Pointer(sd),
                        acc,
                        accMask,
                        new Pointer(genericMapping),
                        new Pointer.OutOnly(privilegeSet),
                        new Pointer(new UInt32(privilegeSet.getLength())),
                        new Pointer.OutOnly(grantedAccess),
                        new Pointer.OutOnly(accessStatus)
                });
        String msg = "AccessCheck " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg + " AccessStatus:" + accessStatus.getValue() + " Granted:" + grantedAccess.getValue() + " PrivilegeCount: " + privilegeSet.getPrivilegeCount().getValue());
        // When some rights were granted they are listed by name at debug level, through
        // convertAccessMaskToPermissions.
        if (grantedAccess.getValue() > 0)
            UtilsPack.logDbg("Granted means:" + UtilsPack.join(convertAccessMaskToPermissions(grantedAccess), ", "));
        // The answer comes from the access-status output, not from whether the AccessCheck call
        // itself succeeded.
        return accessStatus.getValue() != 0;
    }

    /**
     * MapGenericMask rewrites acc in place through its pointer, so the UInt32 passed in is changed
     * and that same object is returned on success.
     */
    public static UInt32 mapGenericMask(UInt32 acc, GENERIC_MAPPING genericMapping) {
        Int res = new Int(-1);
        UtilsPack.loginfo("MapGenericMask: GenMap > " + genericMapping.getGenericRead().getValue() + "," + genericMapping.getGenericWrite().getValue()
                + "," + genericMapping.getGenericExecute().getValue() + "," + genericMapping.getGenericAll().getValue() + " on " + acc.getValue());
        Function fMapGenericMask = AdvApi32.getInstance().getFunction("MapGenericMask");
        // Both values are logged before and after the call, so the logs show the mask as passed in
        // and as mapped.
        long lastErrorCode = fMapGenericMask.invoke(res,
                new Parameter[]{
                        new Pointer(acc),
                        new Pointer(genericMapping)
                });

        String msg = "MapGenericMask " + ((res.getValue() == 0) ? "error:" + LastError.getMessage(lastErrorCode) : "result:" + (res.getValue() != 0) );
        UtilsPack.loginfo(msg + " Mapped AccessMask :" + acc.getValue());
        if (res.getValue() != 0) {
            String mesg = UtilsPack.join(convertAccessMaskToPermissions(acc), ", ");
            UtilsPack.loginfo(mesg);
        }
        // On failure a fresh UInt32 is returned rather than acc, so callers get an empty mask in
        // place of the caller's object.
        return (res.getValue() != 0) ? acc : new UInt32();
    }

    /**
     * Lists the name of every ACCESS_MASK constant that shares at least one bit with acc, in the
     * enum's declaration order, so one mask can yield several names.
     */
    public static String[] convertAccessMaskToPermissions(UInt32 acc) {
        String[] perms = null;
        int permissions_count = 0;
        // The first pass only counts matches, so the array can be sized exactly before the second
        // pass fills it; for a mask overlapping two constants, the count is 2 and the array has
        // two names.
        for (int i = 0; i < ACCESS_MASK.values().length; i++) {
            if ((acc.getValue() & ACCESS_MASK.values()[i].value().getValue()) != 0) permissions_count++;
        }
        perms = new String[permissions_count];
        int last_insert = 0;
        // last_insert advances only on a match, so the names are packed without gaps; a mask of
        // zero gives an empty array, never null.
        for (int i = 0; i < ACCESS_MASK.values().length; i++) {
            if ((acc.getValue() & ACCESS_MASK.values()[i].value().getValue()) != 0) perms[last_insert++] = ACCESS_MASK.values()[i].getName();
        }
        UtilsPack.logDbg("Permissions count:" + perms.length);
        return perms;
    }

    /**
     * Unlike getFileSecurity, this check logs no error text; it returns true only for a positive
     * result.
     */
    public static boolean isValidSecurityDescriptor(SECURITY_DESCRIPTOR sd) {
        Int res = new Int(-1);
        UtilsPack.loginfo("IsValidSecurityDescriptor: Start ");
        Function fIsValidSecurityDescriptor = AdvApi32.getInstance().getFunction("IsValidSecurityDescriptor");
        fIsValidSecurityDescriptor.invoke(res,
                new Parameter[]{
                        new Pointer(sd)
                });
        UtilsPack.loginfo("IsValidSecurityDescriptor: End res=" + res.getValue());
        return res.getValue() > 0;
    }


    /**
     * BuildTrusteeWithNameW has no result value, so invoke is given null for it; the caller's
     * Trustee is filled in place and returned, and can then be passed to
     * getEffectiveRightsFromAcl.
     */
    public static Trustee buildTrusteeWithName(WideString name, Trustee tr) {
        UtilsPack.logDbg("BuildTrusteeWithName:\tStart");
        Function fBuildTrusteeWithName = AdvApi32.getInstance().getFunction("BuildTrusteeWithNameW");
        fBuildTrusteeWithName.invoke(null,
                new Parameter[]{
                        new Pointer(tr),
                        new Pointer(name)
                });
        UtilsPack.logDbg("BuildTrusteeWithNameW: End");
        return tr;
    }

    /**
     * Reads size information about the descriptor's DACL into a fresh ACL_SIZE_INFORMATION; res is
     * only logged, so the returned object is the same whether or not the call succeeded.
     */
    public static ACL_SIZE_INFORMATION GetAclInformation(SECURITY_DESCRIPTOR sd, ACL_INFORMATION_CLASS ai) {

        UtilsPack.logDbg("GetAclInformation:\tStart ");
        Int res = new Int(-1);
        ACL_SIZE_INFORMATION info = new ACL_SIZE_INFORMATION();
        Function fGetAclInformation = AdvApi32.getInstance().getFunction("GetAclInformation");
        // The information buffer is info itself, so the ACE count logged and returned is the one
        // the call wrote.
        fGetAclInformation.invoke(res,
                new Parameter[]{
                        sd.getDacl(),
                        new Pointer.OutOnly(info),
                        new UInt32(info.getLength()),
                        new UInt32(ai.value())
                });
        UtilsPack.logDbg("GetAclInformation: res=" + res.getValue() + " info=" + info.getAceCount());
        return info;
    }

    /**
     * Only reports whether GetSecurityDescriptorDacl succeeded; the present flag, the DACL pointer
     * and the defaulted flag it writes are logged but not returned.
     */
    public static boolean getSecurityDescriptorDacl(SECURITY_DESCRIPTOR sd) {

        Int res = new Int(-1);
        Pointer.Void toDacl = new Pointer.Void();
        UInt16 sec = new UInt16();
        Int pres = new Int();
        // This first log line shows the output holders before the call, for comparison with the
        // line written after it.
        UtilsPack.logDbg("GetSecurityDescriptorDacl: res=" + res.getValue() + " sec=" + sec.getValue() + " pres=" + pres.getValue());
        Function fGetSecurityDescriptorDacl = AdvApi32.getInstance().getFunction("GetSecurityDescriptorDacl");
        fGetSecurityDescriptorDacl.invoke(res,
                new Parameter[]{
                        new Pointer(sd),
                        new Pointer.OutOnly(pres),
                        toDacl,
                        new Pointer.OutOnly(sec)
                });
        UtilsPack.logDbg("GetSecurityDescriptorDacl: res=" + res.getValue() + " sec=" + sec.getValue() + " pres=" + pres.getValue());
        return res.getValue() > 0;
    }

    /**
     * Asks Windows for the rights that the DACL grants to the trustee, then translates the mask
     * into a single ACCESS_MASK constant.
     */
    public static ACCESS_MASK getEffectiveRightsFromAcl(SECURITY_DESCRIPTOR sd, Trustee trustee) {
        UtilsPack.logDbg("GetEffectiveRightsFromAclW: Start");
        Int res = new Int(-1);
        UInt32 effective_mask = new UInt32(-1);
        Function fGetEffectiveRightsFromAcl = AdvApi32.getInstance().getFunction("GetEffectiveRightsFromAclW");
        fGetEffectiveRightsFromAcl.invoke(res,
                new Parameter[]{
                        new Pointer(sd.getDacl()),
                        new Pointer(trustee),
                        new Pointer(effective_mask)
                });
        UtilsPack.logDbg("GetEffectiveRightsFromAclW: res=" + res.getValue() + " effective_mask=" + effective_mask.getValue());
        // The mask is matched against the value of each constant; a mask that combines several
        // rights matches none and gives null.
        for (ACCESS_MASK mask : ACCESS_MASK.values()) {
            if (mask.value().getValue() == effective_mask.getValue()) {
                return mask;
            }
        }
        return null;
    }

    /**
     * Opens processes with query-information and VM-read rights only, enough to read image names;
     * a matching process is closed at once, because only its existence matters here.
     */
    public static boolean checkIfImageProcessIsRunning(String imagefile) throws IOException {

        ProcessSecurityOptions procSec = new ProcessSecurityOptions();
        procSec.setQueryInformation(true);
        procSec.setVMRead(true);
        Process proc = getProcessByImage(imagefile, procSec);
        if (proc != null) {
            proc.close();
            return true;
        }
        return false;
    }

    /**
     * Returns the first process, in the order getProcesses lists them, whose image name contains
     * image, ignoring case. The caller owns the returned Process and must close it;
     * checkIfImageProcessIsRunning and killProc both do.
     */
    public static Process getProcessByImage(String image, ProcessSecurityOptions procSec) {
        List<Process> processes = Process.getProcesses(procSec);
        Process match = null;
        String msg = "Currently running processes: " + processes.size();
        UtilsPack.logDbg(msg);
        try {
            for (Process current : processes) {
                final String imagename;
                VersionInfo windowsVersionInfo = new VersionInfo();
                // The image name is read with getProcessImageFileName on XP and 2003 and with
                // getProcessFileName on later versions.
                if (windowsVersionInfo.isWinXP() || windowsVersionInfo.isWin2003()) {
                    imagename = current.getProcessImageFileName();
                } else {
                    imagename = current.getProcessFileName();
                }
                if (imagename != null) {
                    // The match is a substring test, so "note" matches a path ending in
                    // notepad.exe; a more specific name gives a more reliable match.
                    int indx = imagename.toLowerCase().indexOf(image.toLowerCase());
                    if (indx > -1) {
                        // Setting match before returning lets the finally block skip this process,
                        // so the returned handle stays open.
                        match = current;
                        return current;
                    }
                }
            }
        } catch (LastErrorException e) {
            // An error code of -1 is silently dropped and the method returns null; any other code
            // is logged and thrown again with the same code, while the finally block still closes
            // every listed process.
            if (e.getErrorCode() != -1) {
                msg = "WinFunctions :: getProcessByImage(): error:" + LastError.getMessage(e.getErrorCode());
                UtilsPack.logError(msg);
                throw new LastErrorException(e.getErrorCode());
            }
        } finally {
            // Every handle opened by getProcesses is closed, except the one returned.
            for (Process other : processes) {
                if (other != match) other.close();
            }
        }

        return null;
    }

    /**
     * Returns false when no process matches; otherwise the result is whatever terminateProcess
     * reports, and the handle is closed either way.
     */
    public static boolean killProc(String image) {

        boolean success = false;
        ProcessSecurityOptions procSec = new ProcessSecurityOptions();
        // Terminate rights are needed to end the process, and query-information rights are needed
        // to read the image name during the search.
        procSec.setAllAccess(true);
        procSec.setTerminate(true);
        procSec.setQueryInformation(true);
        Process proc = getProcessByImage(image, procSec);
        if (proc != null) {
            success = terminateProcess(proc, 0);
            proc.close();
        }
        return success;
    }

    /**
     * Tries TerminateProcess up to three times when the call throws FunctionExecutionException,
     * and rethrows the third failure; any call that does not throw ends the loop at once.
     */
    public static boolean terminateProcess(Process proc, long exitCode) {
        long retVal = -1;
        int count = 3;
        while (count > 0) {
            try {
                Function terminateProcess = Kernel32.getInstance().getFunction("TerminateProcess");
                retVal = terminateProcess.invoke(null, proc, new UInt(exitCode));
            } catch (FunctionExecutionException e) {
                // count starts at 3, so the first two failures loop again through continue and the
                // third, bringing count to 0, is thrown to the caller.
                if (--count == 0) {
                    throw e;
                }
                continue;
            }
            break;
        }

        return retVal == 0;
    }

    /**
     * Keys are upper-case type names matched exactly by getRegistryValueType; they are built on
     * the first call and cached in mapKeyTypes.
     */
    public static Map<String,RegistryKeyType> getKeyTypes() {
        if(mapKeyTypes != null)
            return mapKeyTypes;

        mapKeyTypes = new HashMap<String, RegistryKeyType>();

        mapKeyTypes.put("BINARY", RegistryKeyType.BINARY);
        mapKeyTypes.put("DWORD", RegistryKeyType.DWORD);
        mapKeyTypes.put("DWORD_BIG_ENDIAN", RegistryKeyType.DWORD_BIG_ENDIAN);
        mapKeyTypes.put("DWORD_LITTLE_ENDIAN", RegistryKeyType.DWORD_LITTLE_ENDIAN);
        mapKeyTypes.put("EXPAND_SZ", RegistryKeyType.EXPAND_SZ);
        mapKeyTypes.put("FULL_RESOURCE_DESCRIPTOR", RegistryKeyType.FULL_RESOURCE_DESCRIPTOR);
        mapKeyTypes.put("LINK", RegistryKeyType.LINK);
        mapKeyTypes.put("MULTI_SZ", RegistryKeyType.MULTI_SZ);
        mapKeyTypes.put("NONE", RegistryKeyType.NONE);
        mapKeyTypes.put("RESOURCE_LIST", RegistryKeyType.RESOURCE_LIST);
        mapKeyTypes.put("RESOURCE_REQUIREMENTS_LIST", RegistryKeyType.RESOURCE_REQUIREMENTS_LIST);
        mapKeyTypes.put("SZ", RegistryKeyType.SZ);

        return mapKeyTypes;
    }

    /**
     * Matches case-insensitively and accepts aliases: "string" gives SZ and "int" or "integer"
     * gives DWORD. Any other name falls back to SZ, and keyType must not be null.
     */
    public static RegistryKeyType convertUserTypeToRegistryType(String keyType) {

        if(keyType.equalsIgnoreCase("SZ") || keyType.equalsIgnoreCase("STRING")) {
            return RegistryKeyType.SZ;
        }
        else if(keyType.equalsIgnoreCase("EXPAND_SZ")) {
            return RegistryKeyType.EXPAND_SZ;
        }
        else if(keyType.equalsIgnoreCase("MULTI_SZ")) {
            return RegistryKeyType.MULTI_SZ;
        }
        else if(keyType.equalsIgnoreCase("DWORD") || keyType.equalsIgnoreCase("INT") || keyType.equalsIgnoreCase("INTEGER")) {
            return RegistryKeyType.DWORD;
        }
        else if(keyType.equalsIgnoreCase("BINARY")) {
            return RegistryKeyType.BINARY;
        }
        else
            return RegistryKeyType.SZ;

    }

    /**
     * Maps root-key names to RegistryKey constants. Both "HKU" and "HKEY_USERS" map to USERS,
     * while dynamic and performance data are reachable only as "HKDD" and "HKPD".
     */
    public static Map<String,RegistryKey> getRootRegistryKeys()
    {
        if(mapRootKeys != null)
            return mapRootKeys;

        mapRootKeys = new HashMap<String, RegistryKey>();

        mapRootKeys.put("HKEY_LOCAL_MACHINE",RegistryKey.LOCAL_MACHINE);
        mapRootKeys.put("HKEY_CURRENT_USER",RegistryKey.CURRENT_USER);
        mapRootKeys.put("HKEY_CLASSES_ROOT",RegistryKey.CLASSES_ROOT);
        mapRootKeys.put("HKU",RegistryKey.USERS);
        mapRootKeys.put("HKEY_USERS",RegistryKey.USERS);
        mapRootKeys.put("HKEY_CURRENT_CONFIG",RegistryKey.CURRENT_CONFIG);
        mapRootKeys.put("HKDD",RegistryKey.DYN_DATA);
        mapRootKeys.put("HKPD",RegistryKey.PERFORMANCE_DATA);

        return mapRootKeys;
    }

    /**
     * Splits regKeyPath on backslashes, so "Software\App\Settings" walks three segments below
     * userRegKey.
     */
    public static boolean createRegPath(String regKeyPath, RegistryKey userRegKey)
    {
        //Root Keys
        //HKEY_LOCAL_MACHINE
        //HKEY_CLASSES_ROOT
        //HKEY_CURRENT_CONFIG
        //HKEY_CURRENT_USER
        //HKEY_DYN_DATA
        //HKEY_PERFORMANCE_DATA
        //HKEY_USERS
        String []pathfolders = regKeyPath.split("\\\\");
        // Walks the path one segment at a time, creating each missing key and opening each
        // existing one, so every segment is looked up under the one before it.
        for(String folder : pathfolders)
        {
            // Each step replaces userRegKey with the child key, so only the final key is closed
            // below; the keys passed through on the way are not.
            if(!userRegKey.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode()))
                userRegKey = userRegKey.createSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
            else
                userRegKey = userRegKey.openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
        }
        userRegKey.close();
        // Returns false when the walk ended on the CURRENT_USER root itself, meaning no subkey was
        // reached from it.
        return (!userRegKey.equals(RegistryKey.CURRENT_USER));
    }

    /**
     * Like the overload above, but first finds the root by exact, case-sensitive name among the
     * root key map; an unknown name returns false before any key is touched.
     */
    public static boolean createRegPath(String regKeyPath, String rootKeyPath)
    {
        Map<String,RegistryKey> regKeys = getRootRegistryKeys();

        RegistryKey userRegKey = null;
        // The whole map is scanned, and the last entry with an equal key wins; the keys are
        // unique, so at most one entry matches.
        for(Map.Entry<String,RegistryKey> entry : regKeys.entrySet()) {
            if(entry.getKey().equals(rootKeyPath))
                userRegKey = entry.getValue();
        }

        if(userRegKey == null) return false;

        String []pathfolders = regKeyPath.split("\\\\");
        for(String folder : pathfolders)
        {
            if(!userRegKey.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode()))
                userRegKey = userRegKey.createSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
            else
                userRegKey = userRegKey.openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
        }
        userRegKey.close();
        return (!userRegKey.equals(RegistryKey.CURRENT_USER));
    }

    /**
     * Returns true only when the key at the end of the path has a value named keyName, compared by
     * exact string equality, whose content equals keyValue; a path with no values, or with no
     * value of that name, gives false.
     */
    public static boolean checkRegKey(String regKeyPath, String rootKeyPath, String keyName, String keyValue) {
        Map<String,RegistryKey> regKeys = getRootRegistryKeys();

        RegistryKey userRegKey = null;
        for(Map.Entry<String,RegistryKey> entry : regKeys.entrySet()) {
            if(entry.getKey().equals(rootKeyPath))
                userRegKey = entry.getValue();
        }

        if(userRegKey == null) return false;

        String []pathfolders = regKeyPath.split("\\\\");
        // As in createRegPath, each existing segment is opened here, so the walk always descends
        // to the full path, creating missing keys on the way; checking a value can therefore
        // create keys.
        for(String folder : pathfolders)
        {
            if(!userRegKey.exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode()))
                userRegKey = userRegKey.createSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
            else
                userRegKey = userRegKey.openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode());
        }

        // An empty value list returns false at once.
        List<RegistryKeyValues.RegistryValueEntry> keyList = userRegKey.values().getEntries();
        if(keyList.size() == 0) return false;

        for(RegistryKeyValues.RegistryValueEntry entry : keyList) {
            if(entry.getKey().toString().equals(keyName)) {
                // The value is cast to String, so the value found must hold string data.
                String str = (String)entry.getValue();
                userRegKey.close();
                return (str.equals(keyValue));
            }
        }

        return false;
    }

    /**
     * Unlike convertUserTypeToRegistryType, this lookup is case-sensitive and has no aliases:
     * "DWORD" gives DWORD, while "dword" or an unknown name gives SZ, and null also gives SZ.
     */
    public static RegistryKeyType getRegistryValueType(String keyType) {

        if(keyType == null)
            return RegistryKeyType.SZ;

        Map<String, RegistryKeyType> mapKeyTypes = getKeyTypes();

        // Scans the cached map for an equal key; the first match is returned.
        for(Map.Entry<String,RegistryKeyType> entry : mapKeyTypes.entrySet())
        {
            if (entry.getKey().equals(keyType))
                return entry.getValue();
        }
        return RegistryKeyType.SZ;
    }

}
