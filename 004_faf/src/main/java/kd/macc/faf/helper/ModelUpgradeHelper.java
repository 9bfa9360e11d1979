/*
 * Finds old-version analysis models that can still be upgraded, grouped by analysis system, and
 * keeps one upgrade record per system whose entry rows hold each model's upgrade status, table
 * numbers, counts, task id and times. preExecuteUpgradeModel checks a request against the
 * currently upgradable set, then creates or resets the entries to the to-upgrade status in one
 * save. cancelModelUpgrade only proceeds when every matching entry is still to-upgrade or
 * upgrading; it then deletes the detail-table form, marks the entries cancelled and clears their
 * detail table number. The record loaders feed both paths.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.ModelUpgradeStatusEnum;
import kd.macc.faf.exception.ModelUpgradeException;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;

/**
 * 模型升级助手
 **/
public class ModelUpgradeHelper {

    /**
     * 获取当前可升级的旧版本分析模型，排除状态为 【待升级，升级中，以及升级成功】 的数据
     * 
     * @return 结果按照业务体系进行分组，Map<AnalysisSystemId,AnalysisModelId>
     */
    public static Map<Long, List<Long>> getCurrentEnableUpgradeModelIds() {
        // Filled per system and returned; it stays empty when no model passes the version and
        // table-number filters.
        Map<Long, List<Long>> ToUpgradeModelIdsGroupedBySystem = new HashMap<>();
        // 获取 存在新版本分析模型或者歧义表标(排除初始化时默认创建，版本为1，歧义表标为空格，处于 未升级状态)
        QFilter versionFilter = new QFilter("version", "!=", "1");
        QFilter tableNumberFilter = new QFilter("tablenumber", "!=", " ");
        // Each row carries one model id and its analysis system, so models are grouped by system
        // below.
        DynamicObjectCollection oldVersionModelDys = QueryServiceHelper.query("pa_analysismodel", "id,analysis_system", new QFilter[] {versionFilter, tableNumberFilter});

        //  过滤掉状态为 【待升级】，【升级中】和 【升级成功】的数据
        if (!CollectionUtils.isEmpty(oldVersionModelDys)) {
            // 获取所有的，存在新版本且应该升级的分析模型
            Map<Long, List<Long>> oldVersionModelIdsGroupedBySystem = oldVersionModelDys.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getLong("analysis_system"),
                            Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())));

            // Entry rows in any of these three states block a model from being offered for upgrade
            // again.
            QFilter statusFilter = new QFilter("entryentity.upgradestatus", "in", new String[] {ModelUpgradeStatusEnum.TO_UPGRADE.getCode(), ModelUpgradeStatusEnum.UPGRADING.getCode(), ModelUpgradeStatusEnum.SUCCESS.getCode()});
            // Selecting an entry field yields rows at entry level, so each row names one blocked
            // model of its system.
            DynamicObjectCollection underUpgradingModelRecords = QueryServiceHelper.query("faf_modelupgraderecord", "id,anasystem,entryentity.anamodel", statusFilter.toArray());
            if (!CollectionUtils.isEmpty(underUpgradingModelRecords)) {
                // Groups blocked entries by their system so each system's candidate list is
                // checked only against its own records.
                Map<Long, List<DynamicObject>> modelUnderUpgradingBySystem = underUpgradingModelRecords.stream().collect(Collectors.groupingBy(record -> record.getLong("anasystem")));

                // 根据状态过滤出应该升级的分析模型
                for (Map.Entry<Long, List<Long>> oldVersionModelIdsEntry : oldVersionModelIdsGroupedBySystem.entrySet()) {
                    Long systemId = oldVersionModelIdsEntry.getKey();
                    List<Long> oldVersionModels = oldVersionModelIdsEntry.getValue();
                    List<DynamicObject> modelOfCurrentSystem = modelUnderUpgradingBySystem.get(systemId);
                    if (!CollectionUtils.isEmpty(modelOfCurrentSystem)) {
                        Set<Long> unableUpgradeModelIds =
                                modelOfCurrentSystem.stream().map(dy -> dy.getLong("entryentity.anamodel"))
                                        .collect(Collectors.toSet());
                        // Removes in place from the grouped list, e.g. models [1,2,3] with an
                        // upgrading entry for 2 leave [1,3].
                        oldVersionModels.removeAll(unableUpgradeModelIds);
                    }
                    // A system whose models are all blocked still appears, with an empty list.
                    ToUpgradeModelIdsGroupedBySystem.put(systemId, oldVersionModels);
                }
            } else {
                // With no blocking entries anywhere, every grouped candidate is upgradable.
                ToUpgradeModelIdsGroupedBySystem.putAll(oldVersionModelIdsGroupedBySystem);
            }

        }
        return ToUpgradeModelIdsGroupedBySystem;
    }

    /**
     * 加载分析系统所对应的升级单据
     */
    public static DynamicObject[] loadModelUpgradeRecordsByAnaSystemIds(Set<Long> anaSystemIds) {
        // Loads full records including every entry field that the create, reset and cancel paths
        // read or write.
        return BusinessDataServiceHelper.load("faf_modelupgraderecord",
                "id,anasystem,lastedtaskid,entryentity.anamodel,entryentity.upgradestatus,"
                        + "entryentity.summarytablenumber,entryentity.detailtablenumber,"
                        + "entryentity.upgradecountinpurpose,entryentity.upgradecountinfact,"
                        + "entryentity.taskid,entryentity.errormessage,entryentity.starttime,"
                        + "entryentity.endtime",
                new QFilter("anasystem", "in", anaSystemIds).toArray());
    }
    /**
     * 加载分析系统所对应的升级单据
     */
    public static DynamicObject loadModelUpgradeRecordsByAnaSystemId(Long  anaSystemId) {
        // Single-record form of the loader above, used when one system's record is edited.
        return BusinessDataServiceHelper.loadSingle("faf_modelupgraderecord",
                "id,anasystem,lastedtaskid,entryentity.anamodel,entryentity.upgradestatus,"
                        + "entryentity.summarytablenumber,entryentity.detailtablenumber,"
                        + "entryentity.upgradecountinpurpose,entryentity.upgradecountinfact,"
                        + "entryentity.taskid,entryentity.errormessage,entryentity.starttime,"
                        + "entryentity.endtime",
                new QFilter("anasystem", "=", anaSystemId).toArray());
    }

    /**
     * Returns (FALSE, message) without changing anything when any matching entry is not to-upgrade
     * or upgrading; otherwise cancels the listed models of the system and returns (TRUE, empty
     * string).
     */
    public static Tuple<Boolean, String> cancelModelUpgrade(Long systemId, List<Long> modelIds) {
        boolean isTrue = assertModelUpgradeStatus(systemId,modelIds,(modelUpgradeStatusEnum -> ModelUpgradeStatusEnum.TO_UPGRADE == modelUpgradeStatusEnum || ModelUpgradeStatusEnum.UPGRADING == modelUpgradeStatusEnum));
        if (!isTrue){
            return new Tuple<>(Boolean.FALSE,"仅允许取消升级状态为：【新增】或【进行中】的任务。");
        }
        DynamicObject upgradeRecordDy = loadModelUpgradeRecordsByAnaSystemId(systemId);
        // Only entries whose model id is in modelIds are touched; other models of the system keep
        // their state.
        for (DynamicObject modelUpgradeRecord : upgradeRecordDy.getDynamicObjectCollection("entryentity")) {
            long modelId = modelUpgradeRecord.getLong("anamodel_id");
            if (modelIds.contains(modelId)){
                String detailTableEntityNumber = AnalysisModelUtil.getEntityNumberByTableNumber(modelUpgradeRecord.getString("detailtablenumber"));
                // The form is deleted only if an entity with that number exists, so a detail table
                // never built is skipped.
                if (MetadataDao.checkNumber(detailTableEntityNumber)){
                    CustomizedDynamicFormBuilderUtil.deleteForm(detailTableEntityNumber, true);
                }
                modelUpgradeRecord.set("upgradestatus", ModelUpgradeStatusEnum.CANCEL_UPGRADE.getCode());
                // Cleared so a later upgrade of the same model writes a fresh detail table number.
                modelUpgradeRecord.set("detailtablenumber","");
            }
        }
        // One update saves all changed entries of the record.
        SaveServiceHelper.update(upgradeRecordDy);
        return new Tuple<>(Boolean.TRUE,"");
    }

    /**
     * Returns false at the first row whose status fails the predicate, and true when all pass or
     * no row matches.
     */
    private static boolean assertModelUpgradeStatus(Long systemId, List<Long> modelIds,
            Predicate<ModelUpgradeStatusEnum> predicate) {
        QFilter systemFilter = new QFilter("anasystem", "=", systemId);
        QFilter modelFilter = new QFilter("entryentity.anamodel", "in", modelIds);
         DataSet modelUpgradeRecord = QueryServiceHelper.queryDataSet("kd.macc.faf.helper.ModelUpgradeHelper", "faf_modelupgraderecord", "id,entryentity.upgradestatus", new QFilter[]{systemFilter, modelFilter}, null);
        try {
            for (Row row : modelUpgradeRecord) {
                ModelUpgradeStatusEnum statusEnum = ModelUpgradeStatusEnum.getEnumByCode(row.getString("entryentity.upgradestatus"));
                if (!predicate.test(statusEnum)) {
                    return false;
                }
            }
        } finally {
            // Runs on the early return too, so the DataSet is always closed.
            modelUpgradeRecord.close();
        }
        return true;
    }

    /**
     * 校验要升级的模型，若存在 处于【新增】 【升级中】 【成功】的状态的模型，不允许执行升级 将升级中的分析模型和分析系统，记录到分析模型升级记录中
     */
    public static void preExecuteUpgradeModel(Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        // Validation runs before any write, so a rejected request leaves the records unchanged.
        boolean isValid = validateUpgradeModel(toUpgradeSystemModelsMap);
        if (!isValid) {
            throw new ModelUpgradeException(
                    "不允许存在【新增】，【进行中】或【成功】的模型升级记录状态,请重新选择模型进行升级。");
        }
        createOrUpdateModelUpgradeRecords(toUpgradeSystemModelsMap);
    }

    /**
     * True only if, for each requested system, the currently upgradable list is non-empty and
     * holds every requested model; an empty request passes.
     */
    private static boolean validateUpgradeModel(Map<Long, List<Long>> returnData) {
        Map<Long, List<Long>> currentEnableUpgradeModelIdsOfSystem = getCurrentEnableUpgradeModelIds();
        for (Map.Entry<Long, List<Long>> currentToUpgradeModelEntry : returnData.entrySet()) {
            Long systemId = currentToUpgradeModelEntry.getKey();
            List<Long> toUpgradeModelIds = currentToUpgradeModelEntry.getValue();
            List<Long> enableUpgradeModelIds = currentEnableUpgradeModelIdsOfSystem.get(systemId);
            if (CollectionUtils.isEmpty(enableUpgradeModelIds)) {
                return false;
            }
            List<Long> validateModelIds = new ArrayList<>(toUpgradeModelIds);

            // Whatever remains was requested but is not upgradable, e.g. requested [1,4] against
            // upgradable [1,3] leaves [4] and fails.
            validateModelIds.removeAll(enableUpgradeModelIds);
            if (!CollectionUtils.isEmpty(validateModelIds)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reuses a system's existing record or builds a new one, resets or adds an entry per requested
     * model, then saves all records together.
     */
    private static void createOrUpdateModelUpgradeRecords(Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        // 加载已有的单据，Map<SystemID,Dy>
        Map<Long, DynamicObject> modelUpgradeRecordSystemMap = Stream.of(
                        loadModelUpgradeRecordsByAnaSystemIds(toUpgradeSystemModelsMap.keySet()))
                .collect(Collectors.toMap(dy -> dy.getLong("anasystem_id"), dy -> dy));
        // Model objects keyed by id, read for their table number when building the summary and
        // detail table numbers.
        Map<Object, DynamicObject> toBeUpgradedModelDyIdsMap = getToBeUpgradedModelDys(toUpgradeSystemModelsMap.values()
                .stream().flatMap(Collection::stream).collect(Collectors.toSet()));
        // Ids are made up front, one per system and one per model; one is polled only when a new
        // record or entry is built, and the rest go unused.
        Queue<Long> systemPkIds =
                Arrays.stream(DB.genGlobalLongIds(toUpgradeSystemModelsMap.size())).boxed().collect(Collectors.toCollection(LinkedList::new));
        Queue<Long> modelPkIds = Arrays.stream(DB.genGlobalLongIds(toBeUpgradedModelDyIdsMap.size())).boxed()
                .collect(Collectors.toCollection(LinkedList::new));
        List<DynamicObject> systemModelUpgradeRecords = new ArrayList<>(toUpgradeSystemModelsMap.size());
        for (Map.Entry<Long, List<Long>> systemIdAndModelIdsEntry : toUpgradeSystemModelsMap.entrySet()) {
            Long systemId = systemIdAndModelIdsEntry.getKey();
            List<Long> modelIdsGroupedSystem = systemIdAndModelIdsEntry.getValue();
            // 判断单据是否已经创建，如果没有，创建空的单据工具对象。
            DynamicObject modelUpgradeRecordOfSystem = modelUpgradeRecordSystemMap.get(systemId);
            if (modelUpgradeRecordOfSystem == null) {
                modelUpgradeRecordOfSystem = new DynamicObject(
                        EntityMetadataCache.getDataEntityType("faf_modelupgraderecord"));
                modelUpgradeRecordOfSystem.set("id", systemPkIds.poll());
                modelUpgradeRecordOfSystem.set("anasystem", systemId);
            }
            DynamicObjectCollection entryEntity = modelUpgradeRecordOfSystem
                    .getDynamicObjectCollection("entryentity");
            for (Long modelId : modelIdsGroupedSystem) {
                DynamicObject model = toBeUpgradedModelDyIdsMap.get(modelId);
                // Matching on the model id means an existing entry is reset instead of being added
                // a second time.
                Optional<DynamicObject> any = entryEntity.stream()
                        .filter(dy -> dy.getLong("anamodel_id") == modelId)
                        .findAny();
                // 修改对应模型的状态
                if (any.isPresent()) {
                    DynamicObject modelRecordEntry = any.get();
                    modelRecordEntry.set("upgradestatus",
                            ModelUpgradeStatusEnum.TO_UPGRADE.getCode());
                    // A reset entry gets zero counts, fresh table numbers and cleared error, task
                    // id and times, as if it were new.
                    modelRecordEntry.set("upgradecountinpurpose", 0);
                    modelRecordEntry.set("upgradecountinfact", 0);
                    modelRecordEntry.set("summarytablenumber",
                            "t_" + AnalysisModelUtil.buildEntityNumber(
                                    model.getString("tablenumber")));
                    modelRecordEntry.set("detailtablenumber",
                            "t_" + AnalysisModelUtil.buildDetailEntityNumber(
                                    model.getString("tablenumber")));
                    modelRecordEntry.set("errormessage", "");
                    modelRecordEntry.set("taskid", 0L);
                    modelRecordEntry.set("starttime", null);
                    modelRecordEntry.set("endtime", null);
                    continue;
                }
                // 创建新数据
                DynamicObject modelRecordEntry =
                        new DynamicObject(entryEntity.getDynamicObjectType());
                // A new entry sets only id, model, status and table numbers; the other fields keep
                // their defaults.
                modelRecordEntry.set("id", modelPkIds.poll());
                modelRecordEntry.set("anamodel", modelId);
                modelRecordEntry.set("upgradestatus",
                        ModelUpgradeStatusEnum.TO_UPGRADE.getCode());
                modelRecordEntry.set("summarytablenumber", "t_"
                        + AnalysisModelUtil.buildEntityNumber(model.getString("tablenumber")));
                modelRecordEntry.set("detailtablenumber", "t_"
                        + AnalysisModelUtil.buildDetailEntityNumber(model.getString("tablenumber")));
                entryEntity.add(modelRecordEntry);
            }
            // Every requested system's record is collected, new or existing, for the single save
            // that follows.
            systemModelUpgradeRecords.add(modelUpgradeRecordOfSystem);
        }
        // 执行保存
        SaveServiceHelper.save(systemModelUpgradeRecords.toArray(new DynamicObject[toUpgradeSystemModelsMap.size()]));
    }

    /**
     * Throws when no ids are given; the same version and table-number filters as the candidate
     * query apply, and the result is keyed by model id.
     */
    private static Map<Object, DynamicObject> getToBeUpgradedModelDys(Set<Long> anaModelIds) {
        if (CollectionUtils.isEmpty(anaModelIds)) {
            throw new ModelUpgradeException("未查找到对应待升级的分析模型");
        }
        QFilter idFilter = new QFilter("id", "in", anaModelIds);
        QFilter versionFilter = new QFilter("version", "!=", "1");
        QFilter tableNumberFilter = new QFilter("tablenumber", "!=", " ");
        return BusinessDataServiceHelper.loadFromCache("pa_analysismodel",
                new QFilter[] {idFilter, versionFilter, tableNumberFilter});
    }

}
