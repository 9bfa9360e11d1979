/*
 * Immutable serializable pair that binds a field name to a variable code; FAFIndex keeps a list of
 * these, and both values are fixed at construction.
 */
package kd.macc.faf.fas.index.model;

import java.io.Serializable;

public class FAFVariable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final Object variableCode;

    public FAFVariable(String fieldName, Object variableCode) {
        this.fieldName = fieldName;
        this.variableCode = variableCode;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object getVariableCode() {
        return variableCode;
    }
}
