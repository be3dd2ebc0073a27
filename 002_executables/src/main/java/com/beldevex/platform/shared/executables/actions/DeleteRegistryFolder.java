/*
 * Deletes a Windows registry folder, together with everything beneath it, from a chosen root hive.
 * execute first checks the OS, then calls validateRegPath, which walks the backslash-separated
 * folderPath from the root key. It opens each segment except the last, leaves the parent key in
 * userRegKey and records the last segment in lastFolderName. execute then deletes that subtree
 * from the parent and closes the key. Every failure, including any thrown exception, comes back as
 * a BooleanResult of false with a message rather than propagating.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.win32.registry.RegistryKey;
import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;
import com.beldevex.platform.shared.util.windows.WinFunctions;
import com.beldevex.platform.shared.util.windows.WindowsOsUtils;

import java.util.Map;

@ActionDescriptor(name = "Delete Windows Registry Folder", description = "This step deletes a folder in the " +
        "Windows registry. The step supports Windows systems only.", category= "OS.Windows")
public class DeleteRegistryFolder extends Action{
    
	/**
	 * Its toString() is matched against the keys of WinFunctions.getRootRegistryKeys(), so a hive
	 * name absent from that map makes the action fail with the "is missing" message.
	 */
	@ParameterDescriptor(description="The registry root hive name.",  defaultValueAsString = "HKEY_LOCAL_MACHINE", out = false)
	private CreateRegistryKey.RootRegistryHive rootHiveName = CreateRegistryKey.RootRegistryHive.HKEY_LOCAL_MACHINE;
    
	/**
	 * Backslash-separated path under the root hive whose final segment is the folder removed;
	 * every earlier segment must already exist, so A\B\C deletes C from inside A\B.
	 */
	@ParameterDescriptor(description="The path to the folder to delete.", nullable=false, out = false)
	private String folderPath;

    /**
     * Transient, so it is not serialized; during validation it holds the root key first and then
     * each opened folder in turn, ending at the parent of the folder to delete.
     */
    @ParameterDescriptor(description = "Inner variable - valid registry key as converted from user supplied type", hidden = true)
    private transient RegistryKey userRegKey = null;

    /**
     * Only set once every segment of the path has been found, so it is valid by the time the
     * delete and createResult read it.
     */
    @ParameterDescriptor(description = "Inner variable - Will contain the last folder name in the partFodler path", hidden = true)
    private String lastFolderName;

    @ParameterDescriptor(description = "List of supported OSes", hidden = true)
    private String[] oses = new String[] {"Windows"};
    
    private static final long serialVersionUID = 972898025767337651L;

    public Result execute(){


    	// Pre-requisite check if this command can run on this os
        if  (!UtilsPack.filterOS(oses))
        {
            String osmsg = UtilsPack.join(oses, ", ");
            String msg = UtilsPack.join(new String[]{"Incompatible OS. This action is for ", osmsg, " OSes only."});
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        try{
        	_log.debug("Validating registry path");
        	// Check if the key path is valid.
        	if (!validateRegPath(getRootHiveName().toString(), getFolderPath()))
        	{
        		String msg = UtilsPack.join(new String[]{"The registry key path ", getRootHiveName().toString(), 
        				"\\", getFolderPath(), " is missing."});
        		_log.error(msg);
        		return new BooleanResult(false, msg);
        	}
        	
        	// deleteSubTree is called on the parent, not on the target, which is why
        	// validateRegPath stops one level short of the last segment.
        	getUserRegKey().deleteSubTree(getLastFolderName());
        	getUserRegKey().close();
      	
        } catch (Exception ex) {
            String msg = "Exception occurred: "+ ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }
        
        return createResult();
    }

    private Result createResult() {
        StringBuilder sb = new StringBuilder();
        sb.append("Finished successfully: ").append("Folder ").append(getLastFolderName()).append(" was deleted.");
        String msg = sb.toString();
        _log.debug(msg);
        return new BooleanResult(true, msg);
    }
    
    /**
     * Returns true only if the hive is known and every segment exists, leaving the instance state
     * ready for deletion. For example, SOFTWARE\X\Y checks SOFTWARE and opens it, checks X and
     * opens it, then checks Y and stores "Y" without opening it.
     */
    private boolean validateRegPath(String root, String regpath){
    	
    	// Set the root key.
    	for (Map.Entry<String, RegistryKey> entry : WinFunctions.getRootRegistryKeys().entrySet() ) {
    		if (entry.getKey().equals(root)) {
    			setUserRegKey(entry.getValue());
    		}
    	}
    	if (getUserRegKey() == null) {
    		return false;
    	}  else {
    		_log.debug(UtilsPack.join(new String[]{"Selected ", getUserRegKey().getName(), " ."}));
    	}
    	
    	// Open each of the parts of the path, if there is one that can't be opened, return false.
    	String[] pathfolders = regpath.split("\\\\");
    	for (int i = 0; i < pathfolders.length; i++) {
    		String folder = pathfolders[i];
    		if (!getUserRegKey().exists(folder, WindowsOsUtils.getDesiredRegistryAccessMode())) {
    			return false;
    		} else {
    			// Open every folder except the last one, which is the folder to delete.
    			if (i != pathfolders.length - 1) {
	    			setUserRegKey(getUserRegKey().openSubKey(folder, true, WindowsOsUtils.getDesiredRegistryAccessMode()));
	    			_log.debug(UtilsPack.join(new String[]{"Selected ", folder, " ."}));
    			} else {
    				setLastFolderName(folder);
    				_log.debug(UtilsPack.join(new String[]{"Found target folder ", folder, " ."}));
    			}
    			
    		}
    	}
    	
    	return true;
    }

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public CreateRegistryKey.RootRegistryHive getRootHiveName() {
		return rootHiveName;
	}

	public void setRootHiveName(CreateRegistryKey.RootRegistryHive rootHiveName) {
		this.rootHiveName = rootHiveName;
	}

	public RegistryKey getUserRegKey() {
		return userRegKey;
	}

	public void setUserRegKey(RegistryKey userRegKey) {
		this.userRegKey = userRegKey;
	}

	public String getLastFolderName() {
		return lastFolderName;
	}

	public void setLastFolderName(String lastFolderName) {
		this.lastFolderName = lastFolderName;
	}
}
