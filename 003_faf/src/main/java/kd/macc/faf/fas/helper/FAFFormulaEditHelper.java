/*
 * Drives a formula editor form for indicators: it loads the starting formula from the show
 * parameters, lists the indicators and dimensions that can be picked, edits the formula text at
 * the client cursor, and checks and translates the result. All methods share state through five
 * model fields (formula text, translation, description, validity flag, ordered indicator ids) and
 * the custom parameters systemId, currentIndexId, createOrgId and isRefrenced. Each edit reads the
 * cursor from client view state, rewrites the text, and queues a setTextareaCursorPosition action
 * before storing the new value. translateCurrentFormulaExpression fills the validity flag and id
 * list that buildFormulaResultDTO later reads back, so it should run before the DTO is built.
 */
package kd.macc.faf.fas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.faf.fas.FAFFormulaCalculationDataHelper;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFFormulaResultDTO;
import kd.macc.faf.fas.exception.FAFFormulaTranslationException;

/**
 * 统计分析-指标设置-指标构造-公式编辑表达式构造辅助类.
 *
 */
public class FAFFormulaEditHelper {
    private static final Log logger = LogFactory.getLog(FAFFormulaEditHelper.class);
    public static final String INDEX_ENTRY = "indexentry";
    public static final String DIMENSION_ENTRY = "dimensionentry";
    public static final String PA_FORMULA_CALCULATION = "pa_fasfomulacalculation";
    public static final String TEXT_FORMULA = "text_formula";
    public static final String TEXT_FORMULA_TRANSLATION = "text_formulatranslation";
    public static final String TEXT_DESCRIPTION = "text_description";
    public static final String IS_VALID = "is_valid";
    public static final String INDEX_FORMULA_ARGS = "indexformulaargs";
    /**
     * Maps operator button keys to the single character each one inserts; backSpace also uses
     * these six values, plus a space, as token delimiters.
     */
    public static final Map<String, String> OPERATION_NUMBER_NAME = new HashMap<>(6);

    static {
        OPERATION_NUMBER_NAME.put("button_leftbracket", "(");
        OPERATION_NUMBER_NAME.put("button_rightbracket", ")");
        OPERATION_NUMBER_NAME.put("button_add", "+");
        OPERATION_NUMBER_NAME.put("button_minus", "-");
        OPERATION_NUMBER_NAME.put("button_multiply", "*");
        OPERATION_NUMBER_NAME.put("button_division", "/");
    }

