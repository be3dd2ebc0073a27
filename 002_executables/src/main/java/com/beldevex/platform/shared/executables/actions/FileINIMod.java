/*
 * Writes a list of key/value strings into an INI file through INIFileWrapper and saves it. The
 * file is first checked to exist, be a regular file, and be readable and writable. The wrapper
 * then loads it with the given encoding, and every key goes into a single target section. That
 * section is the named one, or, when no name is given, the last section in the file (or none if
 * the file has no sections). Every failure, including any exception, returns a failed
 * BooleanResult instead of propagating.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.api.ActionDescriptor;
import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.util.ini.INIFileWrapper;
import com.beldevex.platform.shared.util.ini.INIFileWrapperException;

import java.io.File;
import java.util.regex.Pattern;

@Deprecated
@ActionDescriptor(
    name = "Manipulate INI file (deprecated)",
    description = "This step adds or updates an INI file." +
                   " It is possible to specify a section that the added or update keys belong to, leave the INI Section Name input blank" +
                   " if no section is needed, in addition set the Section Should Exist input to False."
)
public class FileINIMod extends Action
{
    @ParameterDescriptor(description = "The path to the INI file.", nullable = false, out = false, order = 1)
    private String INIFilePath;
    /**
     * Each entry must contain the separator; the first occurrence splits it into key and value.
     */
    @ParameterDescriptor(description = "An array of strings, each string is in the format of 'key=value'.", nullable = false, out = false, order = 2)
    private String[] keyValueArray;
    /**
     * Matched as literal text, not as a regular expression.
     */
    @ParameterDescriptor(description = "Indicates the character used as a separator in each string in the Key Value Array input.", defaultValueAsString = "=", out = false, order = 3)
    private String keyValueSeparator = "=";
    /**
     * When null, the target section is picked from the file's existing sections.
     */
    @ParameterDescriptor(description = "The name of the INI section that contains the keys.", out = false, order = 4)
    private String INISectionName;
    /**
     * True makes a missing named section a failure. False passes the name to setValue regardless
     * of whether the section exists.
     */
    @ParameterDescriptor(description = "Indicates whether to create the specified section if it doesn't exist. True for ignore, False for create.", defaultValueAsString = "False", out = false, order = 5)
    private boolean sectionShouldExist = false;
    @ParameterDescriptor(description = "Character encoding of ini file. (ASCII, UTF-8, UTF-16 etc.)", defaultValueAsString = "ASCII", out = false, order = 6)
    private String encoding = "ASCII";
    
    private static final long serialVersionUID = -7600906934711848261L;
    
    /**
     * The steps must run in order: file checks, load, section choice, then setValue for each row
     * and a final save. A failure at any step returns before save is called.
     */
    public Result execute()
    {
        try
        {
            // A null path throws from the File constructor and is turned into a failed result by
            // the outer catch.
            File inifile = new File(getINIFilePath());
            if (!inifile.exists())
            {
                String msg = "File is missing";
                _log.error(msg);
                return new BooleanResult(false,msg);
            }
            if (!inifile.isFile())
            {
                String msg = "Resource is not a file";
                _log.error(msg);
                return new BooleanResult(false,msg);
            }
            if (!inifile.canRead())
            {
                String msg = "File is not readable";
                _log.error(msg);
                return new BooleanResult(false,msg);
            }
            if (!inifile.canWrite())
            {
                String msg = "File is not writable";
                _log.error(msg);
                return new BooleanResult(false,msg);
            }
            
            // A null array throws here, and the outer catch reports it as a failure.
            if (keyValueArray.length == 0)
            {
                String msg = "No key-values array given";
                _log.error(msg);
                return new BooleanResult(false,msg);
            }
            
            INIFileWrapper ini = new INIFileWrapper(INIFilePath, encoding);
           
            // Load errors get their own messages, so an unsupported encoding is reported apart
            // from other read failures.
            try {
            	ini.load();
            	
            } catch (INIFileWrapperException e) {
		_log.error("Exception encountered: " +  e.getMessage(), e);
		
        	// Distinguishes a bad encoding name, such as "UTF8X", from other load errors by
        	// inspecting the exception's causes.
        	if (e.isCausedBy(Class.forName("java.io.UnsupportedEncodingException"))) {
        		return new BooleanResult(false, "The specified encoding: '" + encoding + "' is not supported");
        	}
        	return new BooleanResult(false, "Could not read the ini file: " + INIFilePath);
		
            } catch (Exception e) {
            	_log.error("Exception encountered: " +  e.getMessage(), e);
            	return new BooleanResult(false, "Could not read the ini file: " + INIFilePath);
            }
            
            // Null stands for keys outside any section.
            String correct_section_name = null;
            
            if(INISectionName != null)
            { 
                if (!ini.hasSection(INISectionName) && sectionShouldExist)
                {
                    String msg = "Section " + INISectionName + " is missing";
                    _log.error(msg);
                    return new BooleanResult(false, msg);
                }
                correct_section_name = INISectionName;
            }
            else if(ini.getNumberOfSections() == 0)
            {
                correct_section_name = null;
            }
            else
            {
                // With sections [general, db] and no name given, keys go into "db".
                correct_section_name = ini.getSectionNameAt(ini.getNumberOfSections() - 1);
            }
            
            for (String row : keyValueArray) {
                // Checked before splitting so that a row without the separator fails with the
                // row's text in the message.
                if (row.indexOf(keyValueSeparator) < 0) {
                    String msg = "Key/Value separator is missing in line that contains " + row;
                    _log.error(msg);
                    return new BooleanResult(false, msg);
                }
                // The separator is literal text, not a regular expression
                String keyvaluearr[] = row.split(Pattern.quote(keyValueSeparator), 2);
                // At most two pieces, so a value may itself contain the separator: "a=b=c" stores
                // a = b=c.
                String value = keyvaluearr.length == 1 ? "" : keyvaluearr[1];
                // Duplicate keys in the input are all passed to setValue in array order.
                ini.setValue(correct_section_name, keyvaluearr[0], value);
            }
            
            // Reached only when every row passed the separator check.
            ini.save();
            
        }
        catch (Exception ex)
        {
            String msg = "Exception occurred: " + ex.getMessage();
            _log.error(msg, ex);
            return new BooleanResult(false, msg, ex);
        }
        
        return createResult();
    }
    
    private Result createResult()
    {
        String msg = "Ini file modified successfully";
        return new BooleanResult(true, msg);
    }
    
    public String getINIFilePath()
    {
        return INIFilePath;
    }
    
    public void setINIFilePath(String INIFilePath)
    {
        this.INIFilePath = INIFilePath;
    }
    
    public String getINISectionName()
    {
        return INISectionName;
    }
    
    public void setINISectionName(String INISectionName)
    {
        this.INISectionName = INISectionName;
    }
    
    public String getKeyValueSeparator()
    {
        return keyValueSeparator;
    }
    
    public void setKeyValueSeparator(String keyValueSeparator)
    {
        this.keyValueSeparator = keyValueSeparator;
    }
    
    public String[] getKeyValueArray()
    {
        return keyValueArray;
    }
    
    public void setKeyValueArray(String[] keyValueArray)
    {
        this.keyValueArray = keyValueArray;
    }
    
    public boolean isSectionShouldExist()
    {
        return sectionShouldExist;
    }
    
    public void setSectionShouldExist(boolean sectionShouldExist)
    {
        this.sectionShouldExist = sectionShouldExist;
    }
}
