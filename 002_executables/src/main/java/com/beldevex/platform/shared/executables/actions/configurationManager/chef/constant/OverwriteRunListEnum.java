/*
 * YES/NO option. The Over Write description treats YES as replacing the run list.
 */
package com.beldevex.platform.shared.executables.actions.configurationManager.chef.constant;

public enum OverwriteRunListEnum {
	YES,
	NO;
}
