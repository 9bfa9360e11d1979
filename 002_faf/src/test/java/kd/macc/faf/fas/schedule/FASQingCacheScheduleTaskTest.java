/*
 * Stores two saved analysis bills in t_qing_bill, one under AppId faf and one under gl, each
 * carrying a serialized indicator query. It then runs the schedule task once. The faf indicator's
 * cache must hold one row per organisation with its value. The gl bill's indicator must have no
 * cache at all. The helpers build the query a bill stores, and the same query with requestSource
 * set to qing, which is what the cache is looked up by.
 */
package kd.macc.faf.fas.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.IndexRows;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

/** The task computes the indicators of the saved Qing analyses of FAF into the cache that the Qing page reads. */
class FASQingCacheScheduleTaskTest {

    @Test
    void cachesTheIndicatorsOfSavedQingAnalyses() {
        // The bill below names the MARGIN indicator, so the shared model table and indicator rows
        // must exist first.
        IndexRows.load();
        saveQingBill(98291L, "faf", queryParam(IndexRows.MARGIN));
        saveQingBill(98292L, "gl", queryParam(98272L));

        new FASQingCacheScheduleTask().execute(RequestContext.get(), new HashMap<>());

        Map<String, Object> cached = FAFCalcCacheServiceHelper.loadCache(qingIndex(IndexRows.MARGIN));
        List<String> rows = new ArrayList<>();
        // The cache entry only carries the id of a cached data set. Reading up to ten rows covers
        // the two organisations expected.
        for (Row row : Algo.getCacheDataSet((String) cached.get("cacheId")).getList(0, 10)) {
            rows.add(Arrays.toString(((AbstractRow) row).values()));
        }
        // The cache's row order isn't relied on, so the printed rows are sorted as strings before
        // comparing.
        rows.sort(null);
        assertEquals(List.of("[98201, 华东, 0.3804]", "[98202, 华南, 0.2857]"), rows);
        assertNull(FAFCalcCacheServiceHelper.loadCache(qingIndex(98272L)));
    }

    /** The query of the indicator's trial calculation by org, as its Qing page keeps it. */
    private static ReportQueryParam queryParam(long index) {
        Map<Long, Object[]> params = new LinkedHashMap<>();
        // The organisation dimension is the only grouping dimension, given an empty array of
        // members.
        params.put(IndexRows.DIM_ORG, new String[0]);
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.getCustomParam().put("pkValue", index);
        queryParam.getCustomParam().put("comparisontype", "00");
        queryParam.getCustomParam().put("includeProcess", "true");
        queryParam.getCustomParam().put("params", params);
        queryParam.getCustomParam().put("matchs", new ArrayList<>());
        return queryParam;
    }

    private static FAFIndex qingIndex(long index) {
        ReportQueryParam queryParam = queryParam(index);
        // Cache lookups use an index built from this variant of the query, not the one stored in
        // the bill.
        queryParam.getCustomParam().put("requestSource", "qing");
        return FAFIndexBusinessHelper.buildFasIndex(queryParam);
    }

    private static void saveQingBill(long id, String appId, ReportQueryParam queryParam) {
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("AppId", appId);
        // The query is Base64-serialized under CustomParams.queryParam inside a JSON filter. The
        // filter is then written to ffilter as UTF-8 bytes.
        filter.put("CustomParams", Map.of("queryParam", SerializationUtils.serializeToBase64(queryParam)));
        DB.execute(DBRoute.of("sys"), "insert into t_qing_bill (fid, ffilter) values (?, ?)",
                new Object[] {id, JSON.toJSONString(filter).getBytes(StandardCharsets.UTF_8)});
    }
}
