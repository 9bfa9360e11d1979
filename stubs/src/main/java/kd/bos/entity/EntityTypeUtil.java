// Stand-in for the Kingdee Cosmic platform: builds the filter-grid columns of an entity type.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        throw new UnsupportedOperationException("stand-in: filter columns of an entity (filter runtime)");
    }

    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean withEntries) {
        throw new UnsupportedOperationException("stand-in: filter columns of an entity (filter runtime)");
    }
}
