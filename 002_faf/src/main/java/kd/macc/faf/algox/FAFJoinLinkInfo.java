/*
 * Describes one join from a left dataset to an entity. It records the key fields on each side, the
 * entity fields to fetch and an optional filter. Linked field names are prefixed with the left key
 * so they do not collide with left columns. setLeftField must be called before addLinkField,
 * replaceGroupField or orderField, because prefix reads leftField; otherwise the prefix becomes
 * "null_".
 */
package kd.macc.faf.algox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.orm.query.QFilter;

public class FAFJoinLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String leftField;
    private String rightField;
    private String entityName;
    private final List<String> selectFields = new ArrayList<>();
    private final List<Field> linkFields = new ArrayList<>();
    /**
     * Optional filter; when null, getQfilters returns null instead of an empty array.
     */
    public QFilter qfilter;
    private String[] replaceGroupField;
    private String orderField;

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSelectFields() {
        // The right key comes first, e.g. rightField "id" with props "name","number" gives
        // "id,name,number"; FAFJoinLinkFunction relies on this and skips column 0.
        return rightField + "," + String.join(",", selectFields);
    }

    public Field[] getLinkFields() {
        return linkFields.toArray(new Field[0]);
    }

    public QFilter[] getQfilters() {
        if (null != qfilter) {
            return qfilter.toArray();
        }
        return null;
    }

    public void setQfilter(QFilter qfilter) {
        this.qfilter = qfilter;
    }

    public void setRightField(String rightField) {
        this.rightField = rightField;
    }

    public String getRightField() {
        return rightField;
    }

    public String[] getReplaceGroupField() {
        return replaceGroupField;
    }

    public String getOrderField() {
        return orderField;
    }

    public void addLinkField(String prop, DataType dataType) {
        selectFields.add(prop);
        // The query selects prop under its plain name, but the output field gets the prefixed
        // name.
        linkFields.add(new Field(prefix(prop), dataType));
    }

    public void replaceGroupField(String... groupFields) {
        String[] arr = new String[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            arr[i] = prefix(groupFields[i]);
        }
        this.replaceGroupField = arr;
    }

    public void orderField(String orderFields) {
        this.orderField = prefix(orderFields);
    }


    public String prefix(String number) {
        // Example: leftField "org" and number "name" give "org_name".
        return leftField + "_" + number;
    }
}
