package kd.macc.faf.system;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.bos.standin.schedule.BackgroundThreads;

/** The rows the analysis-model tests share (organizations, periods, accounts, dimensions, measures, models), stored once a JVM. */
public final class ModelRows {

    public static final long SYSTEM = 92009L;
    public static final long ORG_E = 92001L;
    public static final long ORG_S = 92002L;
    public static final long JAN = 92004L;
    public static final long REVENUE = 92007L;
    public static final long IMPORT_MODEL = 92031L;
    public static final long TABLE_MODEL = 92032L;
    public static final long LEGACY_MODEL = 92033L;

    private static boolean loaded;

    private ModelRows() {
    }

    public static synchronized void load() {
        if (loaded) {
            return;
        }
        JSONObject entities;
        try (InputStream in = ModelRows.class.getResourceAsStream("model-rows.json")) {
            entities = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            JSONArray rows = (JSONArray) entity.getValue();
            DynamicObject[] objects = new DynamicObject[rows.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                ConsoleValues.fill(objects[i], rows.getJSONObject(i));
            }
            SaveServiceHelper.save(objects);
        }
        loaded = true;
    }

    /** Opens a form (new data when pk is null) as the platform does, and waits for the work it started in the background. */
    public static HostView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        HostView view = Host.get().open(parameter, null);
        BackgroundThreads.awaitIdle();
        return view;
    }

    /** The form the user works in now. */
    public static HostView current() {
        return Host.get().current();
    }
}
