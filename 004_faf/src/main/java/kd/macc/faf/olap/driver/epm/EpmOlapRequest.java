/*
 * Forwards each OLAP request to a remote business service through invokeEpmBizServiceEx. The
 * method name and its positional arguments come from the request parameter object. Each entry
 * point first checks its required fields via IDataMServiceUtil.throwException, and several replace
 * a missing dataset id with 0 by writing it back into the caller's parameter object. Map replies
 * are rebuilt by OlapDeserialize, and remote failures are logged and rethrown as KDBizException
 * wrapping the cause. changeIdToNumber builds on loadDimensionMembers and filters its result
 * locally.
 */
package kd.macc.faf.olap.driver.epm;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerBaseMetaInfo;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapDeserialize;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.util.IDataMServiceUtil;

public class EpmOlapRequest implements OlapRequest<EpmOlapRequestParam> {

    private static final Log logger = LogFactory.getLog(EpmOlapRequest.class);

    @Override
    public Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(EpmOlapRequestParam epmOlapRequestParam) {
        // The module id is required, and this check runs before the parameter object is changed.
        IDataMServiceUtil.throwException(epmOlapRequestParam.getModuleId() == null);
        // A null dataset id is replaced with 0 in the caller's own parameter object, so the remote
        // call always gets a concrete Long as its second argument.
        if (epmOlapRequestParam.getDatasetId() == null) {
            epmOlapRequestParam.setDatasetId(0L);
        }
        try {
            // The untyped reply is turned by OlapDeserialize into a map keyed by string with
            // OlapServerDimemsionMetaInfo values.
            return OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(
                    invokeEpmBizServiceEx(null, "loadModuleAllDimensionMetas", epmOlapRequestParam.getModuleId(),
                            epmOlapRequestParam.getDatasetId()), OlapServerDimemsionMetaInfo.class);

        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s", epmOlapRequestParam.getModuleId()));
            // Any failure, including one during deserialization, surfaces as KDBizException
            // carrying the original exception and its message under an empty error code.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public OlapServerDimemsionMetaInfo loadDimension(EpmOlapRequestParam epmOlapRequestParam) {
        // Both the module id and the dimension number must be set; no dataset id is sent on this
        // path.
        IDataMServiceUtil.throwException(epmOlapRequestParam.getModuleId() == null || epmOlapRequestParam.getDimNumber() == null);
        try {
            // Here the target class is passed, so the reply comes back as a single typed meta
            // object rather than a map.
            return invokeEpmBizServiceEx(OlapServerDimemsionMetaInfo.class, "loadModuleDimensionMeta", epmOlapRequestParam.getModuleId(),
                    epmOlapRequestParam.getDimNumber());
        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s,dimNumber=%s",
                    epmOlapRequestParam.getModuleId(), epmOlapRequestParam.getDimNumber()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(EpmOlapRequestParam epmOlapRequestParam) {
        // The module id, dimension entity name and dim id are all required; only the dataset id is
        // defaulted below.
        IDataMServiceUtil.throwException(epmOlapRequestParam.getModuleId() == null || epmOlapRequestParam.getDimensionEntityName() == null
                || epmOlapRequestParam.getDimId() == null);
        if (epmOlapRequestParam.getDatasetId() == null) {
            epmOlapRequestParam.setDatasetId(0L);
        }
        try {
            // Arguments are positional: module id, dimension entity name, dim id, dataset id.
            return OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(
                    invokeEpmBizServiceEx(null, "loadDimensionMembers", epmOlapRequestParam.getModuleId(),
                            epmOlapRequestParam.getDimensionEntityName(),
                            epmOlapRequestParam.getDimId(),
                            epmOlapRequestParam.getDatasetId()), OlapServerDimMemberMetaInfo.class
            );

        } catch (Exception e) {
            logger.error(String.format("[epm] Call loadModuleAllDimensionMetas error,param: moduleId=%s,dimensionEntityName=%s,datasetId=%s",
                    epmOlapRequestParam.getModuleId(), epmOlapRequestParam.getDimensionEntityName(), epmOlapRequestParam.getDatasetId()));
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    @Override
    public  Set<String> changeIdToNumber(EpmOlapRequestParam epmOlapRequestParam, Set<Long> ids){
        // A null ids set is rejected, but an empty one passes and yields an empty result.
        IDataMServiceUtil.throwException(epmOlapRequestParam.getModuleId() == null || epmOlapRequestParam.getDimensionEntityName() == null
                || epmOlapRequestParam.getDimId() == null||ids==null);
        // loadDimensionMembers repeats this defaulting, so either entry point leaves the parameter
        // with a non-null dataset id.
        if (epmOlapRequestParam.getDatasetId() == null) {
            epmOlapRequestParam.setDatasetId(0L);
        }
        // All members of the dimension are loaded and then filtered locally, so the cost follows
        // the dimension size rather than the size of ids.
        Map<String, OlapServerDimMemberMetaInfo> dimMemberMetaInfoMap = loadDimensionMembers(epmOlapRequestParam);
        // Ids with no matching member are dropped silently, and equal numbers collapse in the set;
        // for example, ids {1,2,9} with members 1->"A" and 2->"B" give {"A","B"}.
        return dimMemberMetaInfoMap.values().stream().filter(p->ids.contains(p.getId())).map(OlapServerBaseMetaInfo::getNumber).collect(Collectors.toSet());

    }

    @Override
    public OlapConnectionInformation getOlapConnectionInformation(EpmOlapRequestParam epmOlapRequestParam) {
        // Only the dataset id is required and it is not defaulted; with no try/catch, remote
        // exceptions pass through without the KDBizException wrapping.
        IDataMServiceUtil.throwException(epmOlapRequestParam.getDatasetId() == null);
        // The raw reply is handed to the constructor, tagged with source EPM.
        return new OlapConnectionInformation(
                invokeEpmBizServiceEx(
                        null,
                        "getOlapConnectionInformation",
                        epmOlapRequestParam.getDatasetId()
                ),
                OlapFromServiceEnum.EPM
        );
    }


    /**
     * Shared helper that fixes the service coordinates "epm", "eb", "MPOlapService" and forwards
     * the method name and arguments unchanged.
     */
    public static <T> T invokeEpmBizServiceEx(Class<T> jsonObjectClassType, String methodName, Object ... params){
        return IDataMServiceUtil.invokeBizService(jsonObjectClassType, "epm", "eb", "MPOlapService", methodName, params);
    }

}
