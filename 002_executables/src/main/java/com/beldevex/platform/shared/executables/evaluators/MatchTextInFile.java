/*
 * Reads a file named by targetURL and checks whether it contains textToMatch. It can re-read at
 * intervals until the text appears or a maximum wait runs out. execute drives the loop;
 * fetchTextToSearch reads the file, returning null if the file is missing; resolveResult turns the
 * found and timedOut flags into a BooleanResult. localPreExecution must run before execute because
 * it clears timedOut and defaults isUnicode. Without it, an instance that timed out once would
 * skip the loop on its next run. Exceptions are caught and reported as a failed result that
 * carries the exception.
 */
package com.beldevex.platform.shared.executables.evaluators;

import com.beldevex.platform.shared.api.ParameterDescriptor;
import com.beldevex.platform.shared.datamodel.Action;
import com.beldevex.platform.shared.datamodel.Result;
import com.beldevex.platform.shared.datamodel.results.BooleanResult;
import com.beldevex.platform.shared.parameter.exceptions.ParametersException;
import com.beldevex.platform.shared.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MatchTextInFile extends Action {
    /**
     * fetchTextToSearch uses this value as a local file path; nothing is fetched over a network.
     */
    @ParameterDescriptor(description = "The URL to retrieve the HTML from.", out = false, in = true, nullable = false)
    private String targetURL;

    @ParameterDescriptor(description = "The text to search in the retrieved HTML.", out = false, in = true, nullable = false)
    private String textToMatch;

    @ParameterDescriptor(description = "Indicates whether to repeatedly retrieve the HTML from the specified URL until the text is matched.",
            out = false, in = true, defaultValueAsString = "False")
    private boolean repeatUntilFound = false;

    /**
     * Measured in timeUnit units; a negative value is clamped so no time is slept between reads.
     */
    @ParameterDescriptor(description = "The amount of time in seconds to wait between retries, this is relevant if the Repeat Until Found input is set to True.",
            out = false, in = true, defaultValueAsString = "2")
    private long timeToWaitBetweenRetries = 2;

    /**
     * Total budget for retries. A negative value is reset to 0 when repeatUntilFound is on, so the
     * loop stops after the first miss.
     */
    @ParameterDescriptor(description = "Maximum time amount in seconds to wait, this is relevant if the Repeat Until Found input is set to True.",
            out = false, in = true, defaultValueAsString = "3600")
    private int maximumTimeToWait = 3600;

    /**
     * Unit for both wait settings and for timeWaited.
     */
    @ParameterDescriptor(description = "", hidden = true)
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    @ParameterDescriptor(description = "", hidden = true)
    private transient TimeOutTask timeOutTask;
    /**
     * Chooses between FileUtils.readEncodedStringFromFile and readStringFromFile; null is
     * defaulted to true in localPreExecution.
     */
    @ParameterDescriptor(description = "Indicates whether the HTML that has retrieved from the specified URL is in Unicode, True for Unicode, False for not.",
            in = true, out = false, defaultValueAsString = "True")
    private Boolean isUnicode;

    /**
     * Per-run state, excluded from serialization: timedOut ends the loop, found records a match,
     * and timeWaited accumulates waiting in timeUnit units.
     */
    private transient boolean timedOut;
    private transient boolean found;
    private transient long timeWaited;

    private static final long serialVersionUID = 5899181939161139862L;

    public MatchTextInFile() {
    }

    @Override
    public void localPreExecution() throws ParametersException {
        super.localPreExecution();
        timedOut = false;
        if (isUnicode == null)
            isUnicode = true;
    }

    public Result execute() {
        // Clearing the result lets resolveResult and the finally block tell whether this run has
        // already set one.
        setResult(null);
        try {
            // Starts at indexOf's not-found value, so a missing file or a failed read counts as a
            // miss.
            int match = -1;
            timeWaited = 0;
            found = false;

            if (maximumTimeToWait < 0 && repeatUntilFound) {
                // when user is setting time out to < 0, we assume to zero.
                maximumTimeToWait = 0;
            }
            _log.debug("Waiting for ~" + textToMatch + "~ to appear in ~" + targetURL + "~");
            long startTime = System.nanoTime();
            while (!timedOut) {
                String text = null;
                try {
                    text = fetchTextToSearch();
                } catch (IOException e) {
                    // In single-read mode a read error reaches the outer catch and becomes a
                    // failed result; in retry mode it is only logged and counts as a miss.
                    if (!repeatUntilFound) {
                        throw e;
                    }

                    _log.debug("Exception while waiting for text", e);
                }

                if (text != null) {
                    match = text.indexOf(textToMatch);
                }

                // Single-read mode leaves after one read, whether or not the text matched.
                if (match != -1 || !repeatUntilFound) {
                    break;
                }

                // Calculate next execution
                // There are 3 limiting factors:
                // - No negative values : in this case, we don't wait at all
                // - Don't exceed the rest of maxTime defined by the user
                // - The time that's defined by the user
                long timeToWait = Math.min(timeToWaitBetweenRetries, maximumTimeToWait - timeWaited);
                // Example: 2 between retries, a maximum of 5 and 4 already waited gives min(2, 1)
                // = 1, so the last sleep is 1 second. If timeWaited already exceeds the maximum,
                // the negative remainder becomes 0.
                timeToWait = Math.max(0, timeToWait);
                _log.debug("Text not found, already waited for " + timeWaited + ", waiting for another " + timeToWait + " seconds");
                Thread.sleep(timeUnit.toMillis(timeToWait));
                // timeWaited counts sleep time, or the elapsed time since the first read when that is larger.
                timeWaited = Math.max(timeWaited + timeToWait, timeUnit.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS));
                // timeUnit.convert truncates, e.g. 2.9 elapsed seconds count as 2. With the
                // defaults (2 and 3600), the loop sleeps at most 1800 times, and fewer when reads
                // take noticeable time.
                if (timeWaited >= maximumTimeToWait) {
                    timedOut = true;
                }
            }

            // A match breaks out before timedOut can be set, and resolveResult checks found first,
            // so a match always reports success.
            if (match != -1)
                found = true;

            resolveResult();
        } catch (Exception e) {
            _log.error("Error occurred during evaluation.", e);
            setResult(new BooleanResult(false,
                    "Error occurred during evaluation. " + e.getMessage(), e));
        } finally {
            if (timeOutTask != null) {
                timeOutTask.cancel();
                timeOutTask = null;
            }
            // Records a result even when an Error escapes the catch block, which handles only
            // Exception.
            if (getResult() == null) {
                resolveResult();
            }
        }
        return getResult();
    }

    public String fetchTextToSearch() throws IOException {
        String text = null;
        // A missing file yields null text, counted as a miss rather than an error; a read failure
        // on an existing file throws IOException.
        File file = new File(targetURL);
        if (file.exists()) {
            if (isUnicode) {
                text = FileUtils.readEncodedStringFromFile(file);
            } else {
                text = FileUtils.readStringFromFile(file);
            }
        }

        return text;

    }

    private void resolveResult() {
        // Keeps the first result set, so the error result from the catch block is not overwritten
        // by the call in finally.
        if (getResult() != null) {
            return;
        }

        if (found) {
            setResult(new BooleanResult(true, "Evaluation passed: found the text [" + getTextToMatch() + "] in [" + getTargetURL() + "]"));
        } else if (timedOut) {
            // timeWaited is in timeUnit units; toSeconds converts it for the message and changes
            // nothing with the default SECONDS.
            setResult(new BooleanResult(false, "Evaluation failed: Timed out, waited " + getTimeUnit().toSeconds(timeWaited) +
                    " seconds for the text [" + getTextToMatch() + "] to appear in [" + getTargetURL() + "]"));

        } else {
            setResult(new BooleanResult(false, "Evaluation failed:  text [" + getTextToMatch() + "] was not found in [" + getTargetURL() + "]"));
        }
    }

    private class TimeOutTask extends TimerTask {
        public void run() {
            timedOut = true;
        }
    }

    public String getTargetURL() {
        return targetURL;
    }

    public void setTargetURL(String targetURL) {
        this.targetURL = targetURL;
    }

    public String getTextToMatch() {
        return textToMatch;
    }

    public void setTextToMatch(String textToMatch) {
        this.textToMatch = textToMatch;
    }

    public boolean isRepeatUntilFound() {
        return repeatUntilFound;
    }

    public void setRepeatUntilFound(boolean repeatUntilFound) {
        this.repeatUntilFound = repeatUntilFound;
    }

    public long getTimeToWaitBetweenRetries() {
        return timeToWaitBetweenRetries;
    }

    public void setTimeToWaitBetweenRetries(long timeToWaitBetweenRetries) {
        this.timeToWaitBetweenRetries = timeToWaitBetweenRetries;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public Boolean getUnicode() {
        return isUnicode;
    }

    public void setUnicode(Boolean unicode) {
        isUnicode = unicode;
    }
}
