// Stand-in for the Kingdee Cosmic platform: reads the values of a filter row.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class DefaultFilterValueSetter implements IFilterValueSetter {

    @Override
    public List<Object> getFieldValue(SimpleFilterRow row) {
        List<Object> values = new ArrayList<>();
        for (FilterValue value : row.getValue()) {
            values.add(value.getValue());
        }
        return values;
    }
}
