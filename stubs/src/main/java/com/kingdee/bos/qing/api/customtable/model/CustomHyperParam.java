// Stand-in for the Kingdee Cosmic platform: one parameter a Qing custom-table hyperlink passes.
package com.kingdee.bos.qing.api.customtable.model;

public class CustomHyperParam {

    public enum ParamType {
        String_Type,
        Number_Type,
        Date_Type
    }

    private final String name;
    private final String alias;
    private final boolean required;
    private ParamType paramType = ParamType.String_Type;
    private Object value;

    public CustomHyperParam(String name, String alias, boolean required) {
        this.name = name;
        this.alias = alias;
        this.required = required;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isRequired() {
        return required;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public void setParamType(ParamType paramType) {
        this.paramType = paramType;
    }

    /** The value the clicked cell passes for this parameter. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
