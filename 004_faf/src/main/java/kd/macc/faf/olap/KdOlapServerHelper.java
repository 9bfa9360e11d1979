/*
 * Opens connections to an OLAP cube server and runs dimension queries on them, mostly to find
 * which dimension members the cube actually holds. getOlapConnection builds an unopened connection
 * from credentials that RequestFactoryBuilder resolves for the data source type. The consum
 * wrappers open that connection, pass it to a callback, turn any failure into a KDBizException and
 * close the connection in a finally block. The query helpers run inside those wrappers: they
 * execute a SelectCommandInfo and hand the reader to a consumer. validateDimMemTasks and
 * acquireUsedDimMemTasks submit one member lookup per dimension to IDataWorkTaskManager, then wait
 * on the futures in submission order.
 */
package kd.macc.faf.olap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsTask;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

public class KdOlapServerHelper {
	
    private static final Log logger = LogFactory.getLog(KdOlapServerHelper.class);

    /**
     * Every member is static, so the class is never instantiated.
     */
    private KdOlapServerHelper() {
    }
	
    /**
     * The callback sets the request parameter for the service type. For EPM, cubeCatelog is parsed
     * as a numeric dataset id, so a non-numeric value throws NumberFormatException. For BCM it is
     * passed on as the catalog name. Any other parameter type is returned unchanged. The
     * connection comes back unopened; callers must call Open.
     */
    public static OlapConnection getOlapConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        OlapConnectionInformation connectInfo = RequestFactoryBuilder.getOlapConnectionInformation(dataSourceTypeEnum, (olapRequestParam) -> {
            if (olapRequestParam instanceof EpmOlapRequestParam) {
                ((EpmOlapRequestParam) olapRequestParam).setDatasetId(Long.parseLong(cubeCatelog));
            } else if (olapRequestParam instanceof BcmOlapRequestParam) {
                ((BcmOlapRequestParam) olapRequestParam).setCubeCatelog(cubeCatelog);
            }
            return olapRequestParam;
        });
        OlapConnection conn = new OlapConnection(connectInfo.getConnectSerial());
        conn.setUserName(connectInfo.getUsername());
        conn.setPassword(connectInfo.getPassword());
        return conn;
    }
	
	/**
	 * A null consumer is rejected before any connection is made. A null connection yields null
	 * without calling the consumer. Any exception from Open or from the consumer, including a
	 * KDBizException the consumer throws itself, is wrapped again with cubeCatelog in the message.
	 */
	public static <T> T consumOlapServerConnection(String cubeCatelog,
			Function<OlapConnection, T> olapConnectionConsumer, OlapFromServiceEnum dataSourceTypeEnum) {
		if (olapConnectionConsumer == null) {
			throw new KDBizException("无效的OLAP数据连接处理器");
		}

		OlapConnection olapConnection = null;
		try {
			olapConnection = KdOlapServerHelper.getOlapConnection(cubeCatelog, dataSourceTypeEnum);
			if (olapConnection == null) {
				return null;
			}

			olapConnection.Open();
			return olapConnectionConsumer.apply(olapConnection);
		} catch (Exception ex) {
			throw new KDBizException(ex, new ErrorCode("",
					String.format("使用OLAP数据连接中发生异常：%s, CubeCatelog=%s", ex.getMessage(), cubeCatelog)));
		} finally {
			if (olapConnection != null) {
				try {
					olapConnection.Close();
				} catch (Exception ex) {
					logger.error(String.format("Close OLAP Server[%s] Error: %s", cubeCatelog, ex.getMessage()), ex);
				}

			}

		}
	}
	
	/**
	 * Same open, apply and close flow as consumOlapServerConnection, typed to the statistics
	 * result.
	 */
	public static FAFOlapDataStatisticsInfo consumOlapServerConnectionOlapStatistics(String cubeCatelog,
			Function<OlapConnection, FAFOlapDataStatisticsInfo> olapConnectionConsumer, OlapFromServiceEnum dataSourceTypeEnum) {
		if (olapConnectionConsumer == null) {
			throw new KDBizException("无效的OLAP数据连接处理器");
		}

		OlapConnection olapConnection = null;
		try {
			olapConnection = KdOlapServerHelper.getOlapConnection(cubeCatelog, dataSourceTypeEnum);
			if (olapConnection == null) {
				return null;
			}

			olapConnection.Open();
			return olapConnectionConsumer.apply(olapConnection);
		} catch (Exception ex) {
			throw new KDBizException(ex, new ErrorCode("",
					String.format("使用OLAP数据连接中发生异常：%s, CubeCatelog=%s", ex.getMessage(), cubeCatelog)));
		} finally {
			if (olapConnection != null) {
				try {
					olapConnection.Close();
				} catch (Exception ex) {
					logger.error(String.format("Close OLAP Server[%s] Error: %s", cubeCatelog, ex.getMessage()), ex);
				}

			}

		}
	}
	
	/**
	 * Both the consumer and the builder are checked before connecting. The builder supplies the
	 * cube catalog and the data source type. It then builds the select command inside the open
	 * connection, and the consumer's Long becomes the return value.
	 */
	public static long queryDataToReader(OlapSQLBuilder sqlBuilder, MainEntityType outputDynEntity,
			BiFunction<SelectCommandInfo, OlapDataReader, Long> dataConsumer) {
		if (dataConsumer == null) {
			throw new KDBizException("无效的OLAP数据处理器");
		}

		if (sqlBuilder == null || !sqlBuilder.validate()) {
			throw new KDBizException("无效的OLAP 查询信息：" + (sqlBuilder != null ? sqlBuilder.toString() : null));
		}

		return consumOlapServerConnection(sqlBuilder.getCubeCatalog(), (olapConnection) -> {
			return queryOlapDataToReader(olapConnection, sqlBuilder.buildSelectCommandInfo(), dataConsumer);
		}, sqlBuilder.getDataSourceTypeEnum());
	}
	
	/**
	 * The consumer must finish reading before it returns, because the enclosing wrapper closes the
	 * connection right after. Errors are logged here and wrapped again with the query info, so
	 * callers inside a wrapper get a doubly wrapped exception.
	 */
	public static <T> T queryOlapDataToReader(OlapConnection olapConnection, SelectCommandInfo queryInfo,
			BiFunction<SelectCommandInfo, OlapDataReader, T> dataConsumer) {
		try {
			OlapCommand cmd = new OlapCommand(olapConnection, queryInfo);
			OlapDataReader dataReader = cmd.executeReader(StringMetadataBuilder.INSTANCE);

			return dataConsumer.apply(queryInfo, dataReader);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new KDBizException(ex, new ErrorCode("",
					String.format("OLAP 查询中发生异常：%s, SelectCommandInfo=%s", ex.getMessage(), queryInfo)));
		}
	}
	
	/**
	 * Same execute-and-consume flow as queryOlapDataToReader, fixed to the statistics result type.
	 */
	public static FAFOlapDataStatisticsInfo queryOlapDataToReaderOlapStatistics(OlapConnection olapConnection, SelectCommandInfo queryInfo,
			BiFunction<SelectCommandInfo, OlapDataReader, FAFOlapDataStatisticsInfo> dataConsumer) {
		try {
			OlapCommand cmd = new OlapCommand(olapConnection, queryInfo);
			OlapDataReader dataReader = cmd.executeReader(StringMetadataBuilder.INSTANCE);

			return dataConsumer.apply(queryInfo, dataReader);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			throw new KDBizException(ex, new ErrorCode("",
					String.format("OLAP 查询中发生异常：%s, SelectCommandInfo=%s", ex.getMessage(), queryInfo)));
		}
	}
	
	/**
	 * Success of the query is the test: any exception, including a failed connection, gives false.
	 * A false result therefore does not tell an unknown member apart from an unreachable server.
	 * With no members given, it only checks that the dimension can be queried.
	 */
	public static boolean isDimMemberExisted(String cubeCatelog, String dimNumber, OlapFromServiceEnum dataSourceTypeEnum, String... dimMembers) {
		try {
			DistinctSelectCommandInfo queryInfo = new DistinctSelectCommandInfo();
			queryInfo.addDims(new String[] { dimNumber });
			if (dimMembers != null && dimMembers.length > 0) {
				queryInfo.addFilter(dimNumber, dimMembers);
			}

			// the query fails when a filtered member is unknown to the cube
			KdOlapServerHelper.consumOlapServerConnection(cubeCatelog, (olapConnection) -> {
				return queryOlapDataToReader(olapConnection, queryInfo, (selectCommandInfo, dataReader) -> {
					// Only the first row is touched. An empty result still returns true, because
					// only the absence of an exception counts.
					dataReader.next();
					return 0L;
				});
			}, dataSourceTypeEnum);

			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Queries the FMONEY measure grouped by the main dimension, and also by the split dimension
	 * when that is not null. The dimensions are numbered 1 and 2 in the order they are added to
	 * the query. queryDimFilters is iterated directly, so unlike queryDimMember it must not be
	 * null.
	 */
	public static FAFOlapDataStatisticsInfo queryDimMemComboStatistics(String cubeCatelog, String mainDimNumber,
			String splitDimNumber, Map<String, Set<String>> queryDimFilters, boolean ignoreMeasureNull,OlapFromServiceEnum dataSourceTypeEnum) {
		SelectCommandInfo queryInfo = new SelectCommandInfo();
		queryInfo.addDims(new String[] { mainDimNumber });
		queryInfo.addMeasures(new String[] { "FMONEY" });

		IDataMapEntry<String, Integer> mainDim = new IDataMapEntry<String, Integer>(mainDimNumber, 1);
		FAFOlapDataStatisticsTask statisticsTask;
		if (splitDimNumber != null) {
			queryInfo.addDims(new String[] { splitDimNumber });
			IDataMapEntry<String, Integer> splitDim = new IDataMapEntry<String, Integer>(splitDimNumber, 2);
			statisticsTask = new FAFOlapDataStatisticsTask(ignoreMeasureNull, new IDataMapEntry[] { mainDim, splitDim });
		} else {
			statisticsTask = new FAFOlapDataStatisticsTask(ignoreMeasureNull, new IDataMapEntry[] { mainDim });
		}

		for (Entry<String, Set<String>> filterEntry : queryDimFilters.entrySet()) {
			queryInfo.addFilter(filterEntry.getKey(), (String[]) filterEntry.getValue().toArray(new String[0]));
		}
		return consumOlapServerConnectionOlapStatistics(cubeCatelog, (olapConnection) -> {
			return queryOlapDataToReaderOlapStatistics(olapConnection, queryInfo,
					(selectCommandInfo,dataReader) -> statisticsTask.processOlapQueryReader(selectCommandInfo, dataReader));
		}, dataSourceTypeEnum);
	}
	
	/**
	 * Reads every row of a distinct query over one dimension and adds the first column's text to a
	 * HashSet, so repeated values collapse. An empty result gives an empty set. Filters are
	 * optional here.
	 */
	public static Set<String> queryDimMember(String cubeCatelog, String dimNumber,
			Map<String, Set<String>> queryDimFilters, OlapFromServiceEnum dataSourceTypeEnum) {
		DistinctSelectCommandInfo queryInfo = new DistinctSelectCommandInfo();
		queryInfo.addDims(new String[] { dimNumber });

		if (queryDimFilters != null) {
			for (Entry<String, Set<String>> filterEntry : queryDimFilters.entrySet()) {
				queryInfo.addFilter(filterEntry.getKey(), (String[]) filterEntry.getValue().toArray(new String[0]));
			}
		}

		return (Set<String>) consumOlapServerConnection(cubeCatelog, (olapConnection) -> {
			return (Set<String>) queryOlapDataToReader(olapConnection, queryInfo, (selectCommandInfo, dataReader) -> {
				Set<String> dimMembers = new HashSet<>(50);
				Object[] rowBuffer = new Object[1];
				while (dataReader.next()) {
					dataReader.getValues(rowBuffer);
					dimMembers.add(rowBuffer[0].toString());
				}
				return dimMembers;
			});
		}, dataSourceTypeEnum);
	}
	
	/**
	 * A null buffer returns all members that match the filters. Otherwise the requested members
	 * are kept whole if the cube accepts all of them in one filtered query. If not, they are
	 * intersected with the cube's full member list. The filters are used only in the null branch.
	 * Example: request {A, B, X} against a cube holding A, B and C; the first check fails, the
	 * full list is {A, B, C}, and the result is {A, B}.
	 */
	public static Set<String> getValidDimMemberSet(String cubeCatelog, String dimNumber, String[] memeberValBuf,
			OlapFromServiceEnum dataSourceTypeEnum, Map<String, Set<String>> queryDimFilters) {
		if (memeberValBuf == null) {
			return queryDimMember(cubeCatelog, dimNumber, queryDimFilters, dataSourceTypeEnum);
		}

		Set<String> dimMemberSet = new HashSet<>(Arrays.asList(memeberValBuf));

		if (!isDimMemberExisted(cubeCatelog, dimNumber, dataSourceTypeEnum, memeberValBuf)) {
			// This second query reads the whole dimension without filters. If it also fails, the
			// exception propagates instead of returning false.
			Set<String> olapDimMembers = queryDimMember(cubeCatelog, dimNumber, null, dataSourceTypeEnum);

			dimMemberSet.retainAll(olapDimMembers);
		}

		return dimMemberSet;
	}
	
	/**
	 * Runs one getValidDimMemberSet per filtered dimension concurrently and keeps only dimensions
	 * that still have at least one valid member. If any dimension ends up empty, the final status
	 * is posted first, then one exception names all such dimensions. A failed task aborts the
	 * collection loop with a KDBizException.
	 */
	public static Map<String, Set<String>> validateDimMemTasks(Map<String, Set<String>> dimensionFilters, Long taskId,
			String cubeNumber, OlapFromServiceEnum dataSourceTypeEnum) {
		FAFWorkTaskStatusConsumer statusConsumer = FAFWorkTaskStatusConsumer.getInstance();

		List<Future<Object>> validateDimMemTasks = new LinkedList<>();
		AtomicInteger validateDimMemTaskCnt = new AtomicInteger(0);
		for (Entry<String, Set<String>> dimMemberEntry : dimensionFilters.entrySet()) {
			final String verifyDimNumber = dimMemberEntry.getKey();

			validateDimMemTasks
					.add(IDataWorkTaskManager.getInstance().submit(() -> {
						// The counter rises as each task starts, so the task count shown is the
						// number started so far, not the total submitted.
						int taskCnt = validateDimMemTaskCnt.incrementAndGet();
						statusConsumer.updateCachedWorkTaskStatusEvent(taskId,
								String.format("启动成员的有效性校验中: [验证任务数:%s: 已完成验证数:%s]", taskCnt, 0));

						Set<String> validDimMemberSet = getValidDimMemberSet(cubeNumber, verifyDimNumber,
								dimMemberEntry.getValue().toArray(new String[0]),dataSourceTypeEnum, null);

						Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>(1);
						resultMap.put(verifyDimNumber, validDimMemberSet);

						return resultMap;
					}, true));
		}

		// Counts only dimensions collected with valid members, so empty dimensions do not advance
		// the completed count.
		int i = 0;
		Map<String, Set<String>> qualifyDimFilterMap = new HashMap<>(dimensionFilters.size());

		StringBuilder invalidDimensions = new StringBuilder();
		for (Future<Object> f : validateDimMemTasks) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Set<String>> dimFilters = (Map<String, Set<String>>) f.get();

				// Each task returns a map with exactly one entry, so next() always has an element.
				Entry<String, Set<String>> dimFilterEntry = dimFilters.entrySet().iterator().next();
				if (dimFilterEntry.getValue().isEmpty()) {
					invalidDimensions.append(dimFilterEntry.getKey()).append(", ");
				} else {
					qualifyDimFilterMap.putAll(dimFilters);

					statusConsumer.updateCachedWorkTaskStatusEvent(taskId,
							String.format(
									ResManager.loadKDString("等待成员的有效性校验完成: [验证任务数:%s: 已完成验证数:%s]",
											"FAFOlapDataSyncTaskBuilder_1", "macc-faf-common", new Object[0]),
							 validateDimMemTaskCnt.get(), ++i));
				}
			} catch (Exception e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}

		statusConsumer.updateCachedWorkTaskStatusEvent(taskId,
				ResManager.loadKDString("获取维度成员映射。", "FAFOlapDataSyncTaskBuilder_0", "macc-faf-common", new Object[0]));

		if (!invalidDimensions.toString().isEmpty()) {
			throw new KDBizException(String.format(
					ResManager.loadKDString("%s 维度所选择的成员均无效，请重新选择", "FAFOlapDataSyncTaskBuilder_2",
							"macc-faf-common", new Object[0]),
					invalidDimensions.substring(0, invalidDimensions.length() - 2)));
		}

		return qualifyDimFilterMap;
	}
	
	/**
	 * Fetches, concurrently for each dimension in dimNumbers, every member that matches the shared
	 * dimensionFilters. The tasks only read those filters. Results are merged into a map keyed by
	 * dimension. The first failed future aborts the merge with a KDBizException.
	 */
	public static Map<String, Set<String>> acquireUsedDimMemTasks(Set<String> dimNumbers,
			Map<String, Set<String>> dimensionFilters, String cubeNumber, OlapFromServiceEnum dataSourceTypeEnum) {

		List<Future<Object>> usedDimMemTasks = new LinkedList<>();
		Map<String, Set<String>> usedDimMemberMap = new HashMap<String, Set<String>>(dimNumbers.size());

		for (String dimNumber : dimNumbers) {
			usedDimMemTasks.add(IDataWorkTaskManager.getInstance().submit(() -> {
				Set<String> usedDimMemberSet = getValidDimMemberSet(cubeNumber, dimNumber, null, dataSourceTypeEnum,
						dimensionFilters);

				Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>(1);
				resultMap.put(dimNumber, usedDimMemberSet);

				return resultMap;
			}, true));
		}

		for (Future<Object> f : usedDimMemTasks) {
			try {
				@SuppressWarnings("unchecked")
				Map<String, Set<String>> dimFilters = (Map<String, Set<String>>) f.get();

				usedDimMemberMap.putAll(dimFilters);
			} catch (Exception e) {
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}

		return usedDimMemberMap;
	}

}
