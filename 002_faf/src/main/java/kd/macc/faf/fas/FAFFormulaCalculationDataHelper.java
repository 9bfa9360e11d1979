/*
 * Validates a formula written with index codes and rewrites it with index names.
 * translateFormulaExpression first trial-calculates the formula to catch syntax errors, then uses
 * getVariateNumberInFormula to collect the variable codes. It loads the matching pa_fasindex
 * records of the given system, normalizes spacing with formatFormulaExpression and swaps each code
 * for its name. Parse errors and unknown or nameless codes all surface as
 * FAFFormulaTranslationException.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.fas.exception.FAFFormulaTranslationException;
import kd.macc.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.faf.fas.formula.ParseException;
import kd.macc.faf.fas.formula.Token;

public class FAFFormulaCalculationDataHelper {

    /**
     * 计算公式转换：将公式中的指标编码替换为指标名称
     *
     * @param formulaExpression 公式
     * @param systemId 体系id
     * @return 以指标名称表示的公式
     * @throws FAFFormulaTranslationException 公式不合法时抛出
     */
    public static String translateFormulaExpression(String formulaExpression, Long systemId) throws FAFFormulaTranslationException {
        if (StringUtils.isBlank(formulaExpression)) {
            return "";
        }

        try {
            // Parse or evaluation failures (ParseException or any Error) are reported with the
            // cause's message when there is one, otherwise with the exception's own message.
            FormulaCalculatorHelper.tryCalculate(formulaExpression);
        } catch (Error | ParseException exception) {
            throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("语法错误:%1$s%2$s", "FAFFormulaCalculationDataHelper_0", "macc-faf-business", new Object[0]), "\r\n",
                    exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage()));
        }

        //校验用到的指标存在性
        List<String> validIndexNumberList = getVariateNumberInFormula(formulaExpression);

        QFilter numberFilter = new QFilter("number", QCP.in, validIndexNumberList);
        QFilter systemFilter = new QFilter("system", QCP.equals, systemId);
        Map<Object, DynamicObject> idDynamicMap = BusinessDataServiceHelper.loadFromCache("pa_fasindex", new QFilter[]{numberFilter, systemFilter});
        // Records are keyed by code; Collectors.toMap throws IllegalStateException if two loaded
        // records share a code.
        Map<String, DynamicObject> numberDynamicMap = idDynamicMap.values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));

        // 公式中指标个数
        int i = 1;
        // 公式中是否包含指标
        boolean existIndexNumber = false;
        // 缺失的指标或不是指标的编码
        List<String> nonIndexNumberList = new ArrayList<>();
        // 临时存放指标编码和名称的对应关系
        Map<String, String> tempVariables = new HashMap<>(validIndexNumberList.size());

        //空格修复一下，可能用户不小心加一个相邻指标编号加一个空格,这个空格是用来区分了指标编码
        formulaExpression = formatFormulaExpression(formulaExpression);

        String expressionDesc = formulaExpression;
        // 按编码长度降序替换，避免短编码替换掉长编码的一部分
        List<String> sortedIndexNumberList = new ArrayList<>(validIndexNumberList);
        // Worked example: "A1+A12" with names Sales and Cost. A12 becomes ###1###, then A1 becomes
        // ###2###, giving "###2### + ###1###", and the final loop yields "Sales + Cost".
        sortedIndexNumberList.sort((a, b) -> b.length() - a.length());
        for (String indexNumber : sortedIndexNumberList) {
            DynamicObject index = numberDynamicMap.get(indexNumber);
            if (index != null && StringUtils.isNotBlank(index.getString("name"))) {
                // Codes are first swapped for numbered placeholders rather than names, so a name
                // that happens to contain another code is not rewritten by a later pass. The ###
                // delimiters keep ###1### from matching inside ###11###.
                String tempVariable = String.format("###%s###", i);
                tempVariables.put(tempVariable, index.getString("name"));
                expressionDesc = expressionDesc.replace(indexNumber, tempVariable);
                existIndexNumber = true;
                i++;
            } else {
                // Codes with no record in the system, or whose record has a blank name, are
                // collected and reported together in one exception.
                nonIndexNumberList.add(indexNumber);
            }
        }
        if (!CollectionUtils.isEmpty(nonIndexNumberList)) {
            throw new FAFFormulaTranslationException(String.format(ResManager.loadKDString("语法错误:%1$s存在不合法参数 (%2$s)", "FAFFormulaCalculationDataHelper_1", "macc-faf-business", new Object[0]), "\r\n",
                    String.join("，", nonIndexNumberList)));
        }

        // Reached only when every code resolved; it fails when the formula has no variables at
        // all, e.g. "1+2".
        if (!existIndexNumber) {
            throw new FAFFormulaTranslationException(
                    String.format(ResManager.loadKDString("语法错误:%s不支持纯常量公式计算", "FAFFormulaCalculationDataHelper_2", "macc-faf-business", new Object[0]), "\r\n"));
        }

        for (Map.Entry<String, String> stringStringEntry : tempVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(stringStringEntry.getKey(), stringStringEntry.getValue());
        }

        return expressionDesc;
    }

    /**
     * 将公式按词法单元以空格重新拼接
     *
     * @param formulaExpression 公式
     * @return 格式化后的公式，结果长度不小于500时返回原公式
     */
    public static String formatFormulaExpression(String formulaExpression) {
        if (StringUtils.isBlank(formulaExpression)) {
            return "";
        }

        List<Token> tokens;
        try {
            tokens = FormulaCalculatorHelper.resolveFormulaAsTokenList(formulaExpression);
        } catch (ParseException | Error e) {
            throw new FAFFormulaTranslationException(String.format(
                    ResManager.loadKDString("公式解析异常,格式化失败 : %s", "FAFFormulaCalculationDataHelper_3", "macc-faf-business", new Object[0]),
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }

        // Tokens are rejoined with single spaces, e.g. tokens A1, +, B2 give "A1 + B2", so
        // adjacent codes are split apart before substring replacement.
        String formatFormulaExpression = tokens.stream().map(token -> token.image).collect(Collectors.joining(" "));

        //字符串长度超长了，也不给你调接口修复了
        return formatFormulaExpression.length() >= 500 ? formulaExpression : formatFormulaExpression;
    }

    /**
     * 获取公式中的变量编码集合
     * example: formulaExpression=indexNumber1 + indexNumber2 (除去运算符和括号)
     *
     * @param formulaExpression 公式
     * @return 去重后的变量编码集合
     */
    public static List<String> getVariateNumberInFormula(String formulaExpression) {
        // Blank input yields an empty mutable list. Otherwise the variable tokens' text is
        // returned de-duplicated, in order of first appearance, e.g. "A1+B2*A1" gives [A1, B2].
        if (StringUtils.isBlank(formulaExpression)) {
            return new ArrayList<>();
        }

        List<Token> tokens;
        try {
            tokens = FormulaCalculatorHelper.resolveFormulaAsTokenList(formulaExpression);
        } catch (ParseException | Error e) {
            throw new FAFFormulaTranslationException(String.format(
                    ResManager.loadKDString("公式解析异常,获取公式中的变量编码集合失败 : %s", "FAFFormulaCalculationDataHelper_4", "macc-faf-business", new Object[0]),
                    e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
        }

        // 6 为变量类型的词法单元
        return tokens.stream()
                .filter(token -> token.kind == 6)
                .map(variateToken -> variateToken.image)
                .distinct()
                .collect(Collectors.toList());
    }

}
