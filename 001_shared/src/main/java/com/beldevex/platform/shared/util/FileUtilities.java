/*
 * Exposes the static helpers of Apache Commons IO FileUtils under this package, adding nothing.
 */
package com.beldevex.platform.shared.util;

import org.apache.commons.io.FileUtils;

public class FileUtilities extends FileUtils {

}
