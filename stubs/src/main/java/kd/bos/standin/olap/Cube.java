// Stand-in for the Kingdee Cosmic platform: the OLAP server's cube, its cells read from the bos_olapcell rows in H2.
package kd.bos.standin.olap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.DistinctSelectCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A cube is the bos_olapcell rows of one name (an EPM or BCM model's number, whose dimensions' members it knows):
 * each cell holds its members (a JSON object, dimension -> member number), a measure and a value. A select returns a
 * row for each data point (a combination of all the cube's members) that passes its filters: the values of its
 * measures, then its members of the selected dimensions; a distinct select returns the combinations of the selected
 * dimensions' members once each.
 */
public final class Cube {

    private static final String PREFIX = "cube=";

    private final String name;
    private final List<Map<String, String>> cellMembers = new ArrayList<>();
    private final List<String> cellMeasures = new ArrayList<>();
    private final List<BigDecimal> cellValues = new ArrayList<>();
    /** Each dimension's members: the model's and those the cells name. */
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    private Cube(String name) {
        this.name = name;
        for (DynamicObject cell : QueryServiceHelper.query("bos_olapcell", "members,measure,value",
                new QFilter[] {new QFilter("cube", "=", name)}, "id")) {
            Map<String, String> keys = new LinkedHashMap<>();
            JSONObject json = JSON.parseObject(cell.getString("members"), Feature.OrderedField);
            for (Map.Entry<String, Object> member : json.entrySet()) {
                keys.put(member.getKey(), String.valueOf(member.getValue()));
                members.computeIfAbsent(member.getKey(), k -> new LinkedHashSet<>()).add(String.valueOf(member.getValue()));
            }
            cellMembers.add(keys);
            cellMeasures.add(cell.getString("measure"));
            cellValues.add(cell.getBigDecimal("value"));
        }
        // the members of the model's dimensions in EPM or BCM, with cells or not
        for (String app : new String[] {"epm", "bcm"}) {
            DynamicObject model = QueryServiceHelper.queryOne(app + "_model", "id", new QFilter[] {new QFilter("number", "=", name)});
            for (DynamicObject dim : model == null ? new DynamicObjectCollection() : QueryServiceHelper.query(app + "_dimension",
                    "id,number,membermodel", new QFilter[] {new QFilter("model", "=", model.getLong("id"))}, "number")) {
                members.computeIfAbsent(dim.getString("number"), k -> new LinkedHashSet<>())
                        .addAll(OlapModels.members(dim.getString("membermodel"), model.getLong("id"), dim.getLong("id")).keySet());
            }
        }
    }

    /** The connection string that names a cube. */
    public static String connectionString(String cubeName) {
        return PREFIX + cubeName;
    }

    /** The cube a connection string names. */
    public static Cube open(String connectionString) {
        if (connectionString == null || !connectionString.startsWith(PREFIX)) {
            throw new KDException("OLAP: not a cube connection string: " + connectionString);
        }
        return new Cube(connectionString.substring(PREFIX.length()));
    }

    /** A command naming a dimension or a filter member that the cube doesn't have fails, as the server refuses it. */
    public List<Object[]> select(SelectCommandInfo command) {
        List<String> dims = command.getDimensions();
        for (String dim : dims) {
            dimension(dim);
        }
        for (DimensionFilterItem filter : command.getFilter()) {
            Set<String> known = dimension(filter.getName());
            for (String member : filter.getValues()) {
                if (!known.contains(member)) {
                    throw new KDException("OLAP: dimension " + filter.getName() + " of cube " + name + " has no member " + member);
                }
            }
        }
        boolean distinct = command instanceof DistinctSelectCommandInfo;
        List<String> measures = distinct ? new ArrayList<>() : command.getMeasures();
        Map<List<String>, Object[]> rows = new LinkedHashMap<>();
        for (int i = 0; i < cellMembers.size(); i++) {
            Map<String, String> cell = cellMembers.get(i);
            int measure = measures.indexOf(cellMeasures.get(i));
            if (!distinct && measure < 0 || !passes(cell, command.getFilter())) {
                continue;
            }
            // a select keeps apart the data points (the members of every dimension), a distinct one the selected members
            List<String> key = new ArrayList<>(distinct ? dims.size() : cell.size());
            for (String dim : distinct ? dims : cell.keySet()) {
                key.add(cell.get(dim));
            }
            Object[] row = rows.computeIfAbsent(key, k -> {
                Object[] values = new Object[measures.size() + dims.size()];
                for (int d = 0; d < dims.size(); d++) {
                    values[measures.size() + d] = cell.get(dims.get(d));
                }
                return values;
            });
            if (!distinct && cellValues.get(i) != null) {
                row[measure] = row[measure] == null ? cellValues.get(i) : ((BigDecimal) row[measure]).add(cellValues.get(i));
            }
        }
        return new ArrayList<>(rows.values());
    }

    private static boolean passes(Map<String, String> cell, List<DimensionFilterItem> filters) {
        for (DimensionFilterItem filter : filters) {
            if (!filter.getValues().contains(cell.get(filter.getName()))) {
                return false;
            }
        }
        return true;
    }

    private Set<String> dimension(String dim) {
        Set<String> known = members.get(dim);
        if (known == null) {
            throw new KDException("OLAP: cube " + name + " has no dimension " + dim);
        }
        return known;
    }
}
