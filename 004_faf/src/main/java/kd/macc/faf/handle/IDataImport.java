/*
 * Contract for the handlers that DataImportFactoryBuilder reaches through the factories. Its save
 * methods store dimension metadata or measures for an analysis system from an import system and
 * return a ResultDTO, and its delete methods remove dimension or measure mappings by id set.
 */
package kd.macc.faf.handle;

import java.util.List;
import java.util.Set;

import kd.macc.faf.dto.DimensionDTO;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;

/**
 * @description 数据导入抽象接口类
 */
public interface IDataImport {
    public ResultDTO saveDimension(OlapFromServiceEnum serviceEnum, List<OlapServerDimemsionMetaInfo> resultList, Long analysisSystemId,
                                   Long importSystemId, String importSystemNumber);
    public ResultDTO saveMeasure(OlapFromServiceEnum serviceEnum, List<DimensionDTO> dimensionList, Long analysisSystemId, Long importSystemId,
                                 String importSystemNumber);
    public void deleteDimensionMapping(Set<Long> idSet);
    public void deleteMeasureMapping(Set<Long> idSet);
}
