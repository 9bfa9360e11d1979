/*
 * Turns a cached report calculation result into one page of Qing rows. The constructor requires a
 * cacheId in the result map and builds a column-key-to-position index from the QingMeta.
 * getQingData loads the cached data set, filters it by the index's variables when there are any,
 * slices the requested page and returns the rows with that index. If the cached data set cannot be
 * read, its cache entry is cleared and a retry message is thrown.
 */
package kd.macc.faf.fas.qing;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.func.algo.FAFResultFilterFunction;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFVariable;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

public class FAFQingData {

    private final static Log logger = LogFactory.getLog(FAFQingData.class);

    private final int startRow;
    private final int length;

    private final Map<String, Integer> dataindex;
    private final Map<String, Object> result;

    public FAFQingData(Map<String, Object> result, QingMeta qingMeta, int startRow, int length) {
        if (result == null || result.get("cacheId") == null) {
            throw new KDBizException(ResManager.loadKDString("数据集加载错误", "FAFQingData_0",
                    "macc-faf-formplugin", new Object[0]));
        }
        this.result = result;
        this.startRow = startRow;
        this.length = length;
        // Keys are lowercased, and a repeated key is skipped without using up a position, e.g.
        // keys "a", "A", "b" give a=0, b=1.
        this.dataindex = new LinkedHashMap<>(qingMeta.getColumns().size());
        int columnSeqNo = 0;
        for (Field field : qingMeta.getColumns()) {
            if (!dataindex.containsKey(field.getKey().toLowerCase())) {
                dataindex.put(field.getKey().toLowerCase(), columnSeqNo++);
            }
        }
    }

    private List<Object[]> buildRows() {

        try {

            // Any call in here can throw AlgoException when the cached set has expired, handled in
            // the catch below.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet((String) result.get("cacheId"));

            FAFIndex fasindex = (FAFIndex) result.get("fasindex");

            List<FAFVariable> variables = fasindex.getVariableList();

            // Each variable adds a filter on column "_id_" plus its field name against the values
            // of its variable code, applied in turn, so a row must pass every filter.
            if (variables.size() > 0) { //按变量再过滤一下

                logger.info("buildRows : vd1 {}", LocalDateTime.now());
                DataSet dataSet = cacheDataSet.toDataSet(Algo.create("pa_fas_qingdata"), false);

                for (FAFVariable variable : variables) {
                    dataSet = dataSet.filter(new FAFResultFilterFunction("_id_" + variable.getFieldName(), FAFSystemVariableEnum.getValues(variable.getVariableCode())));
                }

                // startRow is 1-based, so startRow 1 with length 50 skips no rows and takes 50.
                dataSet = dataSet.limit(this.startRow - 1, this.length);

                logger.info("buildRows : vd2 {}", LocalDateTime.now());

                List<Object[]> objects = new ArrayList<>();

                for (Row row : dataSet) {
                    // Each row's raw values array is used as is, in the data set's column order.
                    objects.add(((AbstractRow) row).values());
                }

                logger.info("buildRows : vd3 {}", LocalDateTime.now());
                return objects;
            } else {
                logger.info("buildRows : d1 {}", LocalDateTime.now());

                // The same 1-based offset applies here: startRow 11 with length 10 reads rows 10
                // to 19 counted from zero.
                List<Row> list = cacheDataSet.getList(this.startRow - 1, this.length);

                logger.info("buildRows : d2 {}", LocalDateTime.now());

                List<Object[]> objects = new ArrayList<>(list.size());

                for (Row row : list) {
                    objects.add(((AbstractRow) row).values());
                }

                logger.info("buildRows : d3 {}", LocalDateTime.now());
                return objects;
            }
        } catch (AlgoException ex) {
            // The cache entry under cacheKey (or the empty string if it is absent) is cleared
            // before asking the user to retry.
            FAFCalcCacheServiceHelper.clearCache((String) result.getOrDefault("cacheKey", ""));
            throw new KDBizException(ResManager.loadKDString("计算结果集失效,请重试。", "FAFQingData_1",
                    "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * Each call reloads the cached data set and builds the rows again; nothing is kept between
     * calls.
     */
    public QingData getQingData() {
        QingData qingData = new QingData();
        qingData.setRows(buildRows());
        qingData.setDataindex(dataindex);
        return qingData;
    }
}
