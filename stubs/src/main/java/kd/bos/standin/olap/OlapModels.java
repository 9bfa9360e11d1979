// Stand-in for the Kingdee Cosmic platform: the dimensions and members of an EPM or BCM model, read from their rows in H2.
package kd.bos.standin.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What EPM's and BCM's services answer, in the form FAF reads back: a dimension or a member as the JSON
 * {"v": [values in order]}. A model's dimensions are rows of its dimension entity (number, name, model, the member
 * entity, the mapped field); the members of a dimension are rows of that member entity (number, name, model,
 * dimension, parent), the dimension's root member bearing the dimension's number.
 */
public final class OlapModels {

    private OlapModels() {
    }

    /** The dimensions of a model by number. */
    public static Map<String, String> dimensions(String dimensionEntity, Long modelId) {
        Map<String, String> dimensions = new LinkedHashMap<>();
        for (DynamicObject row : queryDimensions(dimensionEntity, new QFilter("model", "=", modelId))) {
            dimensions.put(row.getString("number"), dimensionJson(row));
        }
        return dimensions;
    }

    public static String dimension(String dimensionEntity, Long modelId, String dimNumber) {
        DynamicObjectCollection rows = queryDimensions(dimensionEntity,
                new QFilter("model", "=", modelId).and(new QFilter("number", "=", dimNumber)));
        if (rows.isEmpty()) {
            throw new KDBizException(String.format("model %s has no dimension %s", modelId, dimNumber));
        }
        return dimensionJson(rows.get(0));
    }

    private static DynamicObjectCollection queryDimensions(String dimensionEntity, QFilter filter) {
        return QueryServiceHelper.query(dimensionEntity, "id,number,name,membermodel,fieldmapped", new QFilter[] {filter}, "number");
    }

    private static String dimensionJson(DynamicObject row) {
        return v(row.getLong("id"), row.getString("number"), row.getString("name"), row.getString("membermodel"),
                row.getString("fieldmapped"), new JSONObject(), new JSONArray());
    }

    /** The members of a dimension by number, parents before their children: long number (numbers from the root, "!" between), level (the root 1), leaf or not. */
    public static Map<String, String> members(String memberEntity, Long modelId, Long dimId) {
        List<DynamicObject> rows = new ArrayList<>(queryMembers(memberEntity, modelId, dimId, null));
        Map<Long, DynamicObject> byId = new HashMap<>();
        Map<Long, Integer> children = new HashMap<>();
        for (DynamicObject row : rows) {
            byId.put(row.getLong("id"), row);
            children.merge(row.getLong("parent"), 1, Integer::sum);
        }
        List<Object[]> ordered = new ArrayList<>();
        Map<Long, Object[]> placed = new HashMap<>();
        while (ordered.size() < rows.size()) {
            int before = ordered.size();
            for (DynamicObject row : rows) {
                long id = row.getLong("id");
                long parent = row.getLong("parent");
                Object[] parentPlace = placed.get(parent);
                if (placed.containsKey(id) || parent != 0 && parentPlace == null && byId.containsKey(parent)) {
                    continue;
                }
                String longNumber = parentPlace == null ? row.getString("number") : parentPlace[0] + "!" + row.getString("number");
                Object[] place = {longNumber, parentPlace == null ? 1 : (Integer) parentPlace[1] + 1, row};
                placed.put(id, place);
                ordered.add(place);
            }
            if (ordered.size() == before) {
                throw new KDBizException("the members of dimension " + dimId + " form a cycle");
            }
        }
        Map<String, String> members = new LinkedHashMap<>();
        int seq = 0;
        for (Object[] place : ordered) {
            DynamicObject row = (DynamicObject) place[2];
            long parent = row.getLong("parent");
            members.put(row.getString("number"), v(row.getLong("id"), row.getString("number"), row.getString("name"),
                    parent == 0 ? null : parent, place[0], seq++, place[1], !children.containsKey(row.getLong("id")),
                    row.getString("storagetype"), row.getString("aggoprt")));
        }
        return members;
    }

    /** The numbers of the given members of a dimension, with their ids. */
    public static Map<String, Long> memberNumbers(String memberEntity, Long dimId, Set<Long> ids) {
        Map<String, Long> numbers = new LinkedHashMap<>();
        for (DynamicObject row : queryMembers(memberEntity, null, dimId, ids)) {
            numbers.put(row.getString("number"), row.getLong("id"));
        }
        return numbers;
    }

    private static DynamicObjectCollection queryMembers(String memberEntity, Long modelId, Long dimId, Set<Long> ids) {
        QFilter filter = new QFilter("dimension", "=", dimId);
        if (modelId != null) {
            filter.and(new QFilter("model", "=", modelId));
        }
        if (ids != null) {
            filter.and(new QFilter("id", "in", ids));
        }
        return QueryServiceHelper.query(memberEntity, "id,number,name,parent,storagetype,aggoprt", new QFilter[] {filter}, "id");
    }

    private static String v(Object... values) {
        JSONObject json = new JSONObject();
        json.put("v", values);
        return json.toJSONString();
    }
}