    /**
     * 初始化表达式面板
     *
     * @param view
     */
    public static void initFormulaPanel(IFormView view) {
        // The starting formula and description come from the caller's show parameters, not from
        // the model; a blank formula returns before the try, so the finally block never runs and
        // the model keeps its defaults.
        String formula = (String) view.getFormShowParameter().getCustomParam(TEXT_FORMULA);
        String formulaDesc = (String) view.getFormShowParameter().getCustomParam(TEXT_DESCRIPTION);
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (StringUtils.isBlank(formula)) {
            return;
        }
        String formulaExpressionTranslation = null;
        List<Long> orderedIndexIds = null;
        try {
            formulaExpressionTranslation = FAFFormulaCalculationDataHelper.translateFormulaExpression(formula, systemId);

            orderedIndexIds = FAFIndexBusinessHelper
                    .getOrderedIndexIdsByNumbers(FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formula), systemId);
        } catch (FAFFormulaTranslationException exception) {
            // The cause's message is preferred because it usually carries the specific translation
            // error.
            String message = exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            // Kept so the finally block writes the error text into the translation field even
            // though the method returns here.
            formulaExpressionTranslation = message;
            view.showErrorNotification(message);
            logger.error(message);
            return;
        } catch (Exception exception) {
            String message =
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            throw new KDBizException(message);
        } finally {
            // The finally block runs on every path past the blank check, including both catch
            // paths, so the form always shows the formula and description it was opened with.
            view.getModel().setValue(TEXT_FORMULA, formula);
            view.getModel().setValue(TEXT_FORMULA_TRANSLATION, formulaExpressionTranslation);
            view.getModel().setValue(TEXT_DESCRIPTION, formulaDesc);
            view.getModel().setValue(IS_VALID, true);
            // An empty or unresolved id list is stored as null rather than an empty array, which
            // clears the multi-value field.
            view.getModel().setValue(INDEX_FORMULA_ARGS,
                    orderedIndexIds == null || orderedIndexIds.isEmpty() ? null : orderedIndexIds.toArray());
        }

    }

    /**
     * 初始化指标页签
     * <pre>
     *     1,指标应当去除当前被选中的指标编辑的指标,避免循环引用问题.
     *     2,指标不应当含有当前编辑指标,避免循环引用
     *     3,指标应当是项目过滤出来的
     * </pre>
     *
     */
    public static void initIndexEntry(IFormView view, String searchText) {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Existing rows are cleared first, so a search with no matches leaves the list empty
        // instead of showing stale rows.
        model.deleteEntryData(INDEX_ENTRY);

        QFilter unSelfFilter = null;
        //指标去除当前选中的指标
        long currentIndexId = Long.parseLong((String) view.getFormShowParameter().getCustomParam("currentIndexId"));
        // currentIndexId arrives as a string and parseLong throws if it is absent or not numeric;
        // a value of zero or less, such as for an indicator not yet saved, adds no self-exclusion
        // filters.
        if (currentIndexId > 0) {
            unSelfFilter = new QFilter("id", "!=", currentIndexId);
        }
        QFilter referenceSelfFilter = null;
        //指标的公式与当前编辑的指标进行过滤
        if (currentIndexId > 0) {
            // Drops indicators whose formula directly references the one being edited, so picking
            // one cannot create a two-step cycle such as A uses B while B uses A.
            referenceSelfFilter = new QFilter("indexformulaargs.fbasedataid.id", "!=", currentIndexId);
        }

        //根据项目过滤
        QFilter systemFilter = null;
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", "=", systemId);
        }

        //根据搜索内容过滤指标
        QFilter searchFilter = null;
        if (StringUtils.isNotBlank(searchText)) {
            // The search text matches number or name as a substring, for example "rev" matches
            // both "REV01" and "Net revenue".
            searchFilter = new QFilter("number", "like", "%" + searchText + "%")
                    .or(new QFilter("name", "like", "%" + searchText + "%"));
        }

        // Limits the results to indicators the creating organization may use; createOrgId must
        // also be a numeric string.
        QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter("pa_fasindex",
                Long.parseLong((String) view.getFormShowParameter().getCustomParam("createOrgId")));
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex",
                new QFilter[]{unSelfFilter, referenceSelfFilter, systemFilter, searchFilter, ctrlFilter});
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return;
        }
        // Rows are built in bulk between beginInit and endInit; each row array must follow the
        // order the fields were added: id, number, name, show name.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indexid");
        vs.addField("indexnumber");
        vs.addField("indexname");
        vs.addField("indexshowname");
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : dynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            long id = value.getLong("id");
            String number = value.getString("number");
            String name = value.getString("name");
            // For example, name "Revenue" and number "IDX01" give "Revenue(IDX01)".
            String showName = String.format("%s(%s)", name, number);
            vs.addRow(new Object[]{id, number, name, showName});
        }
        model.batchCreateNewEntryRow(INDEX_ENTRY, vs);
        model.endInit();
        view.updateView(INDEX_ENTRY);
    }

    /**
     * 初始化维度页签
     * <pre>
     *     维度展示策略:指标已设置维度则展示维度,没有则不进行维度展示
     * </pre>
     *
     * @param view 视图
     */
    public static void initDimensionEntry(IFormView view) {
        // 取出公式中引用的指标,计算出公式中设置的维度
        List<DynamicObject> validIndexes = new ArrayList<>(16);
        // Reads the formula currently in the model, so dimensions follow the user's edits rather
        // than the formula the form was opened with.
        String formulaExpression = (String) view.getModel().getValue(TEXT_FORMULA);
        QFilter systemFilter = null;
        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        if (systemId != null) {
            systemFilter = new QFilter("system", "=", systemId);
        }
        // With no systemId, the filter is null and indicators from every system are loaded.
        Map<Object, DynamicObject> idDynamicMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex", new QFilter[]{systemFilter});
        // Collectors.toMap throws IllegalStateException when two loaded indicators share a number,
        // so numbers must be unique within the loaded set.
        Map<String, DynamicObject> numberDynamicMap = idDynamicMap.values().stream().collect(Collectors.toMap(dy ->
                dy.getString("number"), dy -> dy));
        if (StringUtils.isNotBlank(formulaExpression)) {
            List<String> variateNumberInFormula =
                    FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression);
            for (String variateNumber : variateNumberInFormula) {
                // 公式中的指标变量未必存在,所以应当判空
                DynamicObject index = numberDynamicMap.get(variateNumber);
                if (index != null) {
                    validIndexes.add(index);
                }
            }
        }
        // If the formula is blank or names no known indicator, an empty id array is passed and the
        // entry ends up empty.
        List<DynamicObject> retainDimensions =
                FAFIndexBusinessHelper.loadAllDimensions(validIndexes.stream().map(dy -> dy.getLong("id")).toArray());

        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        // Clearing happens before the emptiness check, so removing every indicator from the
        // formula also removes the dimension rows shown earlier.
        model.deleteEntryData(DIMENSION_ENTRY);
        if (CollectionUtils.isEmpty(retainDimensions)) {
            return;
        }
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dimensionid");
        vs.addField("dimensionnumber");
        vs.addField("dimensionshowname");
        for (DynamicObject retainDimension : retainDimensions) {
            long id = retainDimension.getLong("id");
            String number = retainDimension.getString("number");
            String showName = String.format("%s(%s)", retainDimension.getString("name"), number);
            vs.addRow(new Object[]{id, number, showName});
        }
        model.batchCreateNewEntryRow(DIMENSION_ENTRY, vs);
        model.endInit();
        view.updateView(DIMENSION_ENTRY);
    }

    /**
     * 指标已被引用时,内容面板不可编辑且隐藏确定按钮
     *
     * @param view
     */
    public static void setVisibleAndEnableByStatus(IFormView view) {
        // Only a form opened from a parent view is checked for the referenced state.
        IFormView parentView = view.getParentView();
        if (parentView == null) {
            return;
        }
    /*
    这里是针对已引用之后的处理
     */
        if ("true".equals(view.getFormShowParameter().getCustomParam("isRefrenced"))) {
            // Only the string value "true" of isRefrenced locks the content panel and hides the OK
            // button.
            view.setEnable(false, "contentpanel");
            view.setVisible(false, "btnok");
        }
    }

    /**
     * 根据点击的元素更新文本框的内容
     *
     * @param view 视图
     * @param controlKey 公式文本框控件标识
     * @param insertStr 需要插入的字符或者字符串
     */
    public static void buildFormulaExpressionByClick(IFormView view, String controlKey, String insertStr) {
        // Defaults to the end of the formula when the client reports no cursor position.
        int currentIndex = getFormulaExpressionCursorIndex(view, controlKey, TEXT_FORMULA);

        String formulaExpressionStr = (String) view.getModel().getValue(TEXT_FORMULA);

        if (StringUtils.isBlank(formulaExpressionStr)) {
            // An empty formula is simply replaced by the inserted text, and the cursor is ignored.
            formulaExpressionStr = insertStr;
        } else {
            StringBuilder sb = new StringBuilder();
            // Splits the text at the cursor and inserts the new text with a leading space, for
            // example "A+B" with the cursor at 1 and "*" gives "A *+B" before formatting.
            for (int i = 0; i < currentIndex; i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            insertStr = ' ' + insertStr;
            sb.append(insertStr);
            for (int i = currentIndex; i < formulaExpressionStr.length(); i++) {
                sb.append(formulaExpressionStr.charAt(i));
            }
            formulaExpressionStr = sb.toString();
        }

        // Formatting may change the spacing, so the cursor target is taken from the formatted
        // string's length, not from the raw one.
        String formatFormulaExpression = FAFFormulaCalculationDataHelper.formatFormulaExpression(formulaExpressionStr);
        Map<String, Object> cursorMap = new HashMap<>(16);
        cursorMap.put("cursorIndex", formatFormulaExpression.length());
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        //每次添加之后，焦点定位在整个表达式的末尾
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        // The cursor action is queued before the value is set, so the client applies both in the
        // same response.
        view.getModel().setValue(TEXT_FORMULA, formatFormulaExpression);
    }

    /**
     * 获取表达式编辑区的光标位置,适用于文本框控件
     *
     * @param view 视图
     * @param controlKey 公式文本框控件标识
     * @param formulaNumber 公式标识
     * @return 光标位置
     */
    private static int getFormulaExpressionCursorIndex(IFormView view, String controlKey, String formulaNumber) {
        // The fallback position is the text length, or 0 for blank text.
        String formulaStr = (String) view.getModel().getValue(formulaNumber);
        int cursorIndex = StringUtils.isBlank(formulaStr) ? 0 : formulaStr.length();
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(controlKey);

        // Client state is either a map with a nested "focus" map keyed by field, or a flat map
        // holding that key; when "focus" exists but lacks the key, the flat entry is not
        // consulted.
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map) listPostData;
            if (map.get("focus") != null) {
                Map<String, Object> focus = (Map<String, Object>) map.get("focus");
                if (focus.get(formulaNumber) != null) {
                    // The cast expects the client to send an Integer; any other numeric type would
                    // fail here.
                    cursorIndex = (int) focus.get(formulaNumber);
                }
            } else if (map.get(formulaNumber) != null) {
                cursorIndex = (int) map.get(formulaNumber);
            }
        }
        return cursorIndex;
    }

    /**
     * 刷新表达式,移除一个字符或者一个字符串
     *
     * @param view 视图
     * @param buttonKey 控件标识
     */
    public static void backSpace(IFormView view, String buttonKey) {
        // Deletes the range from the token start to the cursor, or to the token end when the
        // cursor sits inside a token.
        int currentIndex = getFormulaExpressionCursorIndex(view, buttonKey, TEXT_FORMULA);
        String formulaExpression = (String) view.getModel().getValue(TEXT_FORMULA);
        if (StringUtils.isBlank(formulaExpression)) {
            return;
        }
        // Delimiters are compared as one-character strings, which is why each char below is
        // concatenated with "".
        Set<String> haltSingleStrSet = new HashSet<>(16);
        haltSingleStrSet.add(" ");
        haltSingleStrSet.addAll(OPERATION_NUMBER_NAME.values());

        int substrEndPos = currentIndex;
        // getSubStartPos gives the start of the token or operator just left of the cursor.
        int substrStartPos = getSubStartPos(formulaExpression, currentIndex, haltSingleStrSet);

        if (currentIndex != formulaExpression.length()) {
            char currentChar = formulaExpression.charAt(currentIndex);
            // Only when the cursor sits strictly inside a token (neither neighbour is a delimiter)
            // does the end extend to the next delimiter or the end of the text. For example, in "A
            // + IDX01 * B" with the cursor at 7, the end becomes 9 and the start 4, leaving "A +
            // * B" with the cursor at 4.
            if (currentIndex != 0 && !haltSingleStrSet.contains(currentChar + "")
                    && !haltSingleStrSet.contains(formulaExpression.charAt(currentIndex - 1) + "")) {
                int latelyHaltStrPos = haltSingleStrSet.stream().mapToInt(str -> formulaExpression.indexOf(str,
                        currentIndex)).filter(index -> index >= 0).min().orElse(-1);
                substrEndPos = latelyHaltStrPos != -1 ? latelyHaltStrPos : formulaExpression.length();
            }
        }
        // When the cursor directly follows an operator, for example at 3 in "A + B", the start is
        // 2 and only "+" is removed, giving "A  B".
        String newFormulaExpression =
                formulaExpression.substring(0, substrStartPos) + formulaExpression.substring(substrEndPos);
        Map<String, Object> cursorMap = new HashMap<>(16);
        cursorMap.put("cursorIndex", substrStartPos);
        cursorMap.put("ctrlKey", TEXT_FORMULA);
        IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        proxy.addAction("setTextareaCursorPosition", cursorMap);
        view.getModel().setValue(TEXT_FORMULA, newFormulaExpression);
    }

    /**
     * Scans left from the cursor in two passes and returns the index where deletion should begin;
     * at cursor 0 it returns 0.
     */
    private static int getSubStartPos(String formulaExpression, int currentIndex, Set<String> haltSingleStrSet) {
        int substrStartPos = 0;
        // First pass skips spaces directly left of the cursor and stops on the nearest non-space;
        // if everything to the left is a space, it ends at 0.
        for (int pos = currentIndex - 1; pos >= 0; pos--) {
            substrStartPos = pos;
            if (' ' != formulaExpression.charAt(pos)) {
                break;
            }
        }
        // Second pass walks back over non-delimiter characters to the token start; if the stop
        // character is itself an operator, the start stays on it so just that operator is removed.
        for (int pos = substrStartPos; pos >= 0; pos--) {
            if (!haltSingleStrSet.contains(formulaExpression.charAt(pos) + "")) {
                substrStartPos = pos;
            } else {
                break;
            }
        }
        return substrStartPos;
    }

    /**
     * 公式是否发生了变动
     *
     * @param view 视图
     * @return 是否发生改变标识
     */
    public static boolean formulaIsChanged(IFormView view) {
        String originFormatFormula;
        String currentFormatFormula;
        try {
            // Both formulas are formatted before comparing, so differences in spacing alone do not
            // count as a change.
            originFormatFormula = FAFFormulaCalculationDataHelper
                    .formatFormulaExpression((String) view.getFormShowParameter().getCustomParam(TEXT_FORMULA));
            currentFormatFormula = FAFFormulaCalculationDataHelper
                    .formatFormulaExpression((String) view.getModel().getValue(TEXT_FORMULA));
        } catch (FAFFormulaTranslationException formulaTranslationException) {
            // A formula that cannot be formatted is reported as changed.
            return true;
        }
        return !StringUtils.equals(originFormatFormula, currentFormatFormula);
    }

    /**
     * 构建公式结果DTO对象
     *
     * @param model 数据模型
     * @return FAFFormulaResultDTO 公式结果DTO
     */
    public static FAFFormulaResultDTO buildFormulaResultDTO(IDataModel model) {
        // Values are copied as they stand in the model; the validity flag is not read here, so
        // callers must check it themselves.
        String formula = (String) model.getValue(TEXT_FORMULA);
        String formulaTranslation = (String) model.getValue(TEXT_FORMULA_TRANSLATION);
        String description = (String) model.getValue(TEXT_DESCRIPTION);
        DynamicObjectCollection indexFormulaArgs = (DynamicObjectCollection) model.getValue(INDEX_FORMULA_ARGS);
        FAFFormulaResultDTO formulaExpressionResultDTO = new FAFFormulaResultDTO();
        formulaExpressionResultDTO.setFormulaExpress(formula);
        formulaExpressionResultDTO.setFormulaExpressTranslationDesc(formulaTranslation);
        formulaExpressionResultDTO.setDesc(description);
        formulaExpressionResultDTO.setIndexArgs(indexFormulaArgs);
        return formulaExpressionResultDTO;
    }

    /**
     * 当前表达式公式构造校验和计算
     *
     * @param view 视图
     */
    public static void translateCurrentFormulaExpression(IFormView view) {
        IDataModel model = view.getModel();
        String formulaExpression = (String) model.getValue(TEXT_FORMULA);

        Long systemId = (Long) view.getFormShowParameter().getCustomParam("systemId");
        // A blank formula is marked invalid and its ids and translation are cleared, so stale
        // results from an earlier formula do not remain.
        if (StringUtils.isBlank(formulaExpression)) {
            model.setValue(IS_VALID, false);
            model.setValue(INDEX_FORMULA_ARGS, null);
            model.setValue(TEXT_FORMULA_TRANSLATION, "");
            return;
        }
        try {

            // Translation runs before id resolution; if it throws, no ids are looked up and the
            // validity flag is never set to true.
            String translateFormulaExpression =
                    FAFFormulaCalculationDataHelper.translateFormulaExpression(formulaExpression, systemId);
            List<Long> orderedIndexIdsByNumbers =
                    FAFIndexBusinessHelper.getOrderedIndexIdsByNumbers(FAFFormulaCalculationDataHelper.getVariateNumberInFormula(formulaExpression),
                            systemId);
            model.setValue(IS_VALID, true);
            model.setValue(INDEX_FORMULA_ARGS, orderedIndexIdsByNumbers.toArray());
            model.setValue(TEXT_FORMULA_TRANSLATION, translateFormulaExpression);

        } catch (FAFFormulaTranslationException exception) {
            // The error message takes the translation's place, so the user sees why the formula is
            // rejected.
            String translatedFormulaExpression =
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage();
            model.setValue(IS_VALID, false);
            model.setValue(INDEX_FORMULA_ARGS, null);
            model.setValue(TEXT_FORMULA_TRANSLATION, translatedFormulaExpression);
            logger.error(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        } catch (Exception exception) {
            model.setValue(IS_VALID, false);
            model.setValue(INDEX_FORMULA_ARGS, null);
            // Any other failure shows a localized syntax-error text, with "\r\n" filling its
            // placeholder to break the line.
            model.setValue(TEXT_FORMULA_TRANSLATION, String.format(ResManager
                            .loadKDString("语法错误:%s表达式语法存在错误,解析失败",
                                    "FAFFormulaEditHelper_0", "macc-faf-formplugin"),
                    "\r\n"));
            logger.error(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }
}
