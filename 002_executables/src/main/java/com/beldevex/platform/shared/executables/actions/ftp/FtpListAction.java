/*
 * Lists one remote FTP directory through the connected FTPClient that the FtpAction base passes to
 * executeAction0, and fills this action's output parameters from the result. listFiles first
 * changes the client's working directory when one is given, then fetches the entries. The entries
 * are optionally cut down to plain files and sorted newest first. They are then turned into names
 * or directory-prefixed paths in resultList, with count, first name and found flag set alongside.
 * The run ends with a successful ActionResult whose message joins the names with HTML line breaks,
 * or reports that nothing was found.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ActionResult;
import com.beldevex.platform.shared.api.ParameterDescriptor;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;
import it.sauronsoftware.ftp4j.FTPListParseException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

@ActionDescriptor(name = "FTP - List Files", description = "This action lists a remote directory's content (first level only) over FTP using the provided parameters. The list is sorted by modified date (newest first).", category = "Files / Folders")
public class FtpListAction extends FtpAction {
	
	private static final long serialVersionUID = 2L;
	/**
	 * Serves two purposes: listFiles changes into it, and executeAction0 uses it as the prefix for
	 * returned paths. Null and empty both mean the current directory.
	 */
	@ParameterDescriptor(order = 6, name = "Directory", description = "Directory to list its content", out = false, in = true, nullable = true)
	private String directory = "";

	@ParameterDescriptor(order = 8, name = "Return Full Path", description = "If true, returns the full path of the file or directory, relative to the root directory of the FTP server (i.e directory input + the file name). If false, only files/directories names will be returned", out = false, in = true, defaultValueAsString="True")
	Boolean returnFullPath = true;

	@ParameterDescriptor(order = 10, name = "Include Directories", description = "Include directories in the list of files. If false, only files will be listed", out = false, in = true, defaultValueAsString="true", nullable=true)
	Boolean includeDirectories = true;

	/**
	 * Output parameters: executeAction0 rewrites resultList, resultCount and wasFound on each run,
	 * and it sets firstResult only when at least one entry exists.
	 */
	@ParameterDescriptor(name = "List Output", description = "The list of files and folders", out = true, in = false)
	String[] resultList = new String[]{};

	@ParameterDescriptor(name = "First Name Found", description = "First name found", out = true, in = false)
	String firstResult = "";

	@ParameterDescriptor(name = "Number of Entries", description = "Number of entries", out = true, in = false)
	int resultCount = 0;

	@ParameterDescriptor(name = "Was Found", description = "Boolean indicating whether or not the directory had entries", out = true, in = false)
	Boolean wasFound = false;

	@Override
	public ActionResult executeAction0(FTPClient client) throws Throwable {

		// The list reflects the directory changed into by listFiles, not necessarily the client's
		// starting directory.
		FTPFile[] list = listFiles(client);
		ArrayList<FTPFile> files = new ArrayList<FTPFile>(Arrays.asList(list));

		// A null includeDirectories is treated as true, so directories are kept.
		if (this.includeDirectories != null && !this.includeDirectories) {
			_log.debug("Excluding directories from listing");
			ArrayList<FTPFile> tmp = new ArrayList<FTPFile>();
			for (FTPFile f: files) {
				// Only entries of type TYPE_FILE survive, so directories and any other entry type
				// are dropped.
				if (f.getType() == FTPFile.TYPE_FILE) {
					tmp.add(f);
				}
			}
			files = tmp;
		}

		_log.debug("Sorting entries by last-modified date");
		Collections.sort(files, new Comparator<FTPFile>() {

			@Override
			public int compare(FTPFile one, FTPFile other) {
				// Negating the Date comparison reverses the natural ascending order, so an entry
				// modified later sorts ahead of an older one.
				return -1 * one.getModifiedDate().compareTo(other.getModifiedDate());
			}
			
		});
		
		this.resultCount = files.size();
		// The array is sized before the empty check, so an empty listing leaves resultList as a
		// zero-length array and resultCount at 0.
		this.resultList = new String[this.resultCount];

		if (resultCount < 1) {
			_log.debug("No directory contents found");
			this.wasFound = false;
			// An empty listing still counts as success; with no directory given the message names
			// "/".
			String dirName = directory != null && !directory.isEmpty() ? directory : "/";
			return new ActionResult(true, "No files were found under [" + dirName + "]");
		} else {
			this.wasFound = true;
			for (int i = 0; i < this.resultCount; i++) {
				FTPFile f = files.get(i);
				String entry = f.getName();
				// The prefix is added only when a directory was given, e.g. "logs" + "a.txt" gives
				// "logs/a.txt"; otherwise the bare name is returned. A null returnFullPath counts as true.
				if (!Boolean.FALSE.equals(returnFullPath) && this.directory != null && !this.directory.isEmpty()) {
					entry = directory + "/" + entry;
				}
				this.resultList[i] = entry;
			}

			// After the descending sort this is the most recently modified entry.
			this.firstResult = this.resultList[0];
		}
		
		_log.debug("Directory listing complete.");
		
		// Only reached with at least one entry, because the empty case returned above.
		return new ActionResult(true, "The following files were found:<br>" + getFormatResult());
	}
	
	/**
	 * Appends "<br>" after every entry, including the last, e.g. ["a", "b"] gives "a<br>b<br>".
	 */
	private String getFormatResult(){
		String formattedStr = "";
		for(String result : resultList){
			formattedStr += result + "<br>";
		}
		return formattedStr;
	}

	private FTPFile[] listFiles(FTPClient client) throws IOException, FTPIllegalReplyException, FTPException, NoSuchAlgorithmException, KeyManagementException, FTPDataTransferException, FTPAbortedException, FTPListParseException {
		// A null or empty directory lists the current directory.
		if (this.directory != null && !this.directory.isEmpty()) {
			// This changes the working directory on the client itself, and list() below then lists
			// that directory.
			client.changeDirectory(directory);
		}
		_log.debug("List directory contents");
		return client.list();
	}
	
	@Override
	public String getOperationName() {
		return "list files";
	}
}
