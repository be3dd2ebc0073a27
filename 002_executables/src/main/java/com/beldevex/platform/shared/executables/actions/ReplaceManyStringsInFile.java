/*
 * Applies a list of literal find-and-replace pairs, read from a separate file, to a target file
 * and writes the result back in place. execute loads the pairs through readReplacements, reads the
 * target byte by byte into a StringBuilder, applies each pair in file order through replace, and
 * overwrites the target. Pairs are applied one after another, so a later pair also sees text
 * produced by earlier ones.
 */
package com.beldevex.platform.shared.executables.actions;

import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.utils.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Replace text in file
 */
public class ReplaceManyStringsInFile extends Action {

    private String fileName;

    /**
     * Holds alternating lines: each odd line is the text to find and the following line is its
     * replacement.
     */
    private String replacementsFile;

    private static final long serialVersionUID = -4634057562443803166L;

    public Result execute() {
        // check for parameters not null
        if (fileName == null || replacementsFile == null)
            throw new RuntimeException("One of arguments is null");

        try {
            // If the replacements file does not exist the list is empty and the target is still
            // rewritten with its original content.
            List<Pair<String, String>> list = readReplacements();

            StringBuilder target = new StringBuilder();
            File file = new File(fileName);
            if (!file.exists()) {
                return new BooleanResult(false, "File " + fileName + " can not be found.");
            }
            // read file contents
            FileInputStream in = new FileInputStream(file);
            // Each byte becomes one char and is written back as one byte below, so bytes are
            // preserved, but multi-byte text must be matched as its individual byte values.
            while (in.available() > 0) {
                target.append((char) in.read());
            }
            in.close();

            // replace data
            for (Pair<String, String> pair : list) {
                replace(target, pair.getFirst(), pair.getSecond());
            }

            // write array back to file
            FileOutputStream out = new FileOutputStream(file);
            // write(int) keeps only the low 8 bits of each char, which mirrors the byte-to-char
            // read above; chars above 255 from a replacement are truncated.
            int size = target.length();
            for (int i = 0; i < size; i++)
                out.write(target.charAt(i));
            out.close();

        } catch (IOException e) {
            _log.error("Exception caught", e);
            return new BooleanResult(false, "Exception caught while trying to replace text", e);
        }

        return new BooleanResult(true, "Successfully processed file " + fileName +
                " according to data in " + replacementsFile);

    }

    private List<Pair<String, String>> readReplacements() throws IOException {
        File file = new File(replacementsFile);
        List<Pair<String, String>> result = new LinkedList<Pair<String, String>>();
        if (file.exists()) {
            BufferedReader in = new BufferedReader(new FileReader(file));
            while (true) {
                String temp1 = in.readLine();
                String temp2 = in.readLine();
                // Reading stops once a find line has no replacement line, so a trailing unpaired
                // line is ignored.
                if (temp2 == null)
                    break;
                result.add(new Pair<String, String>(temp1, temp2));
            }
            in.close();
        }
        return result;
    }

    private void replace(StringBuilder target, String lookFor, String replacement) {
        // An empty search string is skipped outright, since every position would match and the
        // loop would never advance.
        int start = lookFor.length() == 0 ? -1 : target.indexOf(lookFor);
        int stop;
        while (start > -1) {
            stop = start + lookFor.length();
            target.replace(start, stop, replacement);
            // The search resumes after the inserted replacement, so a replacement containing the
            // search text is not replaced again; "aaa" with "a" to "aa" gives "aaaaaa" and ends.
            stop = start + replacement.length();
            start = target.indexOf(lookFor, stop);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getReplacementsFile() {
        return replacementsFile;
    }

    public void setReplacementsFile(String replacementsFile) {
        this.replacementsFile = replacementsFile;
    }

}
