// Stand-in for the Kingdee Cosmic platform: field values per row for batch entry creation.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> columns = new ArrayList<>();
    private int count;

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            addField(field);
        }
    }

    /** Adds a field; the given values fill its column from the first row on. */
    public void addField(String field, Object... values) {
        fields.add(field);
        List<Object> column = new ArrayList<>(Arrays.asList(values));
        columns.add(column);
        count = Math.max(count, column.size());
    }

    /** Adds a row; the values follow the order of the fields. */
    public void addRow(Object... values) {
        for (int i = 0; i < columns.size(); i++) {
            List<Object> column = columns.get(i);
            while (column.size() < count) {
                column.add(null);
            }
            column.add(i < values.length ? values[i] : null);
        }
        count++;
    }

    public int getCount() {
        return count;
    }

    public List<String> getFields() {
        return fields;
    }

    public Object getValue(String field, int row) {
        List<Object> column = columns.get(fields.indexOf(field));
        return row < column.size() ? column.get(row) : null;
    }
}
