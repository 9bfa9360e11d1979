/*
 * Carries one sync scheme's mapping settings as a serializable value. The fields that decide how
 * source fields map to target fields, which rows are selected and which default values apply are
 * fixed at construction. The only field set later is the write-position transformer, which stays
 * null until buildTransformer is called with the row layout of the data being written.
 */
package kd.macc.faf.datasync;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.macc.faf.datasync.transformer.AlgoXRelationShipWritePosTransformer;
import kd.macc.faf.engine.task.impl.FAFDataSyncTaskBuilder;

/**
 * FAF Data Sync POJO.
 *
 */
public class FAFDataSyncPOJO implements Serializable {
    private static final long serialVersionUID = -6454863009068438183L;
    private final Map<String, String> fieldMappings;
    private final Map<String, String> conditionMap;
    private final Map<String, Object> defaultValueMap;
    private final String dataSourceNumber;
    private final Set<String> flexFields;
    private final String entryNumber;
    private final Set<String> subEntryFlexSet;
    private long schemeId;
    /**
     * Same flex field number for every instance, returned through an instance getter.
     */
    private static final String flexFieldNumber = "assvals";
    private AlgoXRelationShipWritePosTransformer transformer;

    /**
     * Collections are stored as given rather than copied, so later changes made by the caller show
     * through the getters.
     */
    public FAFDataSyncPOJO(Map<String, String> fieldMappings, Map<String, String> conditionMap, Map<String, Object> defaultValueMap,
                           String dataSourceNumber, Set<String> flexFields, String entryNumber, Set<String> subEntryFlexSet, long schemeId) {
        this.fieldMappings = fieldMappings;
        this.conditionMap = conditionMap;
        this.defaultValueMap = defaultValueMap;
        this.dataSourceNumber = dataSourceNumber;
        this.flexFields = flexFields;
        this.entryNumber = entryNumber;
        this.subEntryFlexSet = subEntryFlexSet;
        this.schemeId=schemeId;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, String> getConditionMap() {
        return conditionMap;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public String getDataSourceNumber() {
        return dataSourceNumber;
    }

    public Set<String> getFlexFields() {
        return flexFields;
    }

    public String getEntryNumber() {
        return entryNumber;
    }

    public Set<String> getSubEntryFlexSet() {
        return subEntryFlexSet;
    }

    public String getFlexFieldNumber() {
        return FAFDataSyncPOJO.flexFieldNumber;
    }

    /**
     * Rebuilds the mapping relationship from schemeId on each call and binds it to the given row
     * layout. It must run before getTransformer, which otherwise returns null.
     */
    public void buildTransformer(RowMeta rowMeta) {
        this.transformer = AlgoXRelationShipWritePosTransformer
                .buildTransformer(FAFDataSyncTaskBuilder.buildMappingRelationShip(schemeId), rowMeta);
    }

    public AlgoXRelationShipWritePosTransformer getTransformer() {
        return transformer;
    }
}
