/*
 * Declares a parameter whose value type is DbConnector, so a flow can carry a database connector
 * under the key it is given.
 */
package com.beldevex.platform.shared.parameter.parameters.deploytime;

import com.beldevex.platform.shared.db.DbConnector;
import com.beldevex.platform.shared.parameter.Parameter;

/**
 * A parameter holding a database connector.
 */
public class DbConnectorParameter extends Parameter {
    private static final long serialVersionUID = 1L;

    public DbConnectorParameter(String key) {
        super(key, DbConnector.class);
    }
}
