/*
 * Imports source dimensions and measures into an analysis system as pa_dimension and pa_measure
 * records, each paired with a mapping record that links it back to its source dimension or member
 * combination. The enum passed to each call picks the BCM or EPM entity and field names.
 * saveDimension and saveMeasure both skip items already mapped for the same analysis and import
 * system, and give new records ids and codes that continue from the highest existing sequence.
 * They then run the platform save operation and store mappings only for records that saved.
 * Counts, messages and an interrupt flag are returned in a ResultDTO instead of thrown.
 */
package kd.macc.faf.handle.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.DimensionDTO;
import kd.macc.faf.dto.MemberDTO;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.EnableStatusEnum;
import kd.macc.faf.enums.FAFSituationTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.IDataImport;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.util.CartesianUtil;

/**
 * 数据导入处理类
 * 
 *
 */
public class DataImportHandler implements IDataImport {

    public final static Log log = LogFactory.getLog(CmDataImportHandler.class);

    @Override
    public ResultDTO saveDimension(OlapFromServiceEnum serviceEnum, List<OlapServerDimemsionMetaInfo> resultList, Long analysisSystemId,
                                   Long importSystemId, String importSystemNumber) {
        ResultDTO resultDTO = new ResultDTO();
        // Every key read below is put by getInfoByOlapServiceEnum, so none of these names is null;
        // any enum other than BCM, including null, gives the EPM names.
        Map<String, String> info = getInfoByOlapServiceEnum(serviceEnum);
        String dimMappingEntity = info.get("dimMappingEntity");
        String modelField = info.get("modelField");
        String dimensionField = info.get("dimensionField");
        String dimNumberField = info.get("dimNumberField");
        String dimNameField = info.get("dimNameField");
        String importSystemSourceType = info.get("importSystemSourceType");
        String codePrefix = info.get("codePrefix");
        try {
            // Drops from the caller's list, in place, every dimension whose source id is already
            // mapped for this analysis system and import system, so only new dimensions are
            // created.
            QFilter filter = new QFilter("analysis_system", "=", analysisSystemId).and(new QFilter(modelField, "=", importSystemId));
            DynamicObjectCollection dimMappingCol = QueryServiceHelper.query(dimMappingEntity, dimensionField, filter.toArray());
            if (dimMappingCol != null && !dimMappingCol.isEmpty()) {
                Set<Long> dimensionIdSet = dimMappingCol.stream().map(p -> p.getLong(dimensionField)).collect(Collectors.toSet());
                Iterator<OlapServerDimemsionMetaInfo> iterator = resultList.iterator();
                while (iterator.hasNext()) {
                    Long dimensionId = iterator.next().getId();
                    if (dimensionIdSet.contains(dimensionId)) {
                        iterator.remove();
                    }
                }
            }
            int size = resultList.size();
            if (size > 0) {
                // Loaded once and set on every new dimension as its owning system.
                DynamicObject analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(analysisSystemId, "pa_anasystemsetting",
                    "id,number,name");
                Set<String> dimEntitySet = resultList.stream().map(OlapServerDimemsionMetaInfo::getDimEntityName).collect(Collectors.toSet());
                QFilter entityFilter = new QFilter("id", "in", dimEntitySet);
                Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache("bos_entityobject", "id,number,name",
                    entityFilter.toArray());
                List<DynamicObject> saveDimension = new ArrayList<>(size);
                List<DynamicObject> saveDimensionMapping = new ArrayList<>(size);
                // Ids are generated before saving so each mapping can point at its dimension's id;
                // ids[i] always pairs with resultList.get(i).
                long[] ids = DB.genLongIds("pa_dimension", size);
                long currUserId = RequestContext.get().getCurrUserId();
                // Sequence continues from the highest one already used by imported dimensions or
                // measures; it is incremented before use, so with an existing maximum of 7 the new
                // codes end in 00008, 00009 and so on.
                int dataCount = getDataMaxSeq(analysisSystemId);
                for (int i = 0; i < size; i++) {
                    DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("pa_dimension");
                    OlapServerDimemsionMetaInfo result = resultList.get(i);
                    dataCount++;
                    setDynamicNumber(dataCount, codePrefix, importSystemNumber, dyObj);
                    dyObj.set("id", ids[i]);
                    String name = result.getName();
                    // Only the record name is cut to 50 characters; the mapping keeps the full
                    // source name.
                    dyObj.set("name", name != null && name.length() > 50 ? name.substring(0, 50) : name);
                    dyObj.set("system", analysisSystem);
                    dyObj.set("dimensiontype", DimensionTypeEnum.DATABASE.getCode());
                    dyObj.set("typefield", "dimension");
                    dyObj.set("group_id", result.getId());
                    setCommonProp(dyObj, currUserId);
                    dyObj.set("systemsource", importSystemSourceType);
                    // Null when the source entity name matched no bos_entityobject row.
                    dyObj.set("dimensionsource", entityMap.get(result.getDimEntityName()));
                    addDimensionEntryProp(dyObj);
                    saveDimension.add(dyObj);
                    DynamicObject dimensionMapping = BusinessDataServiceHelper.newDynamicObject(dimMappingEntity);
                    dimensionMapping.set("dimension", ids[i]);
                    dimensionMapping.set(modelField, importSystemId);
                    dimensionMapping.set("analysis_system", analysisSystemId);
                    dimensionMapping.set(dimensionField, result.getId());
                    dimensionMapping.set(dimNumberField, result.getNumber());
                    dimensionMapping.set(dimNameField, result.getName());
                    dimensionMapping.set("membermodel", result.getDimEntityName());
                    saveDimensionMapping.add(dimensionMapping);
                }
                // Records can fail validation one by one; setResultAndSaveMapping uses the failed
                // keys to drop their mappings before the mappings are saved.
                OperationResult operateResult = OperationServiceHelper.executeOperate("save", "pa_dimension",
                    saveDimension.toArray(new DynamicObject[0]), OperateOption.create());
                setResultAndSaveMapping(resultDTO, operateResult, saveDimension, saveDimensionMapping, "dimension");
            }
        } catch (Exception ex) {
            // Nothing is rethrown; dimensions and mappings already saved stay, and the success and
            // failure counts may be partial or unset.
            resultDTO.setExceptionInterrupt(true);
            log.error("DataImportHandler saveDimension error", ex);
        }
        return resultDTO;
    }

