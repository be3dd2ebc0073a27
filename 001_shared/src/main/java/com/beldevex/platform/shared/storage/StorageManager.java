package com.beldevex.platform.shared.storage;

/**
 * The agent's storage of action classes.
 */
public class StorageManager {

    /**
     * The class loader that holds the action classes: the context loader of the running flow, else
     * the loader of the agent's own classes.
     */
    public static ClassLoader getActionStorageClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A thread may have no context loader; the agent's own loader stands in then.
        return loader != null ? loader : StorageManager.class.getClassLoader();
    }
}
