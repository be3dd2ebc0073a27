/*
 * Deletes files, and optionally folders, that match a name expression under a base folder, then
 * reports the outcome as a BooleanResult with an HTML-formatted message. execute resets the
 * per-run tallies and splits the target into the inherited path and nameExpression through
 * separateExp. It then deletes the first-level matches and, when deleteRecursive is set, walks
 * matching subfolders through checkPotentialFolders and deleteFiles. All three deletion paths
 * share the same counters, capped name lists and actionSucceeded flag, which execute reads at the
 * end to build the summary.
 */
package com.beldevex.platform.shared.executables.actions.files;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;

/**
 * This action deletes the specified file or folder
 */
@ActionDescriptor(name = "Delete file or folder (for legacy OS)", description = "This action deletes the specified file or folder. "
		+ "You can choose whether  to delete recursively  and whether to delete folders.", category = "Files / Folders")
public class DeleteFileOrFolder extends AbstractFileAdditions {
	private static final long serialVersionUID = -1872617396764206068L;

	@ParameterDescriptor(name = " File/Folder Path", description = "Full Path of the file or folder that you want to delete",
			nullable = false, out = false, order = 1)
	private String target;

	@ParameterDescriptor(description = "Delete files recursively (including files in subfolders",
			nullable = false, out = false, order = 4)
	private boolean deleteRecursive;

	@ParameterDescriptor(description = "Whether to delete folders or not " +
			"(if set to False, only files will be deleted and folders will remain empty)",
			nullable = false, out = false, order = 5)
	private boolean deleteFolders;

	@ParameterDescriptor(description ="Indicates whether to fail if the path does not exist, True to fail, False to ignore.",
			nullable = false, out = false, order = 6)
	private boolean failIfNotExist;
	
	/**
	 * Used twice: as a guard that fails the whole action when the base folder has any entries, and
	 * again per matched folder before it is removed.
	 */
	@ParameterDescriptor(description ="Indicates whether to fail if the folder is not empty or to delete its content, True to fail, False to delete its content.",
			nullable = false, out = false, order = 7)
	private Boolean failIfNotEmpty;

	/**
	 * Cached text of nameExpression, so every recursive lookup filters with the same expression as
	 * the first level.
	 */
	private String nameExpressionString;
	private static final int MAX_FILE_LIST_SIZE = 50;

	/**
	 * The three lists keep at most MAX_FILE_LIST_SIZE paths each for the message, while the
	 * matching counters keep the true totals.
	 */
	private LinkedList<String> deletedFiles;
	private LinkedList<String> deletedFolders;
	private LinkedList<String> failedToDeleteFiles;
	private int deletedFilesCount;
	private int deletedFoldersCount;
	private int failedToDeleteCount;
	/**
	 * Set to true at the start of each run; any failed deletion sets it to false, and nothing sets
	 * it back during the run.
	 */
	private Boolean actionSucceeded;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public boolean isDeleteRecursive() {
		return deleteRecursive;
	}

	public void setDeleteRecursive(boolean deleteRecursive) {
		this.deleteRecursive = deleteRecursive;
	}

	public boolean isDeleteFolders() {
		return deleteFolders;
	}

	public void setDeleteFolders(boolean deleteFolders) {
		this.deleteFolders = deleteFolders;
	}

	public boolean isFailIfNotExist() {
		return failIfNotExist;
	}

	public void setFailIfNotExist(boolean failIfNotExist) {
		this.failIfNotExist = failIfNotExist;
	}

	
	public Boolean getFailIfNotEmpty() {
		return failIfNotEmpty;
	}

	public void setFailIfNotEmpty(Boolean failIfNotEmpty) {
		this.failIfNotEmpty = failIfNotEmpty;
	}

