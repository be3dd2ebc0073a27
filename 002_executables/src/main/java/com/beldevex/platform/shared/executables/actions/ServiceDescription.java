/*
 * jniwrapper structure with one member, a pointer to a description string.
 */
package com.beldevex.platform.shared.executables.actions;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Str;
import com.jniwrapper.Structure;
import com.beldevex.platform.shared.executables.actions.windows._netresource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDescription extends Structure {

    private static Logger _log = LoggerFactory.getLogger(ServiceDescription.class);

    private Str description = new Str();

    /**
     * Registers that one member as a pointer to the given Str; the empty Str from the field
     * initializer is replaced before init runs.
     */
    public ServiceDescription(Str description) {
        this.description = description;
        init(new Parameter[] { new Pointer(description) });
    }

    @Override
    public Object clone() {
        // The copy is built as a ServiceDescription, so the clone is of this class.
        return new ServiceDescription(this);
    }

    /**
     * Shares that's Str object, then initFrom copies that structure's contents into this one.
     */
    public ServiceDescription(ServiceDescription that) {
        this(that.getDescription());
        initFrom(that);
    }

    public Str getDescription() {
        return description;
    }

    /**
     * Replaces only the Java field; the structure keeps the Str that was passed to init.
     */
    public void setDescription(Str description) {
        this.description = description;
    }
}
