/*
 * Static entry points that run one OlapRequest operation against a chosen OLAP source. Each call
 * picks the EPM or BCM factory and creates a fresh request and an empty parameter object of that
 * source's subclass. The caller's function then fills or replaces the parameter, and the matching
 * request method is called with it. No state is kept between calls, and unsupported source types
 * fail in createFactory with KDBizException.
 */
package kd.macc.faf.olap.driver;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.util.Tuple2;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.bcm.BcmRequestFactory;
import kd.macc.faf.olap.driver.epm.EpmRequestFactory;

public class RequestFactoryBuilder {
	
	private static  RequestAbstractFactory<?> createFactory(OlapFromServiceEnum olapFromServiceEnum){
		if(OlapFromServiceEnum.EPM==olapFromServiceEnum) {
			 return new EpmRequestFactory();
		}else if(OlapFromServiceEnum.BCM==olapFromServiceEnum) {
			 return new BcmRequestFactory();
	    }else {
			throw new  KDBizException("暂不支持该类型接口请求");
		}
	};
	
	
	/**
	 * Raw types skip the generic check here: the function sees the subclass instance only as
	 * OlapRequestParam and must cast it to set source fields such as orgViewId. If it returns a
	 * parameter of another source's subclass, the request's bridge method throws
	 * ClassCastException.
	 */
	private static  Tuple2<OlapRequest,OlapRequestParam> getTuple2(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam>  function) {
		RequestAbstractFactory<?> factory=createFactory(olapFromServiceEnum);
		OlapRequest request=factory.createRequest();
		 OlapRequestParam olapRequestParam=factory.createOlapRequestParam();
		 // The function's result replaces the created object, so whatever it returns is what the
		 // request receives.
		 olapRequestParam=function.apply(olapRequestParam);
		 Tuple2<OlapRequest, OlapRequestParam> tuple2 =new 	Tuple2<>(request,olapRequestParam);
		 return tuple2;
	}
	
	
	public static  Map<String, OlapServerDimemsionMetaInfo>  getAllDim(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam>  function) {
		    Tuple2<OlapRequest, OlapRequestParam> tuple2=getTuple2(olapFromServiceEnum, function);
			 return tuple2.t1.loadModuleAllDimensionMetas(tuple2.t2);
	};
	
	public static OlapServerDimemsionMetaInfo getDimensioin(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam> function) {
		   Tuple2<OlapRequest, OlapRequestParam> tuple2=getTuple2(olapFromServiceEnum, function);
		   return tuple2.t1.loadDimension(tuple2.t2);
	};
	
	
	public static  Map<String, OlapServerDimMemberMetaInfo> getAllMemberOfDim(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam> function) {
		    Tuple2<OlapRequest, OlapRequestParam> tuple2=getTuple2(olapFromServiceEnum, function);
		    return  tuple2.t1.loadDimensionMembers(tuple2.t2);
	}
	
	/**
	 * The ids are handed to the request unchanged; the source type decides how they are mapped.
	 */
	public static  Set<String> changeIdToNumber(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam> function,Set<Long> ids ) {
		    Tuple2<OlapRequest, OlapRequestParam> tuple2=getTuple2(olapFromServiceEnum, function);
		    return  tuple2.t1.changeIdToNumber(tuple2.t2,ids);
	}
	
	
	public static  OlapConnectionInformation getOlapConnectionInformation(OlapFromServiceEnum olapFromServiceEnum,Function<OlapRequestParam,OlapRequestParam> function) {
		  Tuple2<OlapRequest, OlapRequestParam> tuple2=getTuple2(olapFromServiceEnum, function);
		  return   tuple2.t1.getOlapConnectionInformation(tuple2.t2);
	}
	
	
}
