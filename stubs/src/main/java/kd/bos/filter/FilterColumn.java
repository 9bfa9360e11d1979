// Stand-in for the Kingdee Cosmic platform: a column of a list's filter panel.
package kd.bos.filter;

public class FilterColumn {

    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
