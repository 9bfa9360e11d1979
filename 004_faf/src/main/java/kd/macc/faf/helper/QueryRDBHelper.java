/*
 * Wraps relational queries into DataSets and batch-updates a delete mark. queryRDataBaseToDataSet
 * rejects a missing consumer or invalid query info, opens the DataSet, returns 0 for no rows, and
 * otherwise hands the filters and DataSet to the consumer, whose count it returns.
 * batchUpdateDeleteMark loads matching rows in batches of 2000 and writes the token into their del
 * field.
 */
package kd.macc.faf.helper;

import java.util.function.BiFunction;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.rdb.RdbSQLInfo;

/**
 * @Description Queries the data in a relational database and generates a DataSet object for processing
 **/
public class QueryRDBHelper {

    private static final Log logger = LogFactory.getLog(QueryRDBHelper.class);

    /**
     * Creates a new ORM for each call and returns its DataSet open; the caller must close it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
        QFilter[] filters) {
        ORM orm = ORM.create();
        return orm.queryDataSet(algoKey, entityName, selectFields, filters);
    }

    /**
     * 查询关系型数据库，并结果处理
     *
     * @param rdbSQLInfo 关系型数据库信息
     * @param qFilter 代加条件过滤器
     * @param dataConsumer DataSet 结果处理器
     * @return 返还结果
     */
    public static long queryRDataBaseToDataSet(RdbSQLInfo rdbSQLInfo, QFilter[] qFilter,
        BiFunction<QFilter[], DataSet, Long> dataConsumer) {

        if (dataConsumer == null) {
            throw new KDBizException(
                ResManager.loadKDString("无效的DataSet数据处理器", "QueryRDBHelper_0",
                    "macc-faf-common", new Object[0]));
        }

        // A null or invalid query info is rejected before any query runs, so these exceptions are
        // not wrapped below.
        if (rdbSQLInfo == null || !rdbSQLInfo.validate()) {
            throw new KDBizException(String.format(ResManager.loadKDString("无效的DataSet查询信息：%s",
                "QueryRDBHelper_1", "macc-faf-common", new Object[0]),
                rdbSQLInfo != null ? rdbSQLInfo.toString() : null));
        }

        try (DataSet dataSet = queryDataSet("kd.fi.pa.helper.QueryRDBHelper",
                rdbSQLInfo.getEntityNumber(), rdbSQLInfo.getSelectFields(), qFilter)) {
            // With no rows, the consumer is never called and 0 is returned.
            if (!dataSet.hasNext()) {
                return 0;
            }
            return dataConsumer.apply(qFilter, dataSet);
        } catch (Exception ex) {
            // The DataSet is already closed here; any failure, including one thrown by the
            // consumer, is logged and rethrown wrapped with the query info.
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex,
                new ErrorCode("",
                    String.format(ResManager.loadKDString("关系型数据库 查询中发生异常：%1$s, rdbSQLInfo=%2$s",
                        "QueryRDBHelper_2", "macc-faf-common", new Object[0]),
                        ex.getMessage(), rdbSQLInfo.toString())),
                new Object[0]);
        }
    }

    public static void batchUpdateDeleteMark(String targetEntityName, QFilter[] qFilters,
        Long token) {
        // 每批加载数量
        int pageSize = 2000;
        DynamicObject[] dynamicObjects;
        // Each pass reloads with the same filters, so the loop ends only when a load returns
        // nothing; rows still matching after being marked are loaded again.
        do {
            dynamicObjects =
                BusinessDataServiceHelper.load(targetEntityName, "del", qFilters, null, pageSize);
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                break;
            }
            for (int i = 0; i < dynamicObjects.length; i++) {
                DynamicObject dynamicObject = dynamicObjects[i];
                dynamicObject.set("del", token);
            }
            SaveServiceHelper.update(dynamicObjects);
        } while (dynamicObjects.length > 0);
    }
}
