package com.beldevex.platform.shared.api;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A step that does its whole work in {@link #executeAction()} and reports an {@link ActionResult}.
 */
public interface BeldevexAction extends Serializable {
    /**
     * An interface field is implicitly public static final: one logger, shared by every
     * implementation.
     */
    Logger _log = LoggerFactory.getLogger(BeldevexAction.class);

    ActionResult executeAction();
}
