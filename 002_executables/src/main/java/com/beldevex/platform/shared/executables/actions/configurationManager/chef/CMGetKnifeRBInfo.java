/*
 * Validates a Chef workstation setup by locating knife.rb under the chef-repo directory and the
 * knife executable under knifePath, then reading knife.rb into JSON and a KnifeRB model. execute
 * first rewrites both paths through determineFilePaths, then reads the file with an optional
 * encoding and skips any byte-order mark. getChefOrg fills in the server host and organization
 * before setOutputVariables copies them to the output fields and a ValidateChefNodeResponse.
 * Several failures still return a true BooleanResult carrying a JSON error or message, and put an
 * error response in configReturnResult.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.model.KnifeRBJson;
import com.beldevex.platform.shared.executables.actions.configurationManager.chef.util.Utils;
import com.beldevex.platform.shared.streams.UnicodeBOMInputStream;
import com.beldevex.platform.shared.utils.OSType;
import com.beldevex.platform.shared.utils.OSUtils;
import com.beldevex.releasecenter.model.cmm.shared.KnifeRB;
import com.beldevex.releasecenter.model.cmm.shared.responses.ValidateChefNodeResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CMGetKnifeRBInfo extends CMChefWorkstationActionBase {
    /**
     * When null or blank, InputStreamReader uses the platform default charset. Any other value
     * must be supported, which execute checks first.
     */
    @ParameterDescriptor(description = "The Encoding of the specified file. For example ISO-8859-1, US-ASCII, UTF-8, UTF-16. You can find more at http://www.iana.org/assignments/character-sets ", nullable = true, out = false, order = 3)
    private String fileEncoding = null;

    @ParameterDescriptor(description = "The Full Chef Server URL", in = false, out = true, order = 1)
    private String chefServerURL;

    @ParameterDescriptor(description = "The Chef Org. N/A if there is none", in = false, out = true, order = 2)
    private String chefOrg;

    @ParameterDescriptor(description = "The Chef Node Name", in = false, out = true, order = 3)
    private String nodeName;

    /**
     * Holds the raw knife.rb text after a read and is reset to "" on each run.
     */
    @ParameterDescriptor(description = "The result string in json", in = false, out = true, order = 4)
    String resultString;
    /**
     * Holds the converted JSON. The expression new KnifeRBJson(...) below still names the model
     * class, because a class instance creation expression takes a type.
     */
    private String KnifeRBJson;

    private static final long serialVersionUID = -2264844208713108445L;
    private static Logger _log = Logger.getLogger(CMGetKnifeRBInfo.class);


    /**
     * Mutates both inherited fields in place. Example on Unix: chefRepoPath "/home/u/chef-repo"
     * becomes "/home/u/chef-repo/.chef/knife.rb", and knifePath "/opt/chef/bin/" becomes
     * "/opt/chef/bin/knife". knifePath is not null-checked, so a null value throws here.
     */
    private void determineFilePaths() {
        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            if (chefRepoPath.endsWith("\\")) {
                chefRepoPath = chefRepoPath + ".chef\\knife.rb";
            } else
                chefRepoPath = chefRepoPath + "\\.chef\\knife.rb";
        } else {
            if (chefRepoPath.endsWith("/")) {
                chefRepoPath = chefRepoPath + ".chef/knife.rb";
            } else
                chefRepoPath = chefRepoPath + "/.chef/knife.rb";
        }

        if (OSUtils.getLocalOSType() == OSType.WINDOWS) {
            if (knifePath.endsWith("\\")) {
                knifePath = knifePath + "knife.bat";
            } else
                knifePath = knifePath + "\\knife.bat";
        } else {
            if (knifePath.endsWith("/")) {
                knifePath = knifePath + "knife";
            } else
                knifePath = knifePath + "/knife";
        }
    }

    @Override
    public Result execute() {
        // This is thrown rather than returned, so the caller gets an exception instead of a
        // result.
        if (chefRepoPath == null)
            throw new NullPointerException("FileName is null");
        if ((fileEncoding != null) && !(fileEncoding.isEmpty()))
            if (!Charset.isSupported(fileEncoding)) {
                String msg = "File encoding '" + fileEncoding + "' not supported.";
                return new BooleanResult(false, msg);
            }

        determineFilePaths();

        File file = new File(chefRepoPath);
        resultString = "";
        // The result is still true here; the failure travels in the KnifeRBJson payload tagged
        // "repoLocation".
        if (!file.exists()) {
            _log.error("Unable to find chef repo files at " + chefRepoPath);

            configReturnResult = ValidateChefNodeResponse.getErrorValidationResponse("Invalid Chef-Repo");
            return new BooleanResult(true, new Utils().getJSONFromObject(new KnifeRBJson(false, "Invalid Chef-Repo", "repoLocation")));
        } else {

            // 102400 bytes is 100 KiB. Larger files return false before any reading.
            if (file.length() > 102400) {
                configReturnResult = ValidateChefNodeResponse.getErrorValidationResponse("File [" + chefRepoPath + "] is too big. Maximum file size is 100kb.");
                return new BooleanResult(false, "File [" + chefRepoPath + "] is too big. Maximum file size is 100kb.");
            }
            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader in = null;
                UnicodeBOMInputStream ubis = new UnicodeBOMInputStream(fis);
                // Any detected byte-order mark is skipped so that it does not reach the parsed
                // text.
                if (!((UnicodeBOMInputStream.BOM.NONE).equals(ubis.getBOM())))
                    ubis.skipBOM();

                if (fileEncoding != null && !(fileEncoding.isEmpty()))
                    in = new BufferedReader(new InputStreamReader(ubis, fileEncoding));
                else
                    in = new BufferedReader(new InputStreamReader(ubis));

                // The buffer is sized from the byte length, and size records how many chars the
                // single read actually decoded.
                char[] buff = new char[(int) file.length()];
                int size = in.read(buff);
                in.close();
                resultString = new String(buff, 0, size);

                KnifeRBJson = new Utils().convertChefRBToJSON(resultString);

                KnifeRB knifeRB = Utils.parseRawKnifeFile(resultString);

                // Must run before setOutputVariables, which copies the org and server values that
                // getChefOrg stores on knifeRB.
                getChefOrg(knifeRB);

                setOutputVariables(knifeRB);
            } catch (Exception e) {
                StackTraceElement[] elements = e.getStackTrace();
                for (StackTraceElement element : elements) {
                    _log.error(element.toString());
                }

                configReturnResult = ValidateChefNodeResponse.getErrorValidationResponse("Could not read file "
                        + chefRepoPath);

                return new BooleanResult(true, "Could not read file " + chefRepoPath + " " + e.toString(), e);
            }

            // Checked only after knife.rb has been parsed. A failure again returns true, with a
            // JSON payload tagged "knifeLocation".
            if (!checkKnifeExecutable()) {
                configReturnResult = ValidateChefNodeResponse.getErrorValidationResponse("Knife Executable Location Incorrect");

                return new BooleanResult(true, new Utils().getJSONFromObject(new KnifeRBJson(false, "Knife Executable Location Incorrect", "knifeLocation")));
            }

            return new BooleanResult(true, KnifeRBJson);
        }
    }

    private void setOutputVariables(KnifeRB knifeRB) {
        chefOrg = knifeRB.getChefOrg();
        chefServerURL = knifeRB.getChefServerURL();
        nodeName = knifeRB.getNodeName();

        // Marked successful whatever valid flag getChefOrg set; that flag stays inside knifeRB.
        configReturnResult = new ValidateChefNodeResponse("Validation Success",
                knifeRB);
        configReturnResult.setSuccess(true);
    }

    /**
     * Only tests that a file exists at knifePath. Before execute has run determineFilePaths, it
     * checks the directory value as given.
     */
    public boolean checkKnifeExecutable() {
        File file = new File(knifePath);
        _log.info("Checking For Knife executable at " + file.getAbsolutePath());

        return file.exists();
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public String getChefServerURL() {
        return chefServerURL;
    }

    public void setChefServerURL(String chefServerURL) {
        this.chefServerURL = chefServerURL;
    }

    public String getChefOrg() {
        return chefOrg;
    }

    public void setChefOrg(String chefOrg) {
        this.chefOrg = chefOrg;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    private void getChefOrg(KnifeRB knifeRB) {
        URL url = null;
        try {
            url = new URL(StringUtils.strip(knifeRB.getChefServerURL(), "'"));
            _log.debug("url :" + url.toString());
            knifeRB.setChefServer(url.getHost());

            // This is a substring test on the whole path, and parts[2] is taken wherever the word
            // appears.
            if (url.getPath().contains("organizations")) {
                _log.info("Chef Organization Found!");
                String[] parts = url.getPath().split("/");
                knifeRB.setChefOrg(parts[2]);
            } else {
                knifeRB.setChefOrg("N/A");
            }

            knifeRB.setValidResult(true);
        } catch (MalformedURLException e) {
            _log.info("Malformed URL: " + e.getMessage());
            knifeRB.setValidResult(false);
            knifeRB.setMessage("Malformed URL");
        }
    }
}
