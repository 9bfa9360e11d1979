/*
 * Builds the report's column list from the fields of the analysis model. The preset columns passed
 * in are kept only if they apply to the model, and columns for model fields not yet present are
 * appended. fAFReportAnalysisModel must be set before getColumns is called, otherwise a
 * KDBizException is thrown. Enumeration dimensions become combo columns with one item per entry.
 * Measures become right-aligned text columns, and all other fields plain text columns.
 */
package kd.macc.faf.datareview;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.macc.faf.enums.DimensionTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

public abstract class FAFListColumns extends AbstractReportListDataPlugin {

    /**
     * Preset period, org, account and date-range columns; each survives only when the model's
     * field numbers include its key.
     */
    private final String[] existNumbers = new String[]{"report_period_number", "report_period_name",
            "report_org_number", "report_org_name", "report_account_number", "report_account_name", "report_daterange"};

    /**
     * Preset columns whose caption is replaced by the matching model field's name.
     */
    private final String[] useDimName = new String[]{"report_daterange"};


    /**
     * 分析模型
     */
    FAFReportAnalysisModel fAFReportAnalysisModel = null;

    @Override
    public final List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) {
        if (fAFReportAnalysisModel == null) {
            throw new KDBizException(ResManager.loadKDString("查询条件未初始化，请联系管理员", "FAFListColumns_0", "macc-faf-formplugin"));
        }
        Set<String> containKey = new HashSet<>(columns.size());
        List<AbstractReportColumn> finallyColumns = new ArrayList<>(columns.size());

        List<FAFReportAnalysisModel.Field> selectFields2List = fAFReportAnalysisModel.getColumnNumbers();
        // Enumeration-type dimensions keyed by number, used to pick combo columns below; toMap
        // throws IllegalStateException if two fields share a number.
        Map<String, FAFReportAnalysisModel.Dimension> enums = selectFields2List.stream()
                .filter(p -> p instanceof FAFReportAnalysisModel.Dimension)
                .map(p -> (FAFReportAnalysisModel.Dimension) p)
                .filter(p -> p.dimensionTypeEnum == DimensionTypeEnum.DENUMS)
                .collect(Collectors.toMap(FAFReportAnalysisModel.Field::getNumber, p -> p));
        Map<String, String> collect = selectFields2List.stream()
                .collect(Collectors.toMap(FAFReportAnalysisModel.Field::getNumber, FAFReportAnalysisModel.Field::getName));

        // Only ReportColumn entries are kept. Every key seen goes into containKey even when the
        // column is then skipped, so it is never appended again below.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                String fieldKey = ((ReportColumn) column).getFieldKey();
                containKey.add(fieldKey);
                if (ArrayUtils.contains(existNumbers, fieldKey)) {
                    if (!collect.containsKey(fieldKey)) {
                        continue;
                    }
                }
                // 日期范围的列使用维度名称作为标题
                if (ArrayUtils.contains(useDimName, fieldKey) && collect.containsKey(fieldKey)) {
                    column.setCaption(new LocaleString(collect.get(fieldKey)));
                }
                finallyColumns.add(column);
            }
        }

        // Model fields with no matching preset column are appended in model order. Enum dimensions
        // get one combo item per entry, with the entry number as value and the entry name as
        // caption.
        selectFields2List.forEach((p) -> {
            String number = p.getNumber();
            String name = p.getName();
            boolean measure = false;
            if (p instanceof FAFReportAnalysisModel.Measure) {
                measure = true;
            }
            if (!containKey.contains(number)) {
                if (enums.containsKey(number)){
                    List<FAFReportAnalysisModel.Field> entry = enums.get(number).entry;
                    List<ValueMapItem> valueMapItems = entry.stream()
                            .map((x) -> new ValueMapItem(null, x.number, new LocaleString(x.name)))
                            .collect(Collectors.toList());
                    finallyColumns.add(this.addComboReportColumn(number, name ,valueMapItems));
                }else {
                    finallyColumns.add(this.addReportColumn(number, name, measure));
                }
            }
        });

        return finallyColumns;
    }

    private ReportColumn addReportColumn(String columnKey, String columnCaption, boolean isMeasure) {
        ReportColumn col = new ReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));

        if (isMeasure) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setTextAlign("right");
            col.setStyle(cellStyle);
        }
        col.setFieldType("text");
        return col;
    }

    private ReportColumn addComboReportColumn(String columnKey, String columnCaption, List<ValueMapItem> valueMapItems) {
        ComboReportColumn col = new ComboReportColumn();
        col.setFieldKey(columnKey);
        col.setCaption(new LocaleString(columnCaption));
        // An empty or null entry list leaves the combo without items rather than setting an empty
        // list.
        if (!CollectionUtils.isEmpty(valueMapItems)){
            col.setComboItems(valueMapItems);
        }
        CellStyle cellStyle = new CellStyle();
        cellStyle.setTextAlign("right");
        col.setStyle(cellStyle);
        col.setFieldType("combofield");
        return col;
    }


}
