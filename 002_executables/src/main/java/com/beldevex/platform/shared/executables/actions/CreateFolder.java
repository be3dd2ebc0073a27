package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.UtilsPack;

import java.io.File;

/**
 * <p>This class creates a folder using {@link File#mkdirs()}</p>
 *
 * 
 */
@ActionDescriptor(name = "Create Folder",
		description = "This step creates a folder on the file system. The full " +
				"path specified will be created.", category = "Files / Folders")
public class CreateFolder extends Action {

	/**
	 * <p>The full path of the folder to create.</p>
	 */
	@ParameterDescriptor(description = "The full path of the folder to create.", nullable = false, out = false)
	private String newFolderPath;

	/**
	 * <p>By default if the folder already exist, the step will not fail.
	 * Set to true to override this behavior.</p>
	 */
	@ParameterDescriptor(description = "By default if the folder already exist, the step will not fail." +
			" Set to true to override this behavior.", nullable = true, out = false, defaultValueAsString = "false")
	private boolean failIfExist = false;
	private static final long serialVersionUID = -1570759900274744324L;

	/**
	 * {@inheritDoc}
	 */
	public Result execute() {
        _log.debug("Creating the folder " + getNewFolderPath());
		// The existence check happens before creation; without failIfExist an existing folder
		// counts as success.
		if (failIfExist && new File(getNewFolderPath()).exists()) {
			return new BooleanResult(false, "Folder already exists (" + getNewFolderPath() + ").");
		}
		createFolder(getNewFolderPath());
		File file = new File(getNewFolderPath());
        // Success is judged by the final state, since mkdirs returns false when the folder already
        // existed.
        if(file.exists() && file.isDirectory()){
            return createResult();
        }
        StringBuilder falseResultMessage = new StringBuilder().append("Failed to create folder.");
        // Walks up the path to find the highest ancestor that cannot be created, so the message
        // names the real blocking folder.
        falseResultMessage.append(createFalseResultMessage(getLastProblematicPath(file.getParentFile(), file)));
		_log.error(falseResultMessage.toString());
        return new BooleanResult(false, falseResultMessage.toString());
    }

	private Result createResult() {
		String msg = "Folder created ";
		String path = newFolderPath;
		return new BooleanResult(true, UtilsPack.join(new String[]{"Finished successfully: ", msg, path}));
	}
    private boolean createFolder(String folderToCreate) {
        return new File(folderToCreate).mkdirs();
    }

	/**
	 * Retries mkdirs on each ancestor; when an ancestor exists or can be created, its child is
	 * reported as the problem. A null parent means the root was reached, and the topmost child is
	 * returned.
	 */
	private File getLastProblematicPath(File pathToCheck, File child) {
		if(pathToCheck == null) return child;
		if(!pathToCheck.mkdirs() && !pathToCheck.exists())
			return getLastProblematicPath(pathToCheck.getParentFile(), pathToCheck);
		else return child;
	}

	private String createFalseResultMessage(File path){
		// A path with no parent is reported whole, as it has no separate name and location.
		if(path.getParentFile() == null) return "Couldn't create the folder:[" +  path + "].";
		return "Cannot create the folder: [" + path.getName() + "] at the path: [" + path.getParent() + "].";
	}
    /**
	 * <p>Getter for the field newFolderPath.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getNewFolderPath() {
		return newFolderPath;
	}

	/**
	 * <p>Setter for the field newFolderPath.</p>
	 *
	 * @param newFolderPath a {@link java.lang.String} object.
	 */
	public void setNewFolderPath(String newFolderPath) {
		this.newFolderPath = newFolderPath;
	}

	/**
	 * <p>Getter for the field failIfExist.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isFailIfExist() {
		return failIfExist;
	}

	/**
	 * <p>Setter for the field failIfExist.</p>
	 *
	 * @param failIfExist a boolean.
	 */
	public void setFailIfExist(boolean failIfExist) {
		this.failIfExist = failIfExist;
	}
}
