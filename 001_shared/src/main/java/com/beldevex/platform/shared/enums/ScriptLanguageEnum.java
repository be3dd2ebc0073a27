/*
 * Script languages a Jython script logic can be set to run.
 */
package com.beldevex.platform.shared.enums;

import java.io.Serializable;

public enum ScriptLanguageEnum implements Serializable {
    Jacl,
    Jython;
}
