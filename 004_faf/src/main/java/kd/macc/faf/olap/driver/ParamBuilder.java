/*
 * Creates the OlapRequestParam subclass that matches an OLAP source type. The parsing overload
 * reads a JSON string and copies its fields into the new object: system, model and dataset for
 * EPM, or system, orgview and cube for BCM. The other overload returns an empty instance. Any
 * other source type raises KDBizException.
 */
package kd.macc.faf.olap.driver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

public class ParamBuilder {
	public static OlapRequestParam  getParam(OlapFromServiceEnum olapFromServiceEnum,String paramsrc ) {
			// The string is parsed before the type is checked. For example,
			// {"system":1,"orgview":2,"cube":"C"} with BCM gives moduleId 1, orgViewId 2 and
			// cubeCatelog C; a missing key leaves that field null.
			JSONObject paramObj= JSON.parseObject(paramsrc);
			if( olapFromServiceEnum==OlapFromServiceEnum.EPM) {
				EpmOlapRequestParam olapRequestParam=	new EpmOlapRequestParam();
				olapRequestParam.setModuleId(paramObj.getLong("system"));
				olapRequestParam.setModelId(paramObj.getLong("model"));
				olapRequestParam.setDatasetId(paramObj.getLong("dataset"));
				return olapRequestParam;
			}
		   if(olapFromServiceEnum==OlapFromServiceEnum.BCM) {
			   	BcmOlapRequestParam olapRequestParam=new BcmOlapRequestParam();
			   	olapRequestParam.setModuleId(paramObj.getLong("system"));
			   	olapRequestParam.setOrgViewId(paramObj.getLong("orgview"));
			   	olapRequestParam.setCubeCatelog(paramObj.getString("cube"));
				return olapRequestParam;
			}
		     throw new KDBizException("获取参数失败");
	}
	
	public static OlapRequestParam  getParam(OlapFromServiceEnum olapFromServiceEnum) {
		if( olapFromServiceEnum==OlapFromServiceEnum.EPM) {
			return  new EpmOlapRequestParam();
		}
	   if(olapFromServiceEnum==OlapFromServiceEnum.BCM) {
			return new BcmOlapRequestParam();
		}
	     throw new KDBizException("获取参数失败");
}
}