	@Override
	public Result execute() {
		// Must come first, because the counters and lists persist on the instance between runs and
		// would otherwise carry totals into the next result.
		initializeFields();
		if (target == null || target.isEmpty()) {
			return new BooleanResult(false, "Target can not be empty.");
		}
		separateExp(target);
		nameExpressionString = nameExpression.toString();
		// A null array is treated as an invalid expression further down; an empty array just means
		// nothing matched at the first level.
		String[] filesToDelete = filterFiles(path.toString(), nameExpressionString);
		String[] potentialFoldersToDelete = null;
		if (deleteRecursive) {
			// The folder list is taken before any deletion, so the later walk works from the
			// folders as they were at the start.
			potentialFoldersToDelete = findFolders(path.toString(), nameExpressionString);
		}
		if (_log.isDebugEnabled()) {
			_log.debug("Starting delete action");
			_log.debug(String.format("File path is :[%s] and File Name Expression is: [%s] ", path, nameExpression));
		}
		String pathString = path.toString();

		File directory = new File(pathString);
		
		// This check happens before anything is deleted, so with failIfNotEmpty set a base folder
		// holding any entry fails the action with nothing removed.
		if (directory.exists() && directory.isDirectory() && directory.listFiles().length != 0 && failIfNotEmpty) {
			return new BooleanResult(false, String.format("The direcotry [%s] is not empty. Action fails", pathString));
		}
		
		boolean noFilesOnFirstLevel = false;
		if (filesToDelete == null) {
			stringResult = String.format("Invalid expression for the path : [%s] ", target);
			return new BooleanResult(false, stringResult);
		}
		if (filesToDelete != null && filesToDelete.length > 0) {
			for (String file : filesToDelete) {
				File fileToDelete = new File(pathString, file);
				if (_log.isDebugEnabled()) {
					_log.debug(String.format("Handling file [%s] is directory [%s] ", fileToDelete.getAbsolutePath(),
							fileToDelete.isDirectory()));
				}
				// Plain files are removed whatever the folder flags say; a failure is recorded and
				// the loop carries on with the next match.
				if (fileToDelete.isFile()) {
					try {
						FileUtils.forceDelete(fileToDelete);
						if (deletedFilesCount < MAX_FILE_LIST_SIZE) {
							deletedFiles.add(fileToDelete.getAbsolutePath());
						}
						deletedFilesCount++;
					} catch (IOException e) {
						stringResult = String.format(" File: [%s] .", fileToDelete.getAbsolutePath());
						_log.error(stringResult + " " + e.getMessage(), e);
						if (failedToDeleteCount < MAX_FILE_LIST_SIZE) {
							failedToDeleteFiles.add(stringResult);
						}
						failedToDeleteCount++;
						actionSucceeded = false;
					}
				} else if (deleteFolders) {
					// A non-empty matched folder counts as a failure here and is left untouched;
					// it is not deleted and no IOException is logged.
					if (failIfNotEmpty && fileToDelete.list().length != 0) {
						stringResult = String.format(" Directory: [%s] ", fileToDelete.getAbsolutePath());
						if (failedToDeleteCount < MAX_FILE_LIST_SIZE) {
							failedToDeleteFiles.add(stringResult);
						}
						failedToDeleteCount++;
						actionSucceeded = false;
					} else {
					  
					  try {
					      // FileUtils.forceDelete removes a directory together with everything
					      // inside it, so an entire matched subtree goes in one call.
					      FileUtils.forceDelete(fileToDelete);
					      if (deletedFolders.size() < MAX_FILE_LIST_SIZE) {
					          deletedFolders.add(fileToDelete.getAbsolutePath());
					      }
					      deletedFoldersCount++;
					  } catch (IOException e) {
					      stringResult = String.format(" Directory: [%s] ", fileToDelete.getAbsolutePath());
							_log.error(stringResult  + " " + e.getMessage(), e);
							if (failedToDeleteCount < MAX_FILE_LIST_SIZE) {
							failedToDeleteFiles.add(stringResult);
						}
						failedToDeleteCount++;
						actionSucceeded = false;
					  	}
					}
				} else if (deleteRecursive) {
					_log.debug(" file to delete: " + fileToDelete.getAbsolutePath());
					String[] allFiles = filterFiles(fileToDelete.getAbsolutePath(), nameExpressionString);
					if (allFiles != null && allFiles.length != 0) {
						deleteFiles(fileToDelete, allFiles);
					}
				}
			}
		}
		if (deleteRecursive) {
			checkPotentialFolders(potentialFoldersToDelete, pathString);
		}

		// Nothing deleted and nothing failed: the result is true only when failIfNotExist is
		// false, so a missing match is not an error by default.
		if (deletedFilesCount == 0 && deletedFoldersCount == 0 && failedToDeleteCount  == 0) {
			stringResult = String.format("No files were found that match the given expression [%s]", target);
			return new BooleanResult(!failIfNotExist, stringResult);
		}
		StringBuilder delFilesString = new StringBuilder();
		for (String deletedFile : deletedFiles) {
			delFilesString.append("<BR>&nbsp; " + deletedFile);
		}
		// Example: 73 files deleted leaves 50 names in the list, so the message lists them and
		// ends with "and 23 more...".
		if (deletedFilesCount > deletedFiles.size()) {
			delFilesString.append("<BR>&nbsp; and ").append(deletedFilesCount - deletedFiles.size()).append(" more...");
		}
		StringBuilder delFoldersString = new StringBuilder();
		for (String deletedFolder : deletedFolders) {
			delFoldersString.append("<BR>&nbsp; " + deletedFolder);
		}
		if (deletedFoldersCount > deletedFolders.size()) {
			delFoldersString.append("<BR>&nbsp; and ").append(deletedFoldersCount - deletedFolders.size()).append(" more...");
		}

		String resultSt1 = "";
		String resultSt2 = "";
		String foldersOrContent;
		// Only the heading changes; with deleteFolders off, the folder list holds paths removed
		// while emptying kept folders.
		if (deleteFolders) {
			foldersOrContent = "Folders are:";
		} else {
			foldersOrContent = "Folders content are:";
		}
		if (!deletedFiles.isEmpty()) {
			resultSt1 = String.format("The Deleted Files are:%s<BR><BR>", delFilesString);

		}
		if (!deletedFolders.isEmpty()) {
			resultSt2 = String.format("The Deleted %s %s", foldersOrContent, delFoldersString);
		}
		if (deletedFolders.isEmpty() && deletedFiles.isEmpty()) {
			resultSt1 = "No files were deleted";
		}
		// A single failure anywhere, including inside the recursive helpers, sends the run to the
		// failure branch even when other items were deleted.
		if (actionSucceeded) {
			stringResult = String.format("Action succeeded. <BR><BR>%s%s",
					resultSt1, resultSt2);
			actionResult = new BooleanResult(true, stringResult);
		} else {
			StringBuilder failedDelFilesString = new StringBuilder();
			for (String failedToDeleteFile : failedToDeleteFiles) {
				failedDelFilesString.append("<BR>&nbsp; " + failedToDeleteFile);
			}
			if (failedToDeleteCount > failedToDeleteFiles.size()) {
				failedDelFilesString.append("<BR>&nbsp; and ").append(failedToDeleteCount - failedToDeleteFiles.size()).append(" more...");
			}
			// The failure message lists what could not be deleted first, then still reports what
			// was removed before or after the failures.
			stringResult = String.format("Could not delete the following files or folders: %s <BR><BR>%s%s",
					failedDelFilesString, resultSt1, resultSt2);
			actionResult = new BooleanResult(false, stringResult);
		}
		if (_log.isDebugEnabled()) {
			_log.debug(String.format("The actionResult is: [%s]. String result is: [%s]", actionResult.toString(), stringResult));
		}
		setResult(actionResult);
		return actionResult;
	}

