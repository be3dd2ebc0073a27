/*
 * Two serializable file formats: plain text and comma-separated values.
 */
package com.beldevex.platform.shared.executables.actions;

import java.io.Serializable;

public enum FileType implements Serializable
{
    TXT,
    CSV;
}
