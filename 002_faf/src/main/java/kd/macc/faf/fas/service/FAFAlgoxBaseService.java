/*
 * Base class for index calculations on the distributed AlgoX engine. calculate returns a lazily
 * defined DataSetX. execute strips "_link", maps ids to names for "qing" requests and attaches a
 * cache output. Committing the session then runs the job within the timeout. A timeout becomes a
 * dedicated error code; any other failure is rethrown with its cause's message.
 */
package kd.macc.faf.fas.service;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.func.FAFIdToNameMapFunction;
import kd.macc.faf.fas.index.model.FAFIndex;

/**
 * 基于algox模型计算基类
 *
 */
public abstract class FAFAlgoxBaseService extends FAFCalcBaseService {
	public abstract DataSetX calculate(IComparison comparison);

	/**
	 * Created once per service instance, so every execute on the same instance commits through
	 * this one session.
	 */
	protected final JobSession session = AlgoX.createSession("pa.fas.calculate.index",
			ResManager.loadKDString("指标管理.计算任务", "FAFAlgoxBaseService_0", "macc-faf-business", new Object[0]));

	@Override
	protected Map<String, Object> execute(FAFIndex fasIndex, int timeout) {
		DataSetX dataSetX;
		try {
			DataSetX result = calculate(fasIndex);
			result = removeLinkRow(result);
			if (result == null) {
				return null;
			}
			// 请求来源为轻分析，数据集需要将id转换为name
			if ("qing".equals(fasIndex.getRequestSource())) {
				// Unlike the DataSet version, names are loaded from the FAFIndex alone, without
				// reading the result.
				Map<String, Map<Object, String>> namesMap = loadDimensionNames(fasIndex);
				dataSetX = result.map(
						new FAFIdToNameMapFunction(result.getRowMeta(), fasIndex.getOrgNumber(), namesMap));
			} else {
				dataSetX = result;
			}

			// The output is only registered here; its cache id is valid after the session commit
			// below has run the job.
			DataSetCacheOutput dataSetCacheOutput = new DataSetCacheOutput(dataSetX.getRowMeta(),
					getCacheHint(fasIndex));
			dataSetX.output(dataSetCacheOutput);
			// Blocks for up to timeout seconds; exceeding it surfaces as RunningTimeoutException,
			// caught below.
			session.commit(timeout, TimeUnit.SECONDS);
			return buildResult(fasIndex, dataSetX.getRowMeta(), dataSetCacheOutput.getId());
		} catch (RunningTimeoutException rex) {
			// The message carries the limit, e.g. timeout 20 gives "执行本次计算任务超时,限时( 20 s)".
			throw new KDBizException(new ErrorCode("pa.fas.algox.cal.timeout",
					String.format(ResManager.loadKDString("执行本次计算任务超时,限时( %s s)", "FAFAlgoxBaseService_1",
							"macc-faf-business", new Object[0]), timeout)));
		} catch (Exception ex) {
			logger.info("calculate index erro", ex);
			// 把algox调用时的异常暴露出来
			throw new KDBizException(new ErrorCode("pa.fas.algox.cal.algo",
					ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()));
		}
	}

	protected DataSetX removeLinkRow(DataSetX result) {
		if (result == null) {
			return null;
		}
		// Same rule as the DataSet version: only removed when present.
		if (result.getRowMeta().getField("_link", false) != null) {
			result = result.removeFields(new String[] { "_link" });
		}
		return result;
	}

	protected DataSetX addLinkRow(DataSetX result) {
		String[] fieldNames = result.getRowMeta().getFieldNames();
		// Here _link is a typed IntegerType field with the constant 1 rather than the string
		// expression "1"; e.g. ["qty"] becomes ["_link","qty"].
		if (fieldNames.length == 1) {
			return result.addFields(new Field[] { new Field("_link", DataType.IntegerType) },
					new Object[] { 1 }).select(new String[] { "_link", fieldNames[0] });
		}
		return result;
	}

}
