/*
 * Checks whether a registry folder, and optionally a key inside it, exists, and turns the outcome
 * into a pass/fail result measured against what the caller expected. execute first rejects
 * non-Windows systems, then asks RegKeyFinder for the folder under the chosen root hive. A null
 * finder means the folder is missing; otherwise it searches for the key only when a key name was
 * given. Each of the four outcomes has its own builder that writes an underlined HTML summary and
 * sets success from shouldExist, and any exception becomes a failed result.
 */
package com.beldevex.platform.shared.executables.actions.registry;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.MessageUtils;
import com.beldevex.platform.shared.util.windows.RegKeyFinder;
import com.beldevex.platform.shared.util.windows.enums.RootRegistryHive;
import com.beldevex.platform.shared.utils.OSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The name given here also appears in exception messages, since execute reads it back through
 * getAnnotation.
 */
@ActionDescriptor(name = "Check If Windows Registry Folder Or Key Exists", description = "This action checks if a specific folder or key exists in the windows registry", category = "OS.Windows")
public class RegistryCheckIfFileOrKeyExistAction extends Action{
	private final static long serialVersionUID = 0L;
	private static Logger _log = LoggerFactory.getLogger(RegistryCheckIfFileOrKeyExistAction.class);

	/**
	 * The path is relative to the root hive, so the hive name must not be repeated in it.
	 */
	@ParameterDescriptor(order= 1,name = "Folder Path", description = "The path to the folder in windows registry. Please specify the path without the root hive name. For example : \"SOFTWARE\\Test\" .", out = false, in = true, nullable = false)
	private String folderPath;
	
	@ParameterDescriptor(order= 2,name = "Key Name", description = "The key name in windows registry.", out = false, in = true, nullable = true)
	private String keyName;
	
	/**
	 * The default hive stays in effect when the parameter is left unset.
	 */
	@ParameterDescriptor(order= 3,name = "Root Hive Name", description = "The registry root hive name.", out = false, in = true, nullable = true, defaultValueAsString = "HKEY_LOCAL_MACHINE")
	private RootRegistryHive rootHiveName = RootRegistryHive.HKEY_LOCAL_MACHINE;
	
	/**
	 * shouldExist flips the meaning of every outcome: finding the item passes only when it is
	 * true, and missing it passes only when it is false.
	 */
	@ParameterDescriptor(order= 4,name = "Should Exist", description = "Indicates whether to expect the folder or key to exist or not, True for exist, False for not exist.", out = false, in = true, nullable = true, defaultValueAsString="true")
	private boolean shouldExist = true;
	
	public Result execute() {
		if(!OSUtils.isWindows()){
			String msg = String.format("Incompatible OS. This action is for Windows only");
			_log.error(msg);
			return new BooleanResult(false, msg);
		}
		try {
			_log.debug("RO: Checking if registry folder path : "+ this.getFolderPath() + " in root : "+ this.getRootHiveName()+" exist");
			// A null return from the finder is the sole sign that the folder is missing, checked
			// right after.
			RegKeyFinder regKeyFinder = RegKeyFinder.createRegKeyFinder(this.getRootHiveName(), this.getFolderPath(), true);
			if (regKeyFinder == null){//the registry folder does not exist
				return pathDoesNotExistResult();
			}
			// A null key name limits the check to the folder; any non-null name, even an empty
			// one, goes to findKey.
			if (keyName != null){
				_log.debug("Checking if key name " + keyName + " exist");
				boolean isKeyExist = regKeyFinder.findKey(keyName);
				if (isKeyExist){
					return keyExistResult();					
				}else{
					return keyDoesNotExistResult();
				}					
			}
			return pathExistResult();
		} catch (Exception e) {
			_log.error(e.getMessage(),e);
			// Exceptions from the lookup or the result builders are caught here and reported as a
			// failure whatever shouldExist says.
			return new BooleanResult(false,
					MessageUtils.getExceptionOccuredMessage(this.getClass().getAnnotation(ActionDescriptor.class).name(), e));
		} 
	}
	private Result keyExistResult() {
		StringBuilder stringBuilder = new StringBuilder();
		if (shouldExist){
			stringBuilder.append("<u>The registry key was expected to exist, and it exists ");
		}else{
			stringBuilder.append("<u>The registry key was not expected to exist, and it exists ");
		}
		
		stringBuilder.append("</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(this.getRootHiveName().toString());
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(this.getFolderPath());
		stringBuilder.append("<br/>Key: ");
		stringBuilder.append(this.getKeyName());
		
		// Success equals shouldExist: with shouldExist false and the key present, the result is
		// false.
		return new BooleanResult(shouldExist,stringBuilder.toString());
	}

	private Result pathExistResult() {
		StringBuilder stringBuilder = new StringBuilder();
		if (shouldExist){
			stringBuilder.append("<u>The registry folder was expected to exist, and it exists ");
		}else{
			stringBuilder.append("<u>The registry folder was not expected to exist, and it exists ");
		}

		stringBuilder.append("</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(this.getRootHiveName().toString());
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(this.getFolderPath());
		// As with the key case, a present folder passes only when it was expected to exist.
		return new BooleanResult(shouldExist,stringBuilder.toString());
	}

	private Result keyDoesNotExistResult() {
		StringBuilder stringBuilder = new StringBuilder();
		if (shouldExist){
			stringBuilder.append("<u>The registry key was expected to exist, and it does not exist ");
		}else{
			stringBuilder.append("<u>The registry key was not expected to exist, and it does not exist ");
		}
		
		stringBuilder.append("</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(this.getRootHiveName().toString());
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(this.getFolderPath());
		stringBuilder.append("<br/>Key: ");
		stringBuilder.append(this.getKeyName());
		
		// Success is the negation of shouldExist: with shouldExist false and the key missing, the
		// result is true.
		return new BooleanResult(!shouldExist,stringBuilder.toString());
	}

	private Result pathDoesNotExistResult() {
		StringBuilder stringBuilder = new StringBuilder();
		if (shouldExist){
			stringBuilder.append("<u>The registry folder was expected to exist, and it does not exist ");
		}else{
			stringBuilder.append("<u>The registry folder was not expected to exist, and it does not exist ");
		}

		stringBuilder.append("</u>");
		stringBuilder.append("<br/>Root hive: ");
		stringBuilder.append(this.getRootHiveName().toString());
		stringBuilder.append("<br/>Path: ");
		stringBuilder.append(this.getFolderPath());
		// A missing folder also decides any key check, since execute returns here before findKey
		// runs.
		return new BooleanResult(!shouldExist,stringBuilder.toString());
	}

	
	/**
	 * @return the folderPath
	 */
	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * @param folderPath the folderPath to set
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	/**
	 * @return the keyName
	 */
	public String getKeyName() {
		return keyName;
	}

	/**
	 * @param keyName the keyName to set
	 */
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	
	/**
	 * @return the rootHiveName
	 */
	public RootRegistryHive getRootHiveName() {
		return rootHiveName;
	}

	/**
	 * @param rootHiveName the rootHiveName to set
	 */
	public void setRootHiveName(RootRegistryHive rootHiveName) {
		this.rootHiveName = rootHiveName;
	}

	/**
	 * @return the shouldExist
	 */
	public boolean isShouldExist() {
		return shouldExist;
	}

	/**
	 * @param shouldExist the shouldExist to set
	 */
	public void setShouldExist(boolean shouldExist) {
		this.shouldExist = shouldExist;
	}

}