	/**
	 * Walks each matching folder depth-first. It deletes that folder's own entries that match the
	 * expression, then repeats for the matching subfolders found under it. A null or empty array
	 * ends that branch.
	 */
	private void checkPotentialFolders(String[] potentialFoldersToDelete, String pathString) {
		if (potentialFoldersToDelete != null && potentialFoldersToDelete.length != 0) {
			for (String potentialDirectory : potentialFoldersToDelete) {
				File directory = new File(pathString, potentialDirectory);
				String absolutePath = directory.getAbsolutePath();
				String[] allFiles = filterFiles(absolutePath, nameExpressionString);
				if (allFiles != null && allFiles.length != 0) {
					deleteFiles(directory, allFiles);
				}
				// The child lookup is built from absolutePath, so each level searches inside the
				// folder currently being handled.
				checkPotentialFolders(findFolders(absolutePath, nameExpressionString),
						absolutePath);
			}
		}
	}

	/**
	 * Deletes the named entries under rootFolder and returns false if any deletion in this call or
	 * in a nested call failed. Failures are also recorded in the shared counters and in
	 * actionSucceeded.
	 */
	private boolean deleteFiles(File rootFolder, String[] fileNames) {
		boolean flag = true;
		if (fileNames != null && fileNames.length != 0) {
			for (String fileName : fileNames) {
				File f = new File(rootFolder, fileName);
				_log.debug("deleting file: " + f);
				// FileUtils.deleteDirectory removes the folder and all of its contents at once, so
				// nothing below it is filtered against the expression.
				if (f.isDirectory() && deleteFolders) {
					try {
						FileUtils.deleteDirectory(f);
						if (deletedFolders.size() < MAX_FILE_LIST_SIZE) {
							deletedFolders.add(f.getAbsolutePath());
						}
						deletedFoldersCount++;
					} catch (IOException e) {
						stringResult = String.format(" Directory: [%s] .", f.getAbsolutePath());
						_log.error(stringResult + " " + e.getMessage(), e);
						if (failedToDeleteCount < MAX_FILE_LIST_SIZE) {
							failedToDeleteFiles.add(stringResult);
						}
						failedToDeleteCount++;
						actionSucceeded = false;
						flag = false;
					}
				} else if (!f.isDirectory()) {
					try {
						FileUtils.forceDelete(f);
						if (deletedFilesCount < MAX_FILE_LIST_SIZE) {
							deletedFiles.add(f.getAbsolutePath());
						}
						deletedFilesCount++;
					} catch (IOException e) {
						stringResult = String.format("File: [%s] .", f.getAbsolutePath());
						_log.error(stringResult + " " + e.getMessage(), e);
						if (failedToDeleteCount < MAX_FILE_LIST_SIZE) {
							failedToDeleteFiles.add(stringResult);
						}
						failedToDeleteCount++;
						actionSucceeded = false;
						flag = false;
					}
				} else {
					// A directory reached with deleteFolders off is kept; the method recurses into
					// it with the same expression, and the &= keeps a nested failure in the
					// returned flag.
					String[] allFiles = filterFiles(f.getAbsolutePath(), nameExpressionString);
					flag &= deleteFiles(f, allFiles);
				}
			}
		}
		return flag;
	}

	/**
	 * Fresh lists and zeroed counters per run, with actionSucceeded starting true so that only a
	 * failure can clear it.
	 */
	private void initializeFields() {
		deletedFiles = new LinkedList<>();
		deletedFolders = new LinkedList<>();
		failedToDeleteFiles = new LinkedList<>();
		deletedFilesCount = 0;
		deletedFoldersCount = 0;
		failedToDeleteCount = 0;
		actionSucceeded = true;
	}

}
