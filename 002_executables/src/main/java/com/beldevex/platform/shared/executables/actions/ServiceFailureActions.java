/*
 * Java mirror of the Win32 SERVICE_FAILURE_ACTIONS structure for jniwrapper. The members passed to
 * init, in order, form the native layout: reset period, reboot message pointer, command pointer,
 * action count and action array pointer. The no-argument constructor registers the default fields
 * and an external array pointer, so a structure filled by native code can later be read through
 * getActions. The five-argument constructor registers the caller's objects and a plain pointer to
 * their array.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.ExternalArrayPointer;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Str;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFailureActions extends Structure {

    private static Logger _log = LoggerFactory.getLogger(ServiceDescription.class);

    // DWORD dwResetPeriod;
    private UInt32 resetPeriod = new UInt32();

    // LPTSTR lpRebootMsg;
    private Str rebootMessage = new Str();

    // LPTSTR lpCommand;
    private Str command = new Str();

    // DWORD cActions;
    private UInt32 actionsCount = new UInt32();

    // SC_ACTION * lpsaActions;
    private PrimitiveArray actions = new PrimitiveArray(ScAction.class, 0);
    /**
     * Wraps the initial actions array; getActions reads native entries through it.
     */
    private final ExternalArrayPointer actionsArray = new ExternalArrayPointer(actions);

    public ServiceFailureActions(UInt32 resetPeriod, Str rebootMessage, Str command, UInt32 actionsCount, PrimitiveArray actions) {
        this.resetPeriod = resetPeriod;
        this.rebootMessage = rebootMessage;
        this.command = command;
        this.actionsCount = actionsCount;
        this.actions = actions;
        // A null reset period, message or command takes a void pointer in its slot.
        init(new Parameter[] { resetPeriod == null ? new Pointer.Void() : resetPeriod,
                rebootMessage == null ? new Pointer.Void() : new Pointer(rebootMessage), command == null ? new Pointer.Void() : new Pointer(command), actionsCount, new Pointer(actions) });
    }

    public ServiceFailureActions() {
        init(new Parameter[] { resetPeriod, new Pointer(rebootMessage), new Pointer(command), actionsCount, actionsArray });
    }

    @Override
    public Object clone() {
        // Built with the no-argument constructor before initFrom copies the contents, so the copy
        // always has the external-array layout, whichever constructor built the original.
        ServiceFailureActions result = new ServiceFailureActions();
        result.initFrom(this);
        return result;
    }

    public ServiceFailureActions(ServiceFailureActions that) {
        this();
        initFrom(that);
    }

    public UInt32 getResetPeriod() {
        return resetPeriod;
    }

    /**
     * Setters replace only the Java field; the structure keeps the member objects that were given
     * to init.
     */
    public void setResetPeriod(UInt32 resetPeriod) {
        this.resetPeriod = resetPeriod;
    }

    public Str getRebootMessage() {
        return rebootMessage;
    }

    public void setRebootMessage(Str rebootMessage) {
        this.rebootMessage = rebootMessage;
    }

    public Str getCommand() {
        return command;
    }

    public void setCommand(Str command) {
        this.command = command;
    }

    public UInt32 getActionsCount() {
        return actionsCount;
    }

    public void setActionsCount(UInt32 actionsCount) {
        this.actionsCount = actionsCount;
    }

    public PrimitiveArray getActions() {
        // Reads actionsCount entries, narrowed to int, through actionsArray before returning; a
        // count of 3 reads three ScAction entries.
        actionsArray.readArray((int) getActionsCount().getValue());
        return actions;
    }

    public void setActions(PrimitiveArray actions) {
        this.actions = actions;
    }

}
