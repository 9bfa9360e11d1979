/*
 * Decides which selected rows of an analysis model's detail table may be deleted. The model id and
 * a map from each row id to its zero-based screen index come from the operation variables. Each
 * row is blocked when another row with the same summaryid and status -1, -2 or -3 was created
 * later, or when a data adjustment bill containing its summaryid was modified after the row was
 * created. If the model has both an org and a period dimension, a closed period aborts the whole
 * operation with an exception. Blocked rows get messages with row numbers shifted for deletable
 * rows ahead of them.
 */
package kd.macc.faf.system.validate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.FAFDynamicEntryDTO;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;

public class FAFImportDataDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, String> params = getOption().getVariables();
        // Without variables or a model id nothing is checked and the delete proceeds.
        if (params == null || params.isEmpty()) {
            return;
        }
        // 获取分析模型id
        String analysisModelStr = params.get("analysismodel");
        if (analysisModelStr == null || analysisModelStr.isEmpty()) {
            return;
        }

        // 获取选中行id,和选中行勾选所在行
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        int size = dataEntities.length;
        // 选中的id作为key,row number作为值
        Map<Long,Integer> selectIndexMap = new HashMap<>(size);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long rowId = dataEntity.getDataEntity().getLong("id");
            // Each selected id must have a variable keyed by the id's string holding its screen
            // row index; a missing one makes parseInt throw NumberFormatException.
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            selectIndexMap.put(rowId, rowIndex);
        }

        // 构建其他参数
        Long analysisModelId = Long.parseLong(analysisModelStr);
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        String orgField = null;
        String periodField = null;
        DynamicObjectCollection dimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        // The scan stops as soon as both fields are known. The org field is the number of the
        // dimension marked ORG, and the period field is taken only when the PERIOD dimension's
        // source entity is bd_period or pa_analysisperiod.
        for (DynamicObject dimensionRow : dimensionCol) {
            if (StringUtils.isNotEmpty(orgField) && StringUtils.isNotEmpty(periodField)) {
                break;
            }
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension == null) {
                // 正常数据不存在该错误
                continue;
            }
            String field = dimension.getString("number");
            String necessityDim = dimensionRow.getString("necessity_dim");

            if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                orgField = field;
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                if (dimensionSource != null) {
                    String sourceEntity = dimensionSource.getString("number");
                    if ("bd_period".equals(sourceEntity)
                        || "pa_analysisperiod".equals(sourceEntity)) {
                        periodField = field;
                    }
                }
            }
        }

        String selectFields = "id,createtime,summaryid";
        List<Long> orgIdList = null;
        List<Long> periodIdList = null;
        // The org and period columns are queried, and the lists created, only when both fields
        // were found; otherwise the lists stay null and the period check below is skipped.
        if (orgField != null && periodField != null) {
            selectFields = "id,createtime,summaryid," + orgField + "," + periodField;
            orgIdList = new ArrayList<>(size);
            periodIdList = new ArrayList<>(size);
        }

        // 已被处理过的数据所在行
        List<Integer> rowDataHasDealList = new ArrayList<>(1);
        // 被数据调整单引用的数据所在行及调整单编号
        Map<Integer, String> rowDataHasUsedByAdjustMap = new HashMap<>(1);
        // 获取数据调整单引用的summaryid及调整单的修改时间、单据编号
        Map<Long, List<Tuple<Date, String>>> adjustData = geDataFromAdjust(analysisModelId);
        Set<Long> summaryIdSet = new HashSet<>(size);

        // 查询选中的行数据
        QFilter idFilter = new QFilter("id", "in", selectIndexMap.keySet());
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
        DynamicObjectCollection selectRowCol =
            QueryServiceHelper.query(entityNumber, selectFields, idFilter.toArray());
        for (DynamicObject selectRowObj : selectRowCol) {
            Long currentId = selectRowObj.getLong("id");
            // 返回给前端的消息是行号，r != rownum
            Integer selectRowIndex = selectIndexMap.get(currentId);

            // Both lists are filled in the same query order, so the org and period at each
            // position belong to the same row.
            if (orgIdList != null) {
                orgIdList.add(selectRowObj.getLong(orgField));
            }
            if (periodIdList != null) {
                periodIdList.add(selectRowObj.getLong(periodField));
            }

            Date selectRowCreateTime = selectRowObj.getDate("createtime");
            Long summaryId = selectRowObj.getLong("summaryid");
            // 判断选中的这条数据是否已被处理过
            appendMsgIfDataProcessed(entityNumber, currentId, summaryId, selectRowCreateTime, selectRowIndex, rowDataHasDealList);
            // 判断选中的这条数据在创建之后是否被数据调整单引用
            if (adjustData != null && summaryIdSet.add(summaryId)) {
                List<Tuple<Date, String>> tupleList = adjustData.get(summaryId);
                if (tupleList != null && selectRowCreateTime != null) {
                    for (Tuple<Date, String> dateAndBillNumberTuple : tupleList) {
                        // Example: a row created at 10:00 and a bill modified at 11:00 blocks the
                        // row and records that bill's number; the break keeps only the first
                        // matching bill.
                        if (selectRowCreateTime.before(dateAndBillNumberTuple.item1)) {
                            rowDataHasUsedByAdjustMap.put(selectRowIndex, dateAndBillNumberTuple.item2);
                            break;
                        }
                    }
                }
            }
        }
        // 校验所选数据的组织期间是否处于打开状态
        if (orgField != null && periodField != null) {
            // A closed period throws instead of adding messages, so no row is deleted; the message
            // text depends on whether one or several rows were selected.
            boolean checkPeriodOrgList = PeriodServiceHelper.checkPeriodOrgList(analysisModelId, orgIdList, periodIdList, true);
            if (!checkPeriodOrgList) {
                if (1 == selectIndexMap.size()) {
                    throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u671f\u95f4\u5904\u4e8e\u5173\u95ed\u72b6\u6001\uff0c\u8bf7\u5230\u3010\u57fa\u7840\u8bbe\u7f6e\u3011-\u3010\u671f\u95f4\u7ba1\u7406\u3011\u6253\u5f00\u671f\u95f4", "FAFImportDataDeleteValidator_4", "macc-faf-opplugin"));
                } else if (selectIndexMap.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u6240\u9009\u6570\u636e\u4e2d\u6709\u5305\u542b\u5904\u4e8e\u5173\u95ed\u72b6\u6001\u7684\u671f\u95f4\uff0c\u8bf7\u5230\u3010\u57fa\u7840\u8bbe\u7f6e\u3011-\u3010\u671f\u95f4\u7ba1\u7406\u3011\u6253\u5f00\u76f8\u5e94\u7684\u671f\u95f4", "FAFImportDataDeleteValidator_3", "macc-faf-opplugin"));
                }
            }
        }
        // 成功删除的行
        List<Integer> successDeleteRowList = new ArrayList<>(1);
        // 不能删除的行
        List<Integer> failureDeleteRowList = new ArrayList<>(1);
        // Splits the selected rows by index into deletable and blocked, a blocked row being one
        // marked processed or used by an adjustment bill.
        for (Long rowId : selectIndexMap.keySet()) {
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            if (!rowDataHasDealList.contains(rowIndex) && !rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                successDeleteRowList.add(rowIndex);
            } else {
                failureDeleteRowList.add(rowIndex);
            }
        }

        // With no blocked row there is nothing to report; if nothing was selected, the loop below
        // runs over no entities.
        if (!successDeleteRowList.isEmpty() && failureDeleteRowList.isEmpty()) {
            return;
        }
        // Reaching this line means at least one row is blocked, so a non-empty deletable list
        // means a mix of deletable and blocked rows.
        boolean hasSuccessAndFailure = !successDeleteRowList.isEmpty();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Long rowId = dataEntity.getDataEntity().getLong("id");
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            // Shown numbers are one-based. Example: blocked index 3 with deletable indexes 0 and 2
            // shifts to 1 and is shown as row 2; with no deletable rows it is shown as index + 1.
            int newRowNumber = hasSuccessAndFailure ?
                    getNewRowIndexAfterSuccessDelete(rowIndex, successDeleteRowList) + 1 : rowIndex + 1;

            // 仅有一行被数据调整单引用时，单独提示
            if (rowDataHasDealList.isEmpty() && rowDataHasUsedByAdjustMap.size() == 1 && rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("\u7b2c%d\u884c\u6570\u636e\u5df2\u88ab\u4f7f\u7528\uff0c\u5982\u9700\u5220\u9664\uff0c\u8bf7\u5148\u5728\u6570\u636e\u8c03\u6574\u5355%s\u4e2d\u5220\u9664\u8be5\u6570\u636e\u3002", "FAFImportDataDeleteValidator_0", "macc-faf-opplugin"),
                        newRowNumber, rowDataHasUsedByAdjustMap.get(rowIndex)));
                return;
            }

            // A processed row gets the processed message even if an adjustment bill also uses it.
            if (rowDataHasDealList.contains(rowIndex)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("%d: \u6570\u636e\u5df2\u88ab\u5904\u7406\u8fc7\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "FAFImportDataDeleteValidator_1", "macc-faf-opplugin"), newRowNumber));
            } else if (rowDataHasUsedByAdjustMap.containsKey(rowIndex)){
                addMessage(dataEntity, String.format(ResManager.loadKDString("%d: \u6570\u636e\u5df2\u88ab\u4f7f\u7528\uff0c\u8bf7\u5148\u5728\u6570\u636e\u8c03\u6574\u5355%s\u4e2d\u5220\u9664\u8be5\u6570\u636e\u3002", "FAFImportDataDeleteValidator_2", "macc-faf-opplugin"), newRowNumber, rowDataHasUsedByAdjustMap.get(rowIndex)));
            }
        }
    }

    /**
     * 部分行可以删除、部分行不能删除时，返回给前端的消息中行号应扣除排在前面的已删除行
     * @param currentRowIndex 0开始
     * @param successDeleteRowList 0开始
     * @return 删除后的行号，从0开始。
     */
    private Integer getNewRowIndexAfterSuccessDelete(int currentRowIndex, List<Integer> successDeleteRowList) {
        // Lowers the index once for each deletable row before it, never going below 0. Example:
        // index 5 with deletable rows [1, 3, 6] gives 3, because 6 lies after it.
        for (Integer successDeleteRowIndex : successDeleteRowList) {
            if (successDeleteRowIndex < currentRowIndex) {
                if (currentRowIndex > 0) {
                    currentRowIndex--;
                }
            }
        }
        return currentRowIndex;
    }

    /**
     * 获取分析模型下数据调整单引用的summaryid，及对应调整单的修改时间和单据编号
     * @param analysisModelId 分析模型id
     * @return summaryid为key的映射，无调整单时为null
     */
    private Map<Long, List<Tuple<Date, String>>> geDataFromAdjust(Long analysisModelId) {
        // Each summaryid maps to one (modifytime, billno) pair per occurrence in a bill, so a
        // summaryid listed in two bills holds two pairs.
        Map<Long, List<Tuple<Date, String>>> result = null;
        QFilter dataAdjustModelFilter = new QFilter("analysismodel", "=", analysisModelId);
        DynamicObjectCollection dataAdjustCol = QueryServiceHelper.query("pa_dataadjust",
                "id,modifytime,billno,adjustjson_tag", dataAdjustModelFilter.toArray());
        if (dataAdjustCol != null && !dataAdjustCol.isEmpty()) {
            result = new HashMap<>(dataAdjustCol.size());
            for (DynamicObject dataAdjust : dataAdjustCol) {
                String adjustJsonTag = dataAdjust.getString("adjustjson_tag");
                String adjustBillNo = dataAdjust.getString("billno");
                Date modifyTime = dataAdjust.getDate("modifytime");
                List<FAFDynamicEntryDTO> entryList =
                        (List<FAFDynamicEntryDTO>) JSON.parseObject(adjustJsonTag, new TypeReference<List<FAFDynamicEntryDTO>>() {});
                for (FAFDynamicEntryDTO dto : entryList) {
                    Object[][] dataArr = dto.getData();
                    if (dataArr == null) {
                        continue;
                    }
                    for (Object[] objects : dataArr) {
                        // 每行最后一列为summaryid
                        String idStrValue = String.valueOf(objects[objects.length - 1]);
                        // Strings of one character or fewer are skipped, so only longer values are
                        // parsed as a summaryid.
                        if (idStrValue != null && idStrValue.length() > 1) {
                            Long summaryId = Long.valueOf(idStrValue);
                            List<Tuple<Date, String>> tupleList = result.computeIfAbsent(summaryId, k -> new ArrayList<>(1));
                            Tuple<Date, String> tuple = Tuple.create(modifyTime, adjustBillNo);
                            tupleList.add(tuple);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds the row index when another row with the same summaryid and a status of -1, -2 or -3 has
     * no creation time or was created after the selected row. The index can be added more than
     * once; callers only test membership.
     */
    private void appendMsgIfDataProcessed(String entityNumber, Long currentId, Long summaryId, Date selectRowCreateTime, Integer rowIndex,
                                          List<Integer> rowDataHasDealList) {
        // 查询同一summaryid下状态为-1、-2、-3的数据
        QFilter summaryIdFilter = new QFilter("summaryid", "=", summaryId)
                .and(new QFilter("datastatus", "in", Arrays.asList(-1,-2,-3)));
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityNumber, "id,createtime", summaryIdFilter.toArray());
        if (dataCol != null && !dataCol.isEmpty()) {
            for (DynamicObject obj : dataCol) {
                // Keeps the selected row from matching itself when it carries one of those
                // statuses.
                if (currentId != obj.getLong("id")) {
                    Date createTime = obj.getDate("createtime");
                    // Example: a selected row created at 09:00 and another row with the same
                    // summaryid created at 10:00 marks the selected row as processed.
                    if (createTime == null || selectRowCreateTime.before(createTime)) {
                        rowDataHasDealList.add(rowIndex);
                    }
                }
            }
        }
    }

}
