/*
 * Base class for index calculations on the single-node DataSet engine. A subclass supplies
 * calculate, and execute runs it and strips any "_link" helper column. For "qing" requests it also
 * maps id columns to names. It then caches the dataset and returns buildResult built from the
 * cache's row meta and id. addLinkRow lets a subclass prepend the "_link" column to a
 * single-column result.
 */
package kd.macc.faf.fas.service;

import java.util.Map;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.faf.fas.index.model.FAFIndex;

@SuppressWarnings("deprecation")
public abstract class FAFAlgoBaseService extends FAFCalcBaseService {
	public abstract DataSet calculate(IComparison comparison);

	@Override
	protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
		DataSet dataSet;
		try {
			// The FAFIndex itself is passed as the IComparison argument.
			DataSet result = calculate(fasIndex);
			result = removeLinkRow(result);
			// A null calculation result returns null without caching anything.
			if (result == null) {
				return null;
			}
			// 请求来源为轻分析，数据集需要将id转换为name
			if ("qing".equals(fasIndex.getRequestSource())) {
				// Names are loaded from the result dataset itself before the id-to-name mapping is
				// applied.
				Map<String, Map<Object, String>> namesMap = loadDimensionNames(result, fasIndex);
				dataSet = result.map(new FAFAdapterAlgoMapFunction(
						new FAFIdToNameMapFunction(result.getRowMeta(), fasIndex.getOrgNumber(), namesMap)));

			} else {
				dataSet = result;
			}
			CachedDataSet cache = dataSet.cache(getCacheHint(fasIndex));
			return buildResult(fasIndex, cache.getRowMeta(), cache.getCacheId());
		} catch (Exception ex) {
			logger.info("calculate index erro", ex);
			// Every failure is rethrown as a KDBizException with code pa.fas.algo.cal.algo and the
			// original message.
			throw new KDBizException(new ErrorCode("pa.fas.algo.cal.algo", ex.getMessage()));
		}
	}

	protected DataSet removeLinkRow(DataSet result) {
		if (result == null) {
			return null;
		}
		// A dataset without "_link" passes through unchanged.
		if (result.getRowMeta().getField("_link", false) != null) {
			result = result.removeFields(new String[] { "_link" });
		}
		return result;
	}

	protected DataSet addLinkRow(DataSet result) {
		String[] fieldNames = result.getRowMeta().getFieldNames();
		// Only single-column results change, e.g. ["amount"] becomes ["_link","amount"] with _link
		// computed from the expression "1"; wider results are returned as is.
		if (fieldNames.length == 1) {
			return result.addFields(new String[] { "1" }, new String[] { "_link" })
					.select(new String[] { "_link", fieldNames[0] });
		}
		return result;
	}
}
