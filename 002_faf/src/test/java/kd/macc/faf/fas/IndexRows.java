package kd.macc.faf.fas;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.macc.faf.helper.FAFTableDataHelper;

/** The rows the indicator tests share (index-rows.json), stored once a JVM: the model's table is made before its rows. */
public final class IndexRows {

    public static final long MODEL = 98260L;
    public static final long DIM_ORG = 98241L;
    public static final long DIM_PERIOD = 98242L;
    public static final long PERIOD_5203 = 98223L;
    public static final long MARGIN = 98273L;

    private static boolean loaded;

    private IndexRows() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        JSONObject entities;
        try (InputStream in = IndexRows.class.getResourceAsStream("index-rows.json")) {
            entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            if ("pa_j8m".equals(entity.getKey())) {
                FAFTableDataHelper.checkAndRebuildEntity(MODEL);
            }
            JSONArray rows = (JSONArray) entity.getValue();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                ConsoleValues.fill(object, rows.getJSONObject(i));
                SaveServiceHelper.save(new DynamicObject[] {object});
            }
        }
        loaded = true;
    }
}
