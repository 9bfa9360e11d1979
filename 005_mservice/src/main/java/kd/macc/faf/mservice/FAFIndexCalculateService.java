/*
 * Declares a service contract for index calculation: listing selectable group dimensions,
 * committing comparison or mix calculations, and reading results back. Inputs and outputs pass as
 * loosely typed maps, and overloads leave out the model id.
 */
package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;

public interface FAFIndexCalculateService {
    public Map<String, Object> querySelectableGroupDimensions(Long modelId, Long schemeId);
    
    public Map<String, Object> querySelectableGroupDimensions(Long schemeId);
    
    public Map<String, Object> commitComparisonCalculate(Long schemeId, Long modelId,
            Map<Long, Object[]> indexData, Map<String, Object> indexCalc);
    
    public Map<String, Object> commitComparisonCalculate(Long schemeId, Map<Long, Object[]> filterDatas,
            Map<String, Object> indexCalc);
    
    public Map<String, Object> commitMix(Long schemeId, Map<String, Object> indexCalculate);
    
    /**
     * Reads result rows for the given key one page at a time, with startIndex and readCount
     * setting the page.
     */
    @Deprecated
    public List<Row> getCalculateResult(String mapAlgoKey, int startIndex, int readCount);
}
