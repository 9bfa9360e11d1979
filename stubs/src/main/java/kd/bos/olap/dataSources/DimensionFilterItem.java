// Stand-in for the Kingdee Cosmic platform: the members a select command keeps of one dimension.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class DimensionFilterItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, String[] values) {
        this.name = name;
        this.values = Arrays.asList(values);
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + "=" + values;
    }
}
