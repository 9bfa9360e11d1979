// Stand-in for the Kingdee Cosmic platform: the fields (names and types) of Algo rows.
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> indexes = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            indexes.putIfAbsent(fields[i].getName().toLowerCase(), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types[i]);
        }
        return fields;
    }

    public Field[] getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int index) {
        return fields[index];
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name)];
    }

    /** The field, or null when unknown and {@code failOnMissing} is false. */
    public Field getField(String name, boolean failOnMissing) {
        int index = getFieldIndex(name, failOnMissing);
        return index < 0 ? null : fields[index];
    }

    /** Index of the field (case-insensitive); throws when the field is unknown. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** Index of the field (case-insensitive); -1 when unknown and {@code failOnMissing} is false. */
    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer index = name == null ? null : indexes.get(name.toLowerCase());
        if (index == null) {
            if (failOnMissing) {
                throw new AlgoException("field not found: " + name);
            }
            return -1;
        }
        return index;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
