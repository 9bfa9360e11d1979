// Stand-in for the Kingdee Cosmic platform: what an OLAP select reads: dimensions, measures, member filters.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectCommandInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> dimensions = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<DimensionFilterItem> filter = new ArrayList<>();

    public void addDims(String[] dimNumbers) {
        dimensions.addAll(Arrays.asList(dimNumbers));
    }

    public void addMeasures(String[] measureNumbers) {
        measures.addAll(Arrays.asList(measureNumbers));
    }

    public void addFilter(String dimNumber, String[] members) {
        filter.add(new DimensionFilterItem(dimNumber, members));
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public List<String> getMeasures() {
        return measures;
    }

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[dimensions=" + dimensions + ", measures=" + measures + ", filter=" + filter + "]";
    }
}