    @Override
    public ResultDTO saveMeasure(OlapFromServiceEnum serviceEnum, List<DimensionDTO> dimensionList, Long analysisSystemId, Long importSystemId,
                                 String importSystemNumber) {
        ResultDTO result = new ResultDTO();
        Map<String, String> info = getInfoByOlapServiceEnum(serviceEnum);
        String measureMappingEntity = info.get("measureMappingEntity");
        String modelField = info.get("modelField");
        String dimensionField = info.get("dimensionField");
        String dimNumberField = info.get("dimNumberField");
        String dimNameField = info.get("dimNameField");
        String importSystemSourceType = info.get("importSystemSourceType");
        String codePrefix = info.get("codePrefix");
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            // Each dimension contributes its member list; CartesianUtil fills resultMemberList
            // with member combinations, and each combination becomes one measure.
            List<List<MemberDTO>> totalMemberList = dimensionList.stream().map(DimensionDTO::getMemberList).collect(Collectors.toList());
            List<List<MemberDTO>> resultMemberList = new ArrayList<>(8);
            CartesianUtil.descartes(totalMemberList, resultMemberList, 0, new ArrayList<>(1));
            QFilter filter = new QFilter("analysis_system", "=", analysisSystemId).and(new QFilter(modelField, "=", importSystemId));
            // Existing measure mappings of this analysis system and import system are loaded with
            // their entry rows, one row per member.
            Map<Object, DynamicObject> measureMappings =
                BusinessDataServiceHelper.loadFromCache(measureMappingEntity, filter.toArray());
            if (measureMappings != null && !measureMappings.isEmpty()) {
                // Each existing mapping is reduced to the set of its member ids, for an
                // order-independent comparison.
                List<Set<Long>> memberIdList = new ArrayList<>(measureMappings.size());
                for (Map.Entry<Object, DynamicObject> mapping : measureMappings.entrySet()) {
                    DynamicObjectCollection measureMappingEntry = mapping.getValue().getDynamicObjectCollection("entryentity");
                    Set<Long> memberIdSet =
                        measureMappingEntry.stream().map((entry) -> entry.getLong("memberid")).collect(Collectors.toSet());
                    memberIdList.add(memberIdSet);
                }
                Iterator<List<MemberDTO>> iterator = resultMemberList.iterator();
                int failure = 0;
                StringBuilder resultMessage = new StringBuilder();
                while (iterator.hasNext()) {
                    List<MemberDTO> memberList = iterator.next();
                    for (Set<Long> memberIdSet : memberIdList) {
                        // A combination counts as existing when it has as many members as a
                        // mapping and every member id is in that mapping's set. For example, an
                        // existing {1,2} removes candidate [2,1] but keeps [1,3].
                        if (memberList.size() == memberIdSet.size()) {
                            boolean needRemove = true;
                            for (MemberDTO member : memberList) {
                                if (!memberIdSet.contains(member.getId())) {
                                    needRemove = false;
                                    break;
                                }
                            }
                            if (needRemove) {
                                // Skipped combinations are listed by their member names joined
                                // with '_' and separated by ", ", for example "A_B, C_D".
                                if (resultMessage.length() > 0) {
                                    resultMessage.append(", ");
                                }
                                for (int i = 0; i < memberList.size(); i++) {
                                    if (i > 0) {
                                        resultMessage.append('_');
                                    }
                                    resultMessage.append(memberList.get(i).getName());
                                }
                                failure++;
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // The message and failure count set here are merged later: setResultAndSaveMapping
                // adds save failures to this count and appends this message after any save errors.
                if (resultMessage.length() > 0) {
                    result.setMessage(String.format(
                        ResManager.loadKDString("所选维度成员(%s)已在当前分析体系存在，不能重复生成",
                            "DataImportHandler_0", "macc-faf-formplugin"), resultMessage.toString()));
                    result.setFailure(failure);
                }
            }
            int size = resultMemberList.size();
            if (size > 0) {
                DynamicObject analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(analysisSystemId, "pa_anasystemsetting",
                    "id,number,name");
                // Maps each member id to the dimension it came from; if one id appears under two
                // dimensions, the later dimension wins.
                Map<Long, DimensionDTO> memberDimMapping = new HashMap<>(size);
                for (DimensionDTO dimensionDTO : dimensionList) {
                    List<MemberDTO> memberList = dimensionDTO.getMemberList();
                    memberList.forEach(m -> memberDimMapping.put(m.getId(), dimensionDTO));
                }
                // Ids are generated up front so each mapping can reference its measure's id;
                // ids[i] pairs with resultMemberList.get(i).
                long[] ids = DB.genLongIds("pa_measure", size);
                List<DynamicObject> measureList = new ArrayList<>(size);
                List<DynamicObject> measureMappingList = new ArrayList<>(dimensionList.size());
                int dataCount = getDataMaxSeq(analysisSystemId);
                for (int i = 0; i < size; i++) {
                    DynamicObject measure = BusinessDataServiceHelper.newDynamicObject("pa_measure");
                    List<MemberDTO> memberList = resultMemberList.get(i);
                    DynamicObject measureMapping = BusinessDataServiceHelper.newDynamicObject(measureMappingEntity);
                    measureMapping.set(modelField, importSystemId);
                    measureMapping.set("analysis_system", analysisSystemId);
                    measureMapping.set("measure", ids[i]);
                    // One entry row is added per member, with seq taken from the member's position
                    // in the combination, starting at 0.
                    DynamicObjectCollection measureMappingCol = measureMapping.getDynamicObjectCollection("entryentity");
                    StringBuilder measureNameBuilder = new StringBuilder();
                    for (int seqIndex = 0; seqIndex < memberList.size(); seqIndex++) {
                        MemberDTO member = memberList.get(seqIndex);
                        // Every member name is prefixed with '_', and substring(1) later removes
                        // the leading one: members "A" and "B" build "_A_B" and give the name
                        // "A_B".
                        measureNameBuilder.append('_').append(member.getName());
                        DynamicObject measureMappingEntry = new DynamicObject(measureMappingCol.getDynamicObjectType());
                        // The entry records the source dimension found for this member id through
                        // memberDimMapping.
                        DimensionDTO dimensionFromMap = memberDimMapping.get(member.getId());
                        measureMappingEntry.set("seq", seqIndex);
                        measureMappingEntry.set(dimensionField, dimensionFromMap.getId());
                        measureMappingEntry.set(dimNumberField, dimensionFromMap.getNumber());
                        measureMappingEntry.set(dimNameField, dimensionFromMap.getName());
                        measureMappingEntry.set("membermodel", dimensionFromMap.getDimEntityName());
                        measureMappingEntry.set("memberid", member.getId());
                        measureMappingEntry.set("membernumber", member.getNumber());
                        measureMappingEntry.set("membername", member.getName());
                        measureMappingCol.add(measureMappingEntry);
                    }
                    measureMappingList.add(measureMapping);
                    measure.set("id", ids[i]);
                    dataCount++;
                    setDynamicNumber(dataCount, codePrefix, importSystemNumber, measure);
                    // An empty combination leaves the name unset; otherwise the joined name is
                    // capped at 50 characters.
                    if (measureNameBuilder.length() > 0) {
                        String nameSub = measureNameBuilder.substring(1);
                        if (nameSub.length() > 50) {
                            nameSub = nameSub.substring(0, 50);
                        }
                        measure.set("name", nameSub);
                    }
                    measure.set("system", analysisSystem);
                    // The ordinary measure type is stored as the string form of its code.
                    measure.set("measuretype", String.valueOf(MeasureTypeEnum.ORDINARY.getCode()));
                    setCommonProp(measure, currUserId);
                    measure.set("systemsource", importSystemSourceType);
                    measure.set("situationtype", FAFSituationTypeEnum.ACTUAL.getCodeString());
                    measureList.add(measure);
                }
                OperationResult operateResult = OperationServiceHelper.executeOperate("save", "pa_measure",
                    measureList.toArray(new DynamicObject[0]), OperateOption.create());
                // Mappings whose measure failed to save are removed before the remaining mappings
                // are stored.
                setResultAndSaveMapping(result, operateResult, measureList, measureMappingList, "measure");
            }
        } catch (Exception ex) {
            // Nothing is rethrown; measures and mappings already saved stay, and the counts may be
            // partial.
            result.setExceptionInterrupt(true);
            log.error("DataImportHandler saveMeasure error", ex);
        }
        return result;
    }

    @Override
    public void deleteDimensionMapping(Set<Long> idSet) {
        // The ids are pa_dimension ids; matching mappings are removed from both the BCM and the
        // EPM mapping entity, whichever subclass is used.
        QFilter filter = new QFilter("dimension", "in", idSet);
        DeleteServiceHelper.delete("faf_epmdimmapping", filter.toArray());
        DeleteServiceHelper.delete("faf_cmdimmapping", filter.toArray());
    }

    @Override
    public void deleteMeasureMapping(Set<Long> idSet) {
        // The ids are pa_measure ids; matching mappings are removed from both the BCM and the EPM
        // measure mapping entity.
        QFilter filter = new QFilter("measure", "in", idSet);
        DeleteServiceHelper.delete("faf_epmmeasuremapping", filter.toArray());
        DeleteServiceHelper.delete("faf_cmmeasuremapping", filter.toArray());
    }

    /**
     * Left-pads the count with zeros to five digits, for example 42 gives "00042"; longer numbers
     * such as 123456 are kept as they are. The loop bound stays fixed because seq does not change
     * inside it.
     */
    private String getNumberSeq(int seqCount) {
        int seqNumberLength = 5;
        String seq = String.valueOf(seqCount);
        if (seq.length() < seqNumberLength) {
            StringBuilder originSeqBuilder = new StringBuilder(seq);
            for (int i = 0; i < seqNumberLength - seq.length(); i++) {
                originSeqBuilder.insert(0, "0");
            }
            seq = originSeqBuilder.toString();
        }
        return seq;
    }

    /**
     * Builds the code as prefix + '_' + sequence in lower case. The prefix is codePrefix followed
     * by the import system number, cut to at most 19 characters, or fewer when the sequence has
     * more than 6 digits. Example: "cm" + "M01" with count 8 gives "cmm01_00008".
     */
    private void setDynamicNumber(int dataCount, String codePrefix, String importSystemNumber, DynamicObject dyObj) {
        String numberSeq = getNumberSeq(dataCount);
        int remainingLength = Math.min(25 - numberSeq.length(), 19);
        String numberPrefix = codePrefix + importSystemNumber;
        if (numberPrefix.length() > remainingLength) {
            numberPrefix = numberPrefix.substring(0, remainingLength);
        }
        dyObj.set("number", (numberPrefix + '_' + numberSeq).toLowerCase());
    }

    /**
     * Resolves the entity and field names for one source: BCM gets the cm names and prefix "cm",
     * every other value gets the epm names and prefix "bgm".
     */
    private Map<String, String> getInfoByOlapServiceEnum(OlapFromServiceEnum serviceEnum) {
        Map<String, String> result = new HashMap<>(5);
        boolean bcmNum = OlapFromServiceEnum.BCM == serviceEnum;
        result.put("dimMappingEntity", bcmNum ? "faf_cmdimmapping" : "faf_epmdimmapping");
        result.put("measureMappingEntity", bcmNum ? "faf_cmmeasuremapping" : "faf_epmmeasuremapping");
        result.put("modelField", bcmNum ? "cmmodel" : "epmmodel");
        result.put("dimensionField", bcmNum ? "cmdimension" : "epmdimension");
        result.put("dimNumberField", bcmNum ? "cmdimnumber" : "epmdimnumber");
        result.put("dimNameField", bcmNum ? "cmdimname" : "epmdimname");
        result.put("importSystemSourceType", bcmNum ? ImportSystemSourceTypeEnum.BCM.getCode() : ImportSystemSourceTypeEnum.EPM.getCode());
        result.put("codePrefix", bcmNum ? "cm" : "bgm");
        return result;
    }

    /**
     * Marks a new dimension or measure as enabled with status "C" and records the current user as
     * creator.
     */
    private void setCommonProp(DynamicObject dynamicObject, long currUserId) {
        dynamicObject.set("enable", EnableStatusEnum.enable.getCodeString());
        dynamicObject.set("status", "C");
        dynamicObject.set("creator_id", currUserId);
    }

    /**
     * Adds two entry rows to a new dimension, one for its name field and one for its number field,
     * each with a display label.
     */
    private void addDimensionEntryProp(DynamicObject dynamicObject) {
        DynamicObjectCollection dyCol = dynamicObject.getDynamicObjectCollection("dimensionentryentity");
        DynamicObject entryNameObj = new DynamicObject(dyCol.getDynamicObjectType());
        entryNameObj.set("fieldnumber", "name");
        entryNameObj.set("fieldname", new LocaleString("名称"));
        DynamicObject entryNumberObj = new DynamicObject(dyCol.getDynamicObjectType());
        entryNumberObj.set("fieldnumber", "number");
        entryNumberObj.set("fieldname", new LocaleString("编码"));
        dyCol.add(entryNameObj);
        dyCol.add(entryNumberObj);
    }

    /**
     * Sets the success count from the saved primary keys. For each error or validation message, it
     * removes the mappings whose mappingIdField holds the failed key, so only mappings of saved
     * records are stored. A key that does not parse as a long throws here, and the caller catches
     * it.
     */
    private void setResultAndSaveMapping(ResultDTO result, OperationResult operateResult, List<DynamicObject> saveObjList,
                                         List<DynamicObject> mappingList, String mappingIdField) {
        result.setSuccess(operateResult.getSuccessPkIds().size());
        List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            StringBuilder errorMsg = new StringBuilder();
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                errorMsg.append(iOperateInfo.getMessage()).append(' ');
                long failureId = Long.parseLong(String.valueOf(iOperateInfo.getPkValue()));
                Iterator<DynamicObject> mappingIterator = mappingList.iterator();
                while (mappingIterator.hasNext()) {
                    DynamicObject next = mappingIterator.next();
                    if (failureId == next.getLong(mappingIdField)) {
                        mappingIterator.remove();
                    }
                }
            }
            // 失败数累加: 待保存数量 - 成功数量
            result.setFailure(result.getFailure() + saveObjList.size() - result.getSuccess());
            // Save errors come first, separated by spaces, followed by ';' and the earlier
            // duplicate message; with no save errors the earlier message is left untouched.
            if (result.getMessage() != null) {
                errorMsg.append(';').append(result.getMessage());
            }
            result.setMessage(errorMsg.toString());
        }
        // Saved directly, without the save operation, and only when some mapping is left.
        if (!mappingList.isEmpty()) {
            SaveServiceHelper.save(mappingList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Finds the highest sequence used so far in the analysis system by BCM- or EPM-sourced
     * records. For pa_dimension and pa_measure it reads only the number of the row with the
     * largest id, not the largest number, and returns the larger of the two sequences. Example:
     * dimension "cmm01_00012" and measure "bgm02_00009" give 12.
     */
    private int getDataMaxSeq(Long analysisSystemId) {
        int dimensionSeq = 0;
        QFilter[] filter = {new QFilter("system", "=", analysisSystemId)
            .and(new QFilter("systemsource", "in", Arrays.asList(ImportSystemSourceTypeEnum.BCM.getCode(), ImportSystemSourceTypeEnum.EPM.getCode())))};
        DynamicObjectCollection dimensionMaxSeqCol =
            QueryServiceHelper.query("DataImportHandler.getDimensionMaxSeq", "pa_dimension", "number", filter, "id desc", 1);
        if (dimensionMaxSeqCol != null && !dimensionMaxSeqCol.isEmpty()) {
            String number = dimensionMaxSeqCol.get(0).getString("number");
            dimensionSeq = getSeqFromNumber(number);
        }
        int measureSeq = 0;
        DynamicObjectCollection measureMaxSeqCol =
            QueryServiceHelper.query("DataImportHandler.getMeasureMaxSeq", "pa_measure", "number", filter, "id desc", 1);
        if (measureMaxSeqCol != null && !measureMaxSeqCol.isEmpty()) {
            String number = measureMaxSeqCol.get(0).getString("number");
            measureSeq = getSeqFromNumber(number);
        }
        return Math.max(dimensionSeq, measureSeq);
    }

    /**
     * Parses the last five characters as the sequence; a null number or one of five characters or
     * fewer gives 0, and non-digits in those characters throw NumberFormatException. A six-digit
     * sequence such as "x_100000" reads "00000" and gives 0.
     */
    private int getSeqFromNumber(String number) {
        if (number != null && number.length() > 5) {
            String seqStr = number.substring(number.length() - 5);
            return Integer.parseInt(seqStr);
        }
        return 0;
    }
}
