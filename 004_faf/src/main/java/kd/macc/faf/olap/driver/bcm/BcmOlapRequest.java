/*
 * Implements the OLAP request operations for BCM by calling BCMToFSAMsService of fi/bcm through
 * IDataMServiceUtil.invokeBizService. Each method first passes a missing-field condition to
 * IDataMServiceUtil.throwException, then invokes a named remote method with positional arguments.
 * Map results arrive as JSON strings per key and are decoded through OlapDeserialize. Failures in
 * most calls are logged with their inputs and rethrown as KDBizException. Apart from a static
 * logger, the class holds no state.
 */
package kd.macc.faf.olap.driver.bcm;

import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapDeserialize;
import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.util.IDataMServiceUtil;

import org.jetbrains.annotations.NotNull;

public class BcmOlapRequest implements OlapRequest<BcmOlapRequestParam> {

	private final static Log logger = LogFactory.getLog(BcmOlapRequest.class);

	/**
	 * With a null class argument, invokeBCMBizServiceEx infers its result type from the target, so
	 * the remote result is used as Map<String,String> without a check.
	 */
	@Override
	public Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(
			@NotNull BcmOlapRequestParam bcmOlapRequestParam) {
		IDataMServiceUtil.throwException(bcmOlapRequestParam.getModuleId() == null);
		try {
			return OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(
					invokeBCMBizServiceEx(null, "loadModuleAllDimensionMetas", bcmOlapRequestParam.getModuleId()),
					OlapServerDimemsionMetaInfo.class);
		} catch (Exception e) {
			logger.error(String.format("[bcm] Call loadModuleAllDimensionMetas error,param: moduleId=%s",bcmOlapRequestParam.getModuleId()));
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	@Override
	public OlapServerDimemsionMetaInfo loadDimension(@NotNull BcmOlapRequestParam bcmOlapRequestParam) {
		// The class argument asks the service call to convert the result into
		// OlapServerDimemsionMetaInfo; this method does not catch or log errors.
		IDataMServiceUtil.throwException((bcmOlapRequestParam.getModuleId() == null || bcmOlapRequestParam.getDimNumber() == null));
		return invokeBCMBizServiceEx(OlapServerDimemsionMetaInfo.class, "loadModuleDimensionMeta",
				bcmOlapRequestParam.getModuleId(), bcmOlapRequestParam.getDimNumber());
	}

	@Override
	public Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(
			@NotNull BcmOlapRequestParam bcmOlapRequestParam) {
		IDataMServiceUtil.throwException(bcmOlapRequestParam.getModuleId() == null || bcmOlapRequestParam.getDimNumber() == null
				|| bcmOlapRequestParam.getDimId() == null);
		try {

			// Arguments are positional: moduleId, orgViewId, dimensionEntityName and dimId, then
			// null, null, false, null for the remaining remote parameters. Their order must match
			// the remote method's parameter list.
			return OlapDeserialize.deserializeOlapServerDimemsionMetaInfoMap(
					invokeBCMBizServiceEx(null, "loadDimensionMembers", bcmOlapRequestParam.getModuleId(),
							bcmOlapRequestParam.getOrgViewId(), bcmOlapRequestParam.getDimensionEntityName(),
							bcmOlapRequestParam.getDimId(), null, null, false, null),
					OlapServerDimMemberMetaInfo.class);
		} catch (Exception e) {
			logger.error(String.format("[FAF] call loadDimensionMembers error, params: moduleId=%s,viewId=%s,entity=%s,dimId=%s", bcmOlapRequestParam.getModuleId(),bcmOlapRequestParam.getOrgViewId(),bcmOlapRequestParam.getDimensionEntityName(),bcmOlapRequestParam.getDimId()));
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	@Override
	public Set<String> changeIdToNumber(@NotNull BcmOlapRequestParam bcmOlapRequestParam, Set<Long> ids) {
		IDataMServiceUtil.throwException(bcmOlapRequestParam.getDimensionEntityName() == null || bcmOlapRequestParam.getDimId() == null
				|| ids == null);
		try {
			// Only the map's keys, the member numbers, are returned; keySet is a view backed by
			// this map.
			Map<String, Long> map = invokeBCMBizServiceEx(null, "loadDimensionMemberNumberId",
					bcmOlapRequestParam.getDimensionEntityName(), bcmOlapRequestParam.getDimId(), ids, false);
			return map.keySet();
		} catch (Exception e) {
			logger.error(String.format("[FAF] call loadDimensionMembers error, params: moduleId=%s,viewId=%s,entity=%s,dimId=%s", bcmOlapRequestParam.getModuleId(),bcmOlapRequestParam.getOrgViewId(),bcmOlapRequestParam.getDimensionEntityName(),bcmOlapRequestParam.getDimId()));
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}

	@Override
	public OlapConnectionInformation getOlapConnectionInformation(@NotNull BcmOlapRequestParam bcmOlapRequestParam) {
		// The second argument fills the remote method's second parameter with null, and the result
		// is tagged with OlapFromServiceEnum.BCM.
		IDataMServiceUtil.throwException(bcmOlapRequestParam.getCubeCatelog() == null);
		return new OlapConnectionInformation(invokeBCMBizServiceEx(null, "getOlapConnectionInformation",
				bcmOlapRequestParam.getCubeCatelog(), null), OlapFromServiceEnum.BCM);
	}
	
	
	
	
	
	public String getModelNumber(Long moduleId) {
		try {
			return  invokeBCMBizServiceEx(null,"getModelNumber",moduleId);
		} catch (Exception e) {
			logger.error(String.format("[FAF] call getModelNumber error, params: moduleId=%s", moduleId));
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
	}
	
	/**
	 * Every BCM call in this class goes through here, fixed to the same app, service and service
	 * class; only the method name and arguments vary.
	 */
	public static <T> T invokeBCMBizServiceEx(Class<T> jsonObjectClassType, String methodName, Object... params) {
		return IDataMServiceUtil.invokeBizService(jsonObjectClassType, "fi", "bcm", "BCMToFSAMsService", methodName, params);
	}
}
