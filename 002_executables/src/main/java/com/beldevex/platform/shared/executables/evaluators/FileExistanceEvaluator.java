/*
 * Checks whether a path, optionally with * wildcards in its last name, exists on the file system.
 * It returns a BooleanResult that passes when existence matches shouldExist. A plain path is
 * tested with File.exists. A wildcard path lists its parent directory through a regex file filter,
 * and any match counts. A null path yields a failed result. This class extends Action and returns
 * the stored result from execute.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.file.RegExpFileFilter;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

@ActionDescriptor(name = "Check if file or folder exists",
		description = "This step checks if the specified file or folder exists in the file system.",
		category = "Files / Folders")
public class FileExistanceEvaluator extends Action
{

   private static final long serialVersionUID = 1330577216547171262L;

   @ParameterDescriptor(
         description = "The path to the file or folder to check if exists. Either explicit value can be specified or using File Parameter.  Wildcard * can be used also.",
         nullable = false, out = false)
   private String fileOrFolderPath;

   /**
    * Expected outcome. The stored boolean is this value when the path exists and its negation when
    * it does not.
    */
   @ParameterDescriptor(
         description = "Indicates whether to expect the file or folder to exist or not, True for exist, False for not exist.",
         out = false, defaultValueAsString = "True")
   private Boolean shouldExist = true;

   public Result execute()
   {
      boolean b;

      if (fileOrFolderPath != null)
      {
         // A wildcard makes the last name a regex matched against the parent directory's entries,
         // for example "*.log" becomes "\Q\E.*\Q.log\E"; every other character stays literal.
         if (fileOrFolderPath.contains("*"))
         {
            // Wildcards apply only to the last name; the parent part is used as a literal path.
            File parent = new File(fileOrFolderPath).getParentFile();
            // A bare name such as "*.log" has no parent, so it is reported as missing rather than
            // searched in the working directory.
            if (parent == null || !parent.exists()) {
               b = false;
            } else {
               String regex = new File(fileOrFolderPath).getName();
               // quote every character
               regex = Pattern.quote(regex);

               // change the wildcard into regex scheme
               regex = regex.replace("*", "\\E.*\\Q");

               FileFilter ff = new RegExpFileFilter(regex);
               File[] result = parent.listFiles(ff);
               // listFiles returns null when the parent is not a readable directory; that case is
               // treated as no match.
               b = ((result != null) && (result.length > 0));
            }
         } else {
            b = new File(fileOrFolderPath).exists();
         }
         // For example, an existing file with shouldExist false yields a false result whose
         // message still says the file exists.
         if (b)
         {
            setResult(new BooleanResult(shouldExist, "The file \""
                  + fileOrFolderPath + "\" exists."));
         }
         else
         {
            setResult(new BooleanResult(!shouldExist,
                  "The file \"" + fileOrFolderPath
                        + "\" does not exist."));
         }
      }
      else
      {
         setResult(new BooleanResult(
               false,
               "The fileOrFolderPath to check is null, nothing to check for."));
      }

      // Returns the result just stored, so callers get the same object as getResult.
      return getResult();
   }

   public String getFileOrFolderPath()
   {
      return fileOrFolderPath;
   }

   public void setFileOrFolderPath(String fileOrFolderPath)
   {
      this.fileOrFolderPath = fileOrFolderPath;
   }

   public Boolean getShouldExist()
   {
      return shouldExist;
   }

   public void setShouldExist(Boolean shouldExist)
   {
      this.shouldExist = shouldExist;
   }

}
