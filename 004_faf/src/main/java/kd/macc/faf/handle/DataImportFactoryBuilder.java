/*
 * Routes dimension and measure import calls to the handler for the source service. Each public
 * method picks a factory by the OlapFromServiceEnum value, asks it for its handler and forwards
 * the arguments unchanged. Only EPM and BCM are supported.
 */
package kd.macc.faf.handle;

import java.util.List;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.macc.faf.dto.DimensionDTO;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;

/**
 * @description 数据导入构建工厂
 */
public class DataImportFactoryBuilder {

    /**
     * EPM maps to EpmDataImportFactory and BCM to CmDataImportFactory; any other value, null
     * included, throws KDBizException.
     */
    private static IDataImportFactory<?> createFactory(OlapFromServiceEnum serviceEnum) {
        if (OlapFromServiceEnum.EPM == serviceEnum) {
            return EpmDataImportFactory.getInstance();
        } else if (OlapFromServiceEnum.BCM == serviceEnum) {
            return CmDataImportFactory.getInstance();
        } else {
            throw new KDBizException("no support factory");
        }
    }

    /**
     * The handler is resolved again on every call with no caching here; the factories themselves
     * are singletons.
     */
    private static IDataImport getDataImport(OlapFromServiceEnum serviceEnum) {
        IDataImportFactory<?> dataImportFactory = createFactory(serviceEnum);
        return dataImportFactory.createDataImport();
    }

    public static ResultDTO saveDimension(OlapFromServiceEnum serviceEnum, List<OlapServerDimemsionMetaInfo> resultList, Long analysisSystemId,
                                              Long importSystemId, String importSystemNumber){
        // serviceEnum is used both to pick the handler and as an argument passed on to it.
        return getDataImport(serviceEnum).saveDimension(serviceEnum, resultList, analysisSystemId, importSystemId, importSystemNumber);
    }

    public static ResultDTO saveMeasure(OlapFromServiceEnum serviceEnum, List<DimensionDTO> dimensionList, Long analysisSystemId, Long importSystemId,
                                                  String importSystemNumber){
        return getDataImport(serviceEnum).saveMeasure(serviceEnum,dimensionList,analysisSystemId,importSystemId,importSystemNumber);
    }


    public static void deleteDimensionMapping( OlapFromServiceEnum serviceEnum, Set<Long> idSet){
        getDataImport(serviceEnum).deleteDimensionMapping(idSet);
    }

    public static void deleteMeasureMapping( OlapFromServiceEnum serviceEnum, Set<Long> idSet){
        getDataImport(serviceEnum).deleteMeasureMapping(idSet);
    }
}
