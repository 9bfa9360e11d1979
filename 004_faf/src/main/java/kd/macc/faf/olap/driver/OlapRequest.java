package kd.macc.faf.olap.driver;

import java.util.Map;
import java.util.Set;

import kd.macc.faf.olap.OlapConnectionInformation;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;

/**
 * One implementation per OLAP source. T is that source's parameter subclass, and each
 * implementation decides which of its fields must be set.
 */
public interface OlapRequest<T extends OlapRequestParam> {
	/**
	 * 查询模型下全部维度信息
	 *
	 * @param t
	 * @return
	 */
	Map<String, OlapServerDimemsionMetaInfo> loadModuleAllDimensionMetas(T t);

	/**
	 * 查询维度信息
	 *
	 * @param t
	 * @return
	 */
	OlapServerDimemsionMetaInfo loadDimension(T t);

	/**
	 * 查询维度响应成员
	 * @param t
	 * @return
	 */
	Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(T t);

	/**
	 * 成员id转number
	 * @param t
	 * @param ids
	 * @return
	 */
	Set<String> changeIdToNumber(T t, Set<Long> ids);
	/**
	 * 获取联接信息
	 *
	 * @param t
	 * @return
	 */
	OlapConnectionInformation getOlapConnectionInformation(T t);
}
