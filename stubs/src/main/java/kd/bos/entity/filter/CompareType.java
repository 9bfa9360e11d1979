// Stand-in for the Kingdee Cosmic platform: a compare operator of a filter field.
package kd.bos.entity.filter;

public class CompareType {

    private String id;
    private String name;
    /** Short code of the operator, e.g. "TODAY" for a date variable. */
    private String value;
    /** The operator written into a filter expression, e.g. "=" or "IN". */
    private String operate;
    private int groupId;
    /** 0: typed in by hand, 1: chosen from a list. */
    private int inputCtlType;
    private String className;
    private boolean needInput = true;
    private boolean fieldCompare;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public int getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public boolean isFieldCompare() {
        return fieldCompare;
    }

    public void setFieldCompare(boolean fieldCompare) {
        this.fieldCompare = fieldCompare;
    }
}
