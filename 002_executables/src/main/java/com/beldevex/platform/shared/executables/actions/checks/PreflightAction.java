/*
 * Empty marker interface implemented by both abstract preflight base classes shown above.
 */
package com.beldevex.platform.shared.executables.actions.checks;

public interface PreflightAction {

}
