/*
 * Static helpers shared across the platform: joining strings and splitting key/value pairs, a
 * logging facade that writes either to the slf4j logger or to standard output, running external
 * processes and capturing their streams, and reading, writing and searching text files. Small path
 * and name utilities round it out. Every member is static, so no instance state is involved.
 * Behaviour is steered by static flags such as logOnOff and doXMLs, which nothing here changes.
 * Process output, file searches and template filling all send their diagnostics through the
 * logging helpers or the shared logger.
 */
package com.beldevex.platform.shared.util;

import com.jniwrapper.PlatformContext;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.StreamReader;
import com.beldevex.platform.shared.util.linux.struct.ProcessResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UtilsPack implements Serializable  {

    /**
     * Base directories for test resources, chosen by getTestFilesDir and getTestDir according to
     * the platform.
     */
    private static String testFilesDirWin = "C:/Java/workspace/Beldevex.Actions/test.resources";
    private static String testFilesDirLin = "/home/devuser/workspace/Beldevex.Actions/test.resources";

    /**
     * Platform path and line separators, read once when the class loads.
     */
    public static String fsep = File.separator;
    public static String lsep = System.getProperty("line.separator");
    /**
     * Operating system name that filterOS matches against by substring.
     */
    private static String os = System.getProperty("os.name");

    /**
     * One shared factory; getXpath creates a fresh XPath from it on each call.
     */
    private static final XPathFactory xpath = XPathFactory.newInstance();

    private static Logger _log = LoggerFactory.getLogger("com.beldevex");
    /**
     * When true the log helpers write through _log; when false they print to standard output via
     * msg.
     */
    private static boolean logOnOff = true;

    /**
     * Gate for createXML: when false no XML file is written, but createXML still reports success.
     */
    private static boolean doXMLs = true;
    /**
     * A relative path, so it resolves against the process working directory; explainMSIErrorCode
     * reads it as a properties file keyed by error code.
     */
    private static String MSIErrorCodesFile = "conf/msiexec_error_codes.txt";

    /**
     * Selects the prefix word that msg prints before a message.
     */
    enum MsgType {
        INFO, ERROR, DEBUG
    }

    /**
     * Tests each candidate as a case-insensitive substring of the OS name and stops at the first
     * hit, so "win" matches an os.name that starts with "Windows". No arguments, or no match,
     * gives false.
     */
    public static boolean filterOS(String... oses) {
        for (String reqos : oses) {
            if (os.toLowerCase().indexOf(reqos.toLowerCase()) != -1) {
                _log.debug("Compatible OS: true");
                return true;
            }
        }

        return false;
    }

    

    /**
     * Null and empty arrays give "" and a single element is returned as is; otherwise the
     * separator goes only between elements, so {"a","b","c"} with "-" gives "a-b-c".
     */
    public static String join(String[] strarr, String separator) {
        if (strarr == null)
            return "";

        if (strarr.length == 0)
            return "";

        if (strarr.length == 1)
            return strarr[0];

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < strarr.length - 1; i++) {
            sb.append(strarr[i]).append(separator);
        }

        sb.append(strarr[strarr.length - 1]);

        return sb.toString();
    }

    /**
     * Builds a space-led attribute string: keys {"A","B"}, values {"1","2"} and wrapper "'" give "
     * A='1' B='2' ", with a trailing space. The value array must be at least as long as the key
     * array.
     */
    public static String joinKeyValue(String[] keyarr, String[] valarr, String wrappersign) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < keyarr.length; i++) {
            sb.append(' ').append(keyarr[i]).append('=').append(wrappersign).append(valarr[i]).append(wrappersign);
        }
        return sb.append(' ').toString();

    }

    /**
     * This joins a single array the way join does; an empty array makes the final index -1 and
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String joinKeyValue(String[] keyarr, String separator) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < keyarr.length - 1; i++) {
            sb.append(keyarr[i]).append(separator);
        }

        sb.append(keyarr[keyarr.length - 1]);
        return sb.toString();
    }

    /**
     * Plain concatenation with no separator; the other helpers use it to build log lines and
     * paths.
     */
    public static String join(String... strings) {
        StringBuilder sb = new StringBuilder();
        for(String str:strings){
        	sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Pairs keys and values by index, so vars needs at least keys.length entries; a repeated key
     * becomes a separate attribute.
     */
    public static AttributeList convertStringArrayToAttributeList(String[] keys, String[] vars) {
        AttributeList attrlist = new AttributeList();

        for (int i = 0; i < keys.length; i++) {
            attrlist.add(new Attribute(keys[i], vars[i]));
        }

        return attrlist;
    }

    /**
     * Each entry is split by a regular expression and only the first two pieces are used, so
     * "k=v=w" with "=" yields k and v. An entry that lacks the splitter throws
     * ArrayIndexOutOfBoundsException.
     */
    public static AttributeList convertStringArrayToAttributeList(String[] strarr, String splitter) {
        AttributeList attrlist = new AttributeList();

        for (String str : strarr) {
            String[] splitted = str.split(splitter);
            attrlist.add(new Attribute(splitted[0], splitted[1]));
        }

        return attrlist;
    }

    /**
     * Uses the same index pairing as the AttributeList version, but a repeated key keeps only its
     * last value.
     */
    public static Properties convertStringArrayToProperties(String[] keys, String[] vars) {
        Properties props = new Properties();

        for (int i = 0; i < keys.length; i++) {
            props.setProperty(keys[i], vars[i]);
        }

        return props;
    }

    /**
     * Splits each entry as the AttributeList variant does; a later duplicate key overwrites an
     * earlier one.
     */
    public static Properties convertStringArrayToProperties(String[] strarr, String splitter) {
        Properties props = new Properties();

        for (String str : strarr) {
            String[] splitted = str.split(splitter);
            props.setProperty(splitted[0], splitted[1]);
        }
        return props;
    }

    /**
     * Returns two parallel arrays, keys at [0] and values at [1]: {"a:1","b:2"} with ":" gives
     * {{"a","b"},{"1","2"}}.
     */
    public static String[][] getSplitArray(String[] array, String separator) {
        String[] keys = new String[array.length];
        String[] vals = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            String[] parts = array[i].split(separator);
            keys[i] = parts[0];
            vals[i] = parts[1];
        }

        return new String[][]{keys, vals};
    }

    public static void logError(String msg) {
        if (logOnOff) {
            // The error is also sent at debug level, so a log that shows only debug output still
            // contains it.
            if (_log.isDebugEnabled()) {
                _log.debug(msg);
            }
            _log.error(msg);
        } else {
            msg(msg, MsgType.ERROR);
        }
    }

    /**
     * When logging is off, the message goes to standard output and the stack trace to standard
     * error.
     */
    public static void logEx(String msg, Exception ex) {
        if (logOnOff) {
            if (_log.isDebugEnabled()) {
                _log.debug(msg, ex);
            }
            _log.error(msg, ex);
        } else {
            msg(msg, MsgType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * Routes messages the same way as the Exception overload but accepts any Throwable, including
     * Errors.
     */
    public static void logEx(String msg, Throwable ex) {
        if (logOnOff) {
            if (_log.isDebugEnabled()) {
                _log.debug(msg, ex);
            }
            _log.error(msg, ex);
        } else {
            msg(msg, MsgType.ERROR);
            ex.printStackTrace();
        }
    }

    /**
     * In logger mode the message is dropped unless debug is enabled; in standard-output mode it is
     * always printed.
     */
    public static void logDbg(String msg) {
        if (logOnOff) {
            if (_log.isDebugEnabled()) {
                _log.debug(msg);
            }
        } else {
            msg(msg, MsgType.DEBUG);
        }
    }

    public static void loginfo(String msg) {
        if (logOnOff) {
            _log.info(msg);
        } else {
            msg(msg, MsgType.INFO);
        }
    }

    /**
     * Wraps msg in a successful BooleanResult and passes it, with the action, to
     * TestUtils.createTestXml. It returns true when the write succeeds or when doXMLs switches
     * writing off. Any of the caught I/O or reflection exceptions is printed and gives false.
     */
    public static boolean createXML(String msg, String fileName, Action action) {

        Result res = new BooleanResult(true, msg);

        try {
            if (doXMLs) {
                TestUtils.createTestXml(action, res, fileName);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
        } catch (NoSuchMethodException e3) {
            e3.printStackTrace();
        } catch (InvocationTargetException e4) {
            e4.printStackTrace();
        } catch (InstantiationException e5) {
            e5.printStackTrace();
        }
        return false;

    }

    /**
     * Runs args as a command, where a null env keeps the parent's environment, and collects stdout
     * and stderr into a ProcessResponse. The exit value is real only when wait is true and is -1
     * otherwise. Without waiting, the captured text is only what the readers had appended by the
     * time of return.
     */
    public static ProcessResponse getOutput(String[] args, boolean wait, String[] env) throws IOException, InterruptedException {
        final ProcessResponse pr = new ProcessResponse();
        pr.setOutput(null);
        pr.setError(null);
        pr.setCmd(join(args, " "));

        Process child = exec(args, env);
        final StringBuilder sbout = new StringBuilder();
        final StringBuilder sberr = new StringBuilder();

        // Closing the child's standard input gives it end of input at once, so a command that
        // reads stdin does not block forever.
        child.getOutputStream().flush();
        child.getOutputStream().close();

        // Each stream is drained by its own reader so the child cannot stall on a full pipe. Every
        // byte becomes one char, so multi-byte text is not decoded as a charset would decode it.
        StreamReader stdOutReader = new StreamReader(child.getInputStream()) {
            @Override
            protected void bytesRead(byte[] bytesRead, int size) throws IOException {
                for (int i = 0; i < size; i++) {
                    sbout.append((char) bytesRead[i]);
                }
            }
        };
        stdOutReader.start();

        StreamReader stdErrReader = new StreamReader(child.getErrorStream()) {
            @Override
            protected void bytesRead(byte[] bytesRead, int size) throws IOException {
                for (int i = 0; i < size; i++) {
                    sberr.append((char) bytesRead[i]);
                }
            }
        };
        stdErrReader.start();

        if (wait) {
            try {
                child.waitFor();
                // After the process ends, each reader gets up to 2000 ms to finish draining;
                // output still pending after that is not captured.
                stdOutReader.join(2000);
                stdErrReader.join(2000);
            } catch (InterruptedException e) {
                throw e;
            }
        }

        pr.setOutput(sbout.toString());
        pr.setError(sberr.toString());

        // Any stderr text is logged as an error together with the command line, even when the exit
        // value is 0.
        if (pr.getError() != null && pr.getError().length() > 0) {
            UtilsPack.logError(join("Executed :", pr.getCmd(), " Error:", pr.getError()));
        }

        pr.setExitValue(wait ? child.exitValue() : -1);

        return pr;

    }

    /**
     * A null env uses the single-argument exec, which inherits the current environment.
     */
    private static Process exec(String[] args, String[] env) throws IOException {
        if (env == null) {
            return Runtime.getRuntime().exec(args);
        }

        return Runtime.getRuntime().exec(args, env);
    }

    /**
     * Lines are re-joined with the platform line separator, including after the last line, so
     * "a\nb" read on Windows comes back as "a\r\nb\r\n". An empty file gives "". Read errors
     * propagate; only a failing close is printed.
     */
    public static String getFileContent(String path) throws IOException {
        StringBuffer contents = new StringBuffer();
        BufferedReader input = null;

        try {

            input = new BufferedReader(new FileReader(path));
            String lineSeparator = System.getProperty("line.separator");
            String line = null;


            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(lineSeparator);
            }

        } finally {
            try {
                if (input != null) {

                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return contents.toString();
    }

    /**
     * Unlike the path variant, read errors are printed and the text read so far is returned; this
     * method closes the reader passed in.
     */
    public static String getFileContent(Reader reader) throws IOException {

        StringBuffer contents = new StringBuffer();
        BufferedReader input = null;

        try {

            //use buffering, reading one line at a time
            input = new BufferedReader(reader);
            String line = null; //not declared within while loop

            while ((line = input.readLine()) != null) {
                contents.append(line);
                contents.append(System.getProperty("line.separator"));
            }

        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    //close both "input" and its underlying reader
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return contents.toString();
    }

    /**
     * Writes with the platform default encoding.
     */
    public static void setContents(File aFile, String aContents) throws FileNotFoundException, IOException {
        setContents(aFile, aContents, null);
    }


    /**
     * The file must already exist as a regular, writable file. isFile is false for a missing path,
     * so that case also raises IllegalArgumentException with the directory message. Any existing
     * content is replaced.
     */
    public static void setContents(File aFile, String aContents, String encoding) throws FileNotFoundException, IOException {

        if (aFile == null) {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!aFile.isFile()) {
            throw new IllegalArgumentException("Should not be a directory: " + aFile);
        }
        if (!aFile.canWrite()) {
            throw new IllegalArgumentException("File cannot be written: " + aFile);
        }

        Writer output = null;

        try {

            // A non-empty encoding name selects an explicit charset; an unknown name makes the
            // writer constructor throw UnsupportedEncodingException.
            if (encoding != null && !encoding.isEmpty()) {
                output = new OutputStreamWriter(new FileOutputStream(aFile), encoding);
            } else {
                //FileWriter always assumes default encoding is OK!
                output = new BufferedWriter(new FileWriter(aFile));
            }
            output.write(aContents);

        } finally {
            if (output != null) {
                //flush and close both "output" and its underlying stream
                output.close();
            }
        }
    }

    /**
     * Returns "" when the codes file is absent or reading fails, and null when the file has no
     * entry for the code. For 5, the key looked up is "5".
     */
    public static String explainMSIErrorCode(int errorcode) {
        String explanation = "";
        File errorcodes = new File(MSIErrorCodesFile);

        if (new File(MSIErrorCodesFile).exists()) {

            BufferedReader input = null;
            try {
                input = new BufferedReader(new FileReader(errorcodes.getCanonicalPath()));
                Properties props = new Properties();
                props.load(input);
                input.close();

                explanation = props.getProperty(String.valueOf(errorcode));

            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }
        return explanation;
    }

    /**
     * Returns the first line in which the pattern matches anywhere, using find rather than a
     * whole-line match. Gives "" when no line matches or the file cannot be read.
     */
    public static String findLine(File aFile, Pattern regexp) {
        // One matcher is reused and reset to each line rather than creating a new one per line.
        Matcher matcher = regexp.matcher(""); //init with empty input

        LineNumberReader lineReader = null;
        try {
            lineReader = new LineNumberReader(new FileReader(aFile));
            String line = null;
            while ((line = lineReader.readLine()) != null) {
                matcher.reset(line);
                if (matcher.find()) {
                    return line;
                }
            }
            return "";
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {

            try {
                if (lineReader != null) {
                    lineReader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return "";
    }

    /**
     * Platforms other than Windows and Linux get "".
     */
    public static String getTestFilesDir() {
        if (PlatformContext.isWindows())
            return testFilesDirWin;
        else if (PlatformContext.isLinux()) {
            return testFilesDirLin;
        } else
            return "";
    }

    /**
     * Concatenates the base directory, the test name and a trailing separator in that order; other
     * platforms get "".
     */
    public static String getTestDir(String testname) {

        if (PlatformContext.isWindows())
            return join(testFilesDirWin, testname, File.separator);
        else if (PlatformContext.isLinux()) {
            return join(testFilesDirLin, testname, File.separator);
        } else
            return "";
    }

    /**
     * Keeps the text after the last dot, so "a.b.Install" gives "Install". With no dot,
     * lastIndexOf is -1 and the whole string comes back.
     */
    public static String getActionName(String longClassName) {
        int lastdot = longClassName.lastIndexOf(".");
        int length = longClassName.length();
        return longClassName.substring(lastdot + 1, length);
    }

    /**
     * Works like the String overload applied to the action's runtime class name; a nested class
     * keeps its "Outer$Inner" form.
     */
    public static String getActionName(Action action) {
        String longClassName = action.getClass().getName();
        int lastdot = longClassName.lastIndexOf(".");
        int length = longClassName.length();
        return longClassName.substring(++lastdot, length);

    }

    /**
     * Standard-output fallback used by the log helpers when logOnOff is false; it prints, for
     * example, "ERROR: text".
     */
    public static void msg(String msg, MsgType type) {
        switch (type) {
            case DEBUG:
                msg("DEBUG", msg, ": ");
                break;
            case ERROR:
                msg("ERROR", msg, ": ");
                break;
            case INFO:
                msg("INFO", msg, ": ");
                break;
        }
    }

    /**
     * Loads the template and applies each property as a regex replacement. Keys are patterns and
     * values are replacement strings, so "$" or "\" in a value is interpreted. Replacements run in
     * the Properties iteration order, so the outcome for overlapping keys depends on that order.
     */
    public static String fillTemplate(Properties props, String templatepath) throws ParserConfigurationException, IOException {
        String doc = getFileContent(templatepath);

        for (Map.Entry<Object, Object> att : props.entrySet()) {
            _log.debug(UtilsPack.join("Replacing ", (String) att.getKey(), " with ", (String) att.getValue()));
            doc = doc.replaceAll((String) att.getKey(), (String) att.getValue());
        }


        return doc;
    }

    /**
     * The replacement "\\\\" is a regex-escaped single backslash, so "a/b/c" becomes "a\b\c".
     */
    public static String replaceFwdSlash2BckSlash(String instr) {
        return instr.replaceAll("/", "\\\\");
    }

    public static void msg(String prefix, String msg, String separator) {
        System.out.println(join(prefix, separator, msg));
    }

    public static XPath getXpath() {
        return xpath.newXPath();
    }

    /**
     * Decodes the file with the named charset and slides a window the length of textToFind over
     * it, one char at a time, comparing the window to the text. For "abc" and "bc", the window
     * starts as "ab" and fails, then drops "a" and reads "c", and "bc" matches.
     */
    public static boolean isTextInFile(File file, String textToFind, boolean caseSensitive, String charset) throws IOException {
        FileInputStream fileStream = new FileInputStream(file);

        InputStreamReader reader = new InputStreamReader(fileStream, charset);
        long now = System.currentTimeMillis();
        boolean found = false;
        StringBuilder builder = new StringBuilder();
        int ch = reader.read();
        int index = textToFind.length() - 1;
        builder.append((char) ch);

        // fill the sliding window up to the length of the searched text
        while (ch != -1 && index > 0) {
            ch = reader.read();
            builder.append((char) ch);
            index--;
        }

        // Each pass compares the window, then drops the oldest char and appends the next; the loop
        // ends on a match or when the reader returns -1.
        while (ch != -1 && !found) {
            if (caseSensitive) {
                found = builder.toString().equals(textToFind);
            } else
                found = builder.toString().equalsIgnoreCase(textToFind);

            builder.deleteCharAt(0);
            ch = reader.read();
            builder.append((char) ch);
        }

        // Reports elapsed seconds and the size in whole KB, because the division by 1024 is done
        // on integers before the float cast.
        _log.debug("Find Text in File: Search ellapsed ~" + (System.currentTimeMillis() - now) / 1000f
                + " seconds, file size ~" + (float) (file.length() / 1024) + " KB.");

        reader.close();
        fileStream.close();
        return found;
    }

    /**
     * Returns null when the file exists, is a regular file, is readable and writable, and is at
     * most 10,000,000 bytes. Otherwise it returns a failed BooleanResult for the first check that
     * failed and logs that check. Callers must treat null as success.
     */
    public static Result checkFile(File file) {

        String filePath = file.getPath();

        if (!file.exists()) {
            String msg = "Target file " + filePath + " is missing";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.isFile()) {
            String msg = "Target " + filePath + " is not a file";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.canRead()) {
            String msg = "Target " + filePath + " file is not readable";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }
        if (!file.canWrite()) {
            String msg = "Target " + filePath + " file is not writable";
            _log.error(msg);
            return new BooleanResult(false, msg);
        }

        if (file.length() > 10000000) {
            _log.error("Target file size is larger than 10M.");
            return new BooleanResult(false, "Target file size is larger than 10M.");
        }

        return null;
    }

    /**
     * Searches case-sensitively, first in the default charset and then, only if that misses, in
     * "Unicode", which Java reads as UTF-16 with byte-order-mark detection.
     */
    public static boolean findTextInFile(File file, String textToFind) throws IOException {
        boolean searchAsCurrentCharSet = false;
        _log.debug("Find Text in File: Searching for - [" + textToFind + "]. Searching with the default Charset: " + Charset.defaultCharset().toString());
        searchAsCurrentCharSet = isTextInFile(file, textToFind, true, Charset.defaultCharset().toString());

        if (!searchAsCurrentCharSet) {
            _log.debug("Find Text in File: Searching with the default Charset returned false. Trying with 'Unicode' Charset.");
            boolean searchAsUnicode = isTextInFile(file, textToFind, true, "Unicode");
            _log.debug("Find Text in File: Searching with 'Unicode' Charset returned " + searchAsUnicode + ".");
            return searchAsUnicode;
        }

        return searchAsCurrentCharSet;
    }

    /**
     * Stops at the first file that contains the text; an empty list gives false, and an
     * IOException on any file ends the search.
     */
    public static boolean findTextInFiles(List<File> files, String textToFile) throws IOException {
        boolean found = false;

        for (File file : files) {
            found = findTextInFile(file, textToFile);

            if (found) {
                found = true;
                break;
            }
        }

        return found;
    }
}
