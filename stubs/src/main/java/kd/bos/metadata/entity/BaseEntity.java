// Stand-in for the Kingdee Cosmic platform: the main entity of a base-data form (with its number and name fields).
package kd.bos.metadata.entity;

public class BaseEntity extends MainEntity {

    private String numberFieldId;
    private String nameFieldId;

    public String getNumberFieldId() {
        return numberFieldId;
    }

    public void setNumberFieldId(String numberFieldId) {
        this.numberFieldId = numberFieldId;
    }

    public String getNameFieldId() {
        return nameFieldId;
    }

    public void setNameFieldId(String nameFieldId) {
        this.nameFieldId = nameFieldId;
    }
}
