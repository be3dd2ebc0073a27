package com.beldevex.platform.shared.util;

import com.beldevex.platform.shared.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsZipUtils
{
	private static final int BUFFER = 65536; // 64k
	private static Logger _log = LoggerFactory.getLogger(ActionsZipUtils.class);

	/**
	 * Creates a zip file at the destination. The source may be a file or a directory.
	 */
	public static void archive(String sourceFile, String destFile, boolean includeSubFolders, FileFilter fileFilter) throws IOException
	{
		archive(new String[] {sourceFile}, destFile, includeSubFolders, fileFilter);
	}
	
	/**
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param destPath
	 *  if not null, the zip file destFile is created under this folder (destPath + "/" + destFile).
	 * @param includeSubFolders
	 * @param fileFilter
	 * @throws IOException
	 */
	public static void archive(String sourceFile, String destFile, String destPath, boolean includeSubFolders, FileFilter fileFilter) throws IOException
	{
		archive(new String[] {sourceFile}, destFile, destPath, includeSubFolders, fileFilter, true);
	}

	/**
	 * Creates a zip file on an opened ZipOutputStream. The source may be a file or a directory.
	 */
	public static void archive(String sourceFile, ZipOutputStream destout, boolean includeSubFolders, FileFilter fileFilter) throws IOException
	{
		archive(new String[] {sourceFile}, destout, includeSubFolders, fileFilter, true);
	}
	
	/**
	 * Creates a zip file of the sourceFiles at the destination.
	 */
	public static void archive(String[] sourceFiles, String destFile, boolean includeSubFolders, FileFilter fileFilter, boolean includeSelf) throws IOException
	{
		ZipOutputStream out = null;
		try
		{
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
			archive(sourceFiles, out, includeSubFolders, fileFilter, includeSelf);
		}
		catch (IOException e)
		{
			// delete the corrupted file created here
			File file = new File(destFile);
			if (file.exists()) 
				file.delete();
			throw e;
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
					_log.warn("cannot close the output zip file", e);
				}
			}
		}
	}

	/**
	 * Creates a zip file of the sourceFiles at the destination. The sources may be files or directories.
	 */
	public static void archive(String[] sourceFiles, String destFile, boolean includeSubFolders, FileFilter fileFilter) throws IOException
	{
		archive(sourceFiles, destFile, includeSubFolders, fileFilter, true);
	}
	
	/**
	 * 
	 * @param sourceFiles
	 * @param destFile
	 * @param destPath
	 *  if not null, the zip file destFile is created under this folder (destPath + "/" + destFile).
	 * @param includeSubFolders
	 * @param fileFilter
	 * @param includeSelf
	 * @throws IOException
	 */
	public static void archive(String[] sourceFiles, String destFile, String destPath, boolean includeSubFolders, FileFilter fileFilter, boolean includeSelf) throws IOException
	{
		archive(sourceFiles, getPathAndFile(destFile, destPath), includeSubFolders, fileFilter, includeSelf);
	}

	/**
	 * Creates a zip file of the sourceFiles on an opened ZipOutputStream. The sources may be files or directories.
	 */
	public static void archive(String[] sourceFiles, ZipOutputStream destout, boolean includeSubFolders, FileFilter fileFilter, boolean includeSelf) throws IOException
	{
		// Setting DEFLATED affects the whole stream, including entries already written by a caller
		// that shares destout.
		destout.setMethod(ZipOutputStream.DEFLATED);

		for (String sourceFile : sourceFiles)
		{
			File source = new File(sourceFile);
			if (source.isDirectory())
			{
				// includeSelf applies only to directories; a plain file always gets its own entry
				// at the archive root.
				archive(source, destout, includeSubFolders, "", fileFilter, includeSelf);
			}
			else
			{
				archive(source, destout, includeSubFolders, "", fileFilter, true);
			}
		}
	}

	/*
	 * Do not use - Handles recursive archive
	 */
	private static void archive(File source, ZipOutputStream out, boolean includeSubFolders, String location, FileFilter fileFilter, boolean includeSelf) throws IOException
	{
		// If source is a folder, list files and archive each one
		BufferedInputStream origin = null;
		if (source.isDirectory())
		{

			// it is a folder, create a folder entry (must end with "/" as marking that it is a directory)
			ZipEntry entry = new ZipEntry(location + source.getName() + "/");
			// The directory entry is built even when includeSelf is false, but it is only put into
			// the stream when includeSelf is true.
			entry.setTime(source.lastModified());
			if (includeSelf)
			{
				out.putNextEntry(entry);
			}
			File[] files = null;

			// save the files in a list and loop at the zip
			files = source.listFiles(fileFilter);
			for (File file : files)
			{
				if (file.isDirectory())
				{
					if (includeSubFolders)
					{
						// continue and archive the folder
						archive(file, out, includeSubFolders, location + (includeSelf ? source.getName() + "/" : ""), fileFilter, true);
					}
					else
					{
						continue; // skip archiving sub folders
					}
				}
				else
				{
					archive(file, out, includeSubFolders, location + (includeSelf ? source.getName() + "/" : ""), fileFilter, true);
				}
			}
		}
		else
		{
			// We need to close the input stream even if an exception happens. An IOException while archiving the file is passed to the caller.
			byte data[] = new byte[BUFFER];

			try
			{

				// if a file then archive it
				origin = new BufferedInputStream(new FileInputStream(source), BUFFER);

				// create an entry in the zip, where we will save our file
				ZipEntry entry = new ZipEntry(location + source.getName());
				entry.setTime(source.lastModified());
				// add the entry to the zip stream
				out.putNextEntry(entry);
				int count;
				// while we still have content to read, read and write it into the zip stream
				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
				}
				
				// close the input stream
				origin.close();

			}
			catch (IOException e)
			{
				throw e;
			}
			finally
			{
				if (origin != null)
					try
					{
						origin.close();
					}
					catch (IOException ioex)
					{
						// if we couldn't close the stream there is no other thing we could do.
					}
			}
		}
	}

	private static void checkInsideDestPath(File file, String destPath) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links, so an entry such as "../x" fails the
		// prefix test below.
		File base = new File(getPathAndFile("", destPath)).getCanonicalFile();
		// Path.startsWith compares whole name elements, so a folder "/a/bc" does not count as
		// inside "/a/b".
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
		{
			throw new IOException("Zip entry " + file + " is outside of the target folder " + base);
		}
	}

	/**
	 * Strips one trailing "/" and creates destPath as a side effect, e.g. ("f.zip", "out/") gives
	 * "out/f.zip".
	 */
	public static String getPathAndFile(String destFile, String destPath)
	{
		// if the destPath isn't null, put the archive file under the destPath folder
		if (destPath != null)
		{
			if (destPath.endsWith("/"))
			{
				destPath = destPath.substring(0, destPath.length()-1);
			}
			
			// This call runs even when destPath only serves for the check in checkInsideDestPath.
			FileUtils.createPath(destPath);
			
			destFile = destPath + "/" + destFile;
		}
		return destFile;
	}

	/**
	 * Expands a zip file to a given folder.
	 * @param sourceZipFilePath - The full path to the zip file
	 * @param destPath - the destination path we want to extract the files to.
	 * @throws IOException 
	 */
	public static void extract(String sourceZipFilePath, String destPath, boolean isTemporary) throws IOException
	{
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZipFilePath)));
			ZipEntry entry = null;
			boolean hasEntries = false;
			Map<File, Long> foldersMapForTimeStamp = new HashMap<File, Long>();
			while ((entry = zis.getNextEntry()) != null)
			{
				hasEntries = true;
				// if the entry is a directory we need to create the folder, rather than create a zip file with folder's name.
				if (entry.isDirectory())
				{
					File file = new File(getPathAndFile(entry.getName(), destPath));
					// Every entry path is checked against the destination before anything is
					// created or written.
					checkInsideDestPath(file, destPath);
					if (!file.exists())
						file.mkdirs();
					// Folder times are set after all entries are written, because writing files
					// into a folder would change its modified time.
					foldersMapForTimeStamp.put(file, entry.getTime());
				}
				else
				{
					// temporary byte buffer
					byte data[] = new byte[BUFFER];

					// write the files to the disk
					// get the right path of the file to save the new file
					String destFileName = getPathAndFile(entry.getName(), destPath);
					File destFile = new File(destFileName);
					checkInsideDestPath(destFile, destPath);

					File parentDir = destFile.getParentFile();
					// getParentFile returns null for a path with no parent, which would throw
					// here.
					if (!parentDir.exists())
						if (!parentDir.mkdirs())
							throw new IOException("Could not create folder " + parentDir);
					if (isTemporary) {
						destFile.deleteOnExit();
					}

					BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER);
					int count;

					// read the entry from zip and write it to the output file
					while ((count = zis.read(data, 0, BUFFER)) != -1)
					{
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					destFile.setLastModified(entry.getTime());
				}
			}
			
			// An input that is not a zip yields no entries instead of an error, so an empty result
			// is treated as failure.
			if (!hasEntries) {
				throw new IOException("File ["+sourceZipFilePath+"] doesn't seem like a regular ZIP file. Could not find compressed data.");
			}
			
			// for fitting the time stamp of the folders
			if (!foldersMapForTimeStamp.isEmpty())
			{
				for (Map.Entry<File, Long> fileLongEntry : foldersMapForTimeStamp.entrySet())
				{
					fileLongEntry.getKey().setLastModified(fileLongEntry.getValue());
				}
				foldersMapForTimeStamp.clear();
			}

		}
		catch (FileNotFoundException e)
		{
			// check for specific error message that indicates on reaching max open file allowed limit for extracting large zip files
			if (e.toString().contains("Too many open files"))
			{
				_log.error("Hit max open file limit allowed by system, please check the max open file limit in your system");
			}
			throw new IOException("Could not access " + sourceZipFilePath + ": " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	
	/**
	 * Expands a zip file to a given folder.
	 * @param sourceZipFilePath - The full path to the zip file
	 * @param destPath - the destination path we want to extract the files to.
	 * @param isTemporary
	 * @param charset
	 * @throws IOException 
	 */
	public static void extract(String sourceZipFilePath, String destPath, boolean isTemporary, Charset charset) throws IOException
	{
		
		ZipInputStream zis = null;
		try
		{
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourceZipFilePath)), charset);
			ZipEntry entry = null;
			boolean hasEntries = false;
			Map<File, Long> foldersMapForTimeStamp = new HashMap<File, Long>();
			while ((entry = zis.getNextEntry()) != null)
			{
				hasEntries = true;
				// if the entry is a directory we need to create the folder, rather than create a zip file with folder's name.
				if (entry.isDirectory())
				{
					
					File file = new File(getPathAndFile(entry.getName(), destPath));
					checkInsideDestPath(file, destPath);
					if (!file.exists())
						file.mkdirs();
					foldersMapForTimeStamp.put(file, entry.getTime());
				}
				else
				{
					// temporary byte buffer
					byte data[] = new byte[BUFFER];

					// write the files to the disk
					// get the right path of the file to save the new file
					String destFileNameIso88591 = getPathAndFile(entry.getName(), destPath);
					// The entry name is already decoded with the given charset;
					// the string check below uses it as is.
					String destFileName = destFileNameIso88591;
					
					File destFile = new File(destFileName);
					checkInsideDestPath(destFile, destPath);
					File parentDir = destFile.getParentFile();
					if (!parentDir.exists())
						if (!parentDir.mkdirs())
							throw new IOException("Could not create folder " + parentDir);
					if (isTemporary) {
						destFile.deleteOnExit();
					}

					BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER);
					int count;

					// read the entry from zip and write it to the output file
					while ((count = zis.read(data, 0, BUFFER)) != -1)
					{
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
					destFile.setLastModified(entry.getTime());
				}
			}
			
			if (!hasEntries) {
				throw new IOException("File ["+sourceZipFilePath+"] doesn't seem like a regular ZIP file. Could not find compressed data.");
			}
			
			// for fitting the time stamp of the folders
			if (!foldersMapForTimeStamp.isEmpty())
			{
				for (Map.Entry<File, Long> fileLongEntry : foldersMapForTimeStamp.entrySet())
				{
					fileLongEntry.getKey().setLastModified(fileLongEntry.getValue());
				}
				foldersMapForTimeStamp.clear();
			}

		}
		catch (FileNotFoundException e)
		{
			// check for specific error message that indicates on reaching max open file allowed limit for extracting large zip files
			if (e.toString().contains("Too many open files"))
			{
				_log.error("Hit max open file limit allowed by system, please check the max open file limit in your system");
			}
			throw new IOException("Could not access " + sourceZipFilePath + ": " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (zis != null)
			{
				try
				{
					zis.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
}
