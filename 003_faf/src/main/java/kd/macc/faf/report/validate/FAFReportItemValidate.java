/*
 * Validates report items before an operation runs and offers a lookup of which other items depend
 * on given item numbers. The registered LoopDependValidator runs in two passes. First it checks
 * each item's number format and, for formula items (comptype "1"), whether the item depends on
 * itself; the remaining formula items are queued. Then it loads the stored dependency graph of the
 * affected groups once and walks it depth-first for each queued item. Items that pass are added to
 * that graph, so later items in the same batch are checked against them.
 */
package kd.macc.faf.report.validate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;

public class FAFReportItemValidate extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new LoopDependValidator());
    }

    /**
     * 查询依赖了指定编码的其他报表项目
     */
    public static Set<String> checkBeDepend(@NotNull Collection<Long> ids, @NotNull Collection<String> numbers) {
        // Matches pa_reportitem rows whose dependency entries reference any of the given numbers
        // and whose id is not among the given ids, so the items passed in are not reported against
        // themselves; each match adds its name, and repeated names collapse in the set.
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("dep.itemnumber", "in", numbers);
        qFilters[1] = new QFilter("id", "not in", ids);

        // 返回公式名称
        Set<String> set = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PAReportItemFormplugin.checkBeDepend",
                "pa_reportitem",
                "name",
                qFilters,
                null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                set.add(next.getString("name"));
            }
        }
        return set;
    }

    /**
     * Single-item form that wraps both arguments in singleton collections.
     */
    public static Set<String> checkBeDepend(@NotNull Long id, @NotNull String number) {
        return checkBeDepend(Collections.singleton(id), Collections.singleton(number));
    }

    static class LoopDependValidator extends AbstractValidator {

        @Override
        public void validate() {
            // 校验基础信息
            List<DataEntityMessage> list = new ArrayList<>(16);
            Set<Long> groupIds = new HashSet<>(16);
            for (int i = 0; i < dataEntities.length; i++) {
                ExtendedDataEntity dataEntity = dataEntities[i];
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String comptype = dynamicObject.getString("comptype");
                String number = dynamicObject.getString("number");
                // A number that fails the pattern gets a message and skips the dependency checks
                // entirely.
                if (!number.matches("[0-9_A-Za-z]+")) {
                    addMessage(dataEntity
                            , String.format(ResManager.loadKDString(
                                    "编码：%s 只支持字母+数字+下划线的组合", "FAFReportItemValidate_0",
                                    "macc-faf-formplugin", new Object[0]), number));
                } else if ("1".equals(comptype)) {
                    // 公式类型 计算逻辑
                    Long group_id = dynamicObject.getLong("group_id");
                    // The collected group ids scope the later single query, so only formulas in
                    // the same groups as the saved items take part in the cycle check.
                    groupIds.add(group_id);
                    DynamicObjectCollection dep = dynamicObject.getDynamicObjectCollection("dep");
                    Set<String> itemnumbers = dep.stream()
                            .map(p -> p.getString("itemnumber"))
                            .collect(Collectors.toSet());

                    if (itemnumbers.contains(number)) {
                        // 自己依赖自己
                        addMessage(dataEntity
                                , String.format(ResManager.loadKDString(
                                        "%s定义的公式存在自己依赖自己的情况", "FAFReportItemValidate_1",
                                        "macc-faf-formplugin", new Object[0]), number));
                    } else {
                        // The index i lets the cycle pass attach its message to the right entity
                        // in dataEntities.
                        list.add(new DataEntityMessage(number, i, itemnumbers));
                    }

                }
            }

            if (!list.isEmpty()) {
                QFilter[] qFilters = new QFilter[2];
                qFilters[0] = new QFilter("group", "in", groupIds);
                qFilters[1] = new QFilter("comptype", "=", "1");

                Map<String, Set<String>> map = new HashMap<>(16);
                // Reads every formula item in those groups together with its dependency numbers,
                // one row per dependency entry.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet("LoopDependValidator",
                        "pa_reportitem",
                        "number,dep.itemnumber as devnumber",
                        qFilters,
                        null)) {
                    while (dataSet.hasNext()) {
                        Row next = dataSet.next();
                        String dbNumber = next.getString("number");
                        String devnumber = next.getString("devnumber");
                        // An item with dependencies X and Y arrives in two rows, and merge folds
                        // them into one set {X, Y} under that item's number.
                        map.merge(dbNumber
                                , new HashSet<>(Collections.singleton(devnumber))
                                , (ov, nv) -> {
                                    ov.add(devnumber);
                                    return ov;
                                });
                    }
                }

                for (DataEntityMessage dataEntityMessage : list) {
                    // Items are checked in list order, and each item that passes is added to the
                    // map before the next one is checked.
                    validate(dataEntityMessage, map);
                }
            }
        }

        /**
         * On success the item's own dependencies replace any stored entry for its number, so later
         * items in the batch see the edited definition rather than the stored one.
         */
        private void validate(DataEntityMessage dataEntityMessage, Map<String, Set<String>> map) {
            if (validateLoop(dataEntityMessage.number, dataEntityMessage.itemnumbers, map, null, new HashSet<>(16))) {
                addMessage(dataEntities[dataEntityMessage.dataEntitiesInndex],
                        String.format(ResManager.loadKDString(
                                "%s公式与现有的报表项目存在循环依赖的情况", "FAFReportItemValidate_2",
                                "macc-faf-formplugin", new Object[0]), dataEntityMessage.number));
            } else {
                // 弄进去 后续使用
                map.put(dataEntityMessage.number, dataEntityMessage.itemnumbers);
            }
        }

        /**
         * Depth-first search starting from the saved item's dependencies; number is the node just
         * reached (null at the root), and exSet, shared by the whole search, stops any node from
         * being expanded twice. A node already seen gets a null set, so it is still compared with
         * srcNumber but not walked again. Example: saving A with {B} while the map holds B->{C}
         * and C->{A}: B and then C are expanded, C's set yields A, and the call for A returns
         * true.
         */
        private boolean validateLoop(@NotNull String srcNumber, Set<String> itemnumbers, @NotNull Map<String, Set<String>> map, String number, Set<String> exSet) {
            if (srcNumber.equals(number)) {
                return true;
            }

            if (itemnumbers == null || itemnumbers.isEmpty()) {
                return false;
            }

            for (String itemnumber : itemnumbers) {
                Set<String> numberset = null;
                if (exSet.add(itemnumber)) {
                    numberset = map.get(itemnumber);
                }

                if (validateLoop(srcNumber, numberset, map, itemnumber, exSet)) {
                    return true;
                }
            }

            return false;

        }
    }

    /**
     * Holds a formula item queued for the cycle check: its number, its position in dataEntities
     * and its dependency numbers.
     */
    static class DataEntityMessage {
        int dataEntitiesInndex;
        String number;
        Set<String> itemnumbers;

        public DataEntityMessage(String number, int dataEntitiesInndex, Set<String> itemnumbers) {
            this.number = number;
            this.dataEntitiesInndex = dataEntitiesInndex;
            this.itemnumbers = itemnumbers;
        }
    }

}
