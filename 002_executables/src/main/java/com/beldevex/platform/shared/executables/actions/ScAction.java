/*
 * Describes a two-member native structure, an action type followed by a delay, each an unsigned
 * 32-bit value.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScAction extends Structure {
	private static Logger _log = LoggerFactory.getLogger(ServiceDescription.class);
	private UInt32 scActionType = new UInt32();
	private UInt32 delay = new UInt32();

	public ScAction(UInt32 scActionType, UInt32 delay) {
		this.scActionType = scActionType;
		this.delay = delay;
		// When delay is null, the second member becomes a Pointer holding a fresh UInt32, while
		// the delay field itself stays null.
		init(
			new Parameter[]{
				scActionType,
				(delay == null) ? new Pointer(new UInt32(), true) : delay
			}
		);
	}

	public ScAction() {
		init(
				new Parameter[]{
						scActionType,
						delay
				}
		);
	}

	@Override
	public Object clone() {
		// Creates an instance with the default members, then copies this structure's contents into
		// it through initFrom.
		ScAction result = new ScAction();
		result.initFrom(this);
		return result;
	}

	public ScAction(ScAction that) {
		// With a null source, the copy keeps the two fresh members created by the no-argument
		// constructor.
		this();
		if (that != null) {
			this.initFrom(that);
		}
	}

	public UInt32 getScActionType() {
		return scActionType;
	}

	public void setScActionType(UInt32 scActionType) {
		this.scActionType = scActionType;
	}

	public UInt32 getDelay() {
		return delay;
	}

	public void setDelay(UInt32 delay) {
		this.delay = delay;
	}
}
