package com.beldevex.platform.shared.datamodel.results;

/**
 * A {@link BooleanResult} that also carries a longer text, such as a report or a result table.
 */
public class ExtendedBooleanResult extends BooleanResult {
    private static final long serialVersionUID = 1L;

    private String extendedDescription;

    public ExtendedBooleanResult(boolean result, String description, String extendedDescription) {
        super(result, description);
        this.extendedDescription = extendedDescription;
    }

    @Override
    public String toString() {
        // The longer text follows on its own line; this result never carries an exception.
        return super.toString() + (extendedDescription == null ? "" : "\n" + extendedDescription);
    }
}
