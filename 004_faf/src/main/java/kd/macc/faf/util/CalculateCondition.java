/*
 * Turns the conditional value rules of one entity into two runnable parts: a script of if-blocks
 * that returns the index of the first rule whose filter matches, and one formula per rule whose
 * field names carry their full entry path. parseProperty fills the per-rule formulas and also
 * collects every field that filters and formulas read, so a caller can build the variable map. It
 * must run before getCalculateExpress. Both the script and the field set are cached in the
 * instance after they are first built.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRValByCondition;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.util.StringUtils;

public class CalculateCondition {
    private String entityNumber;
    private CRValByConditions crValByConditions;

    private String conditionScript;
    private MainEntityType billEntity;

    /**
     * One formula per rule, in rule order, so index i matches the value returned by the i-th
     * if-block of conditionScript.
     */
    private List<String> expressList;

    /**
     * Qualified names of the fields read by filters and formulas; a non-empty set means parsing
     * has already run.
     */
    private Set<String> fieldSet;

    /**
     * Leaves billEntity null; only the other two constructors load it, and filterToExpress and
     * parseProperty need it.
     */
    public CalculateCondition() {
        expressList = new ArrayList<>(2);
        fieldSet = new HashSet<>(2);
    }

    public CalculateCondition(String entityNumber, CRValByConditions crValByConditions) {
        this.entityNumber = entityNumber;
        this.crValByConditions = crValByConditions;
        this.billEntity = EntityMetadataCache.getDataEntityType(entityNumber);
        expressList = new ArrayList<>(2);
        fieldSet = new HashSet<>(2);
    }

    public CalculateCondition(String entityNumber, String formulaStr) {
        this.entityNumber = entityNumber;
        // The formula string is JSON that deserializes into the rule set.
        this.crValByConditions = SerializationUtils.fromJsonString(formulaStr, CRValByConditions.class);
        this.billEntity = EntityMetadataCache.getDataEntityType(entityNumber);
        expressList = new ArrayList<>(2);
        fieldSet = new HashSet<>(2);

    }

    /**
     * Builds the script only once and returns at once on later calls; with no rules
     * conditionScript stays null. Example: two rules give "if (e0) {\n   return 0;\n}\nif (e1) {\n
     * return 1;\n}\n", so the first matching rule's index comes back, and nothing is returned when
     * none match.
     */
    public void tranCondition() {
        if (StringUtils.isNotEmpty(conditionScript)) {
            return;
        }
        List<CRValByCondition> conditionList = crValByConditions.getItems();
        if (conditionList == null || conditionList.isEmpty()) {
            return;
        }
        StringBuilder scriptBuilder = new StringBuilder();
        int i = 0;
        for (CRValByCondition item : conditionList) {
            CRCondition condition = item.getCondition();
            // Each rule's filter is turned into a boolean expression by ScriptBuilder, resolved
            // against billEntity.
            String express = filterToExpress(condition.getFilterCondition());
            String ifStm = String.format("if (%s) {\n   return %d;\n}\n", express, i);
            scriptBuilder.append(ifStm);
            i++;
        }
        conditionScript = scriptBuilder.toString();

    }

    public String filterToExpress(FilterCondition filterCondition) {
        ScriptBuilder scriptBuilder = new ScriptBuilder(billEntity, filterCondition);
        ScriptBuilder.ValueAndDesc buildScripts = scriptBuilder.buildScript();
        return buildScripts.getValue();
    }


    /**
     * Returns the cached set when it is filled. Otherwise, for each rule, it adds the qualified
     * names of the filter fields and of the variables in the rule's formula, and rewrites the
     * formula so that each bare variable becomes its qualified name in parentheses.
     */
    public Set<String> parseProperty() {
        List<CRValByCondition> conditionList = crValByConditions.getItems();
        if (conditionList == null || conditionList.isEmpty()) {
            return fieldSet;
        }
        if (!fieldSet.isEmpty()) {
            return fieldSet;
        }
        Map<String, IDataEntityProperty> allFields = billEntity.getAllFields();
        for (CRValByCondition item : conditionList) {
            CRCondition condition = item.getCondition();
            FilterCondition filter = condition.getFilterCondition();
            List<SimpleFilterRow> list = filter.getFilterRow();
            for (SimpleFilterRow filterRow : list) {
                String filterName = suppertEntry(filterRow.getFieldName(), allFields);
                fieldSet.add(filterName);
            }
            String expression = item.getFormula().getExpression();
            String[] scriptFieldArray = FormulaEngine.extractVariables(expression);
            for (String scriptField : scriptFieldArray) {
                String fullFieldName = suppertEntry(scriptField, allFields);
                fieldSet.add(fullFieldName);
                if (!fullFieldName.equals(scriptField)) {
                    // Example: for field "amount" on entry "entryentity", "amount*2" becomes
                    // "(entryentity.amount)*2". The lookbehind and lookahead keep the match out of
                    // longer names and dotted paths, such as "amount2" or "x.amount".
                    expression = expression.replaceAll("(?<![\\w.])" + Pattern.quote(scriptField) + "(?![\\w.])",
                            Matcher.quoteReplacement('(' + fullFieldName + ')'));
                }
            }
            // Added in rule order so that getCalculateExpress(i) lines up with the script's return
            // value i.
            expressList.add(expression);
        }

        return fieldSet;
    }

    /**
     * Looks up the part before the first dot among billEntity's fields and prefixes the name of
     * the entry that owns it. It also prefixes that entry's parent when the parent is not the main
     * entity. Example: "qty" on subentry "sub" under entry "entry" gives "entry.sub.qty", while a
     * header field comes back unchanged. A name not found in allFields leaves property null, so
     * getParent throws NullPointerException.
     */
    private String suppertEntry(String field, Map<String, IDataEntityProperty> allFields) {
        String metaField = field;
        if (field.indexOf(".") > 0) {
            metaField = field.substring(0, field.indexOf("."));
        }
        IDataEntityProperty property = allFields.get(metaField);
        IDataEntityType parent = property.getParent();
        if (!entityNumber.equals(parent.getName())) {
            metaField = parent.getName() + "." + field;
            IDataEntityType grandParent = parent.getParent();
            if (!entityNumber.equals(grandParent.getName())) {
                metaField = grandParent.getName() + "." + metaField;
            }
        } else {
            metaField = field;
        }
        return metaField;
    }

    /**
     * Throws IndexOutOfBoundsException when parseProperty has not yet run or the index is beyond
     * the number of rules.
     */
    public String getCalculateExpress(int index) {
        String express = expressList.get(index);
        return express;
    }


    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setCrValByConditions(CRValByConditions crValByConditions) {
        this.crValByConditions = crValByConditions;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public CRValByConditions getCrValByConditions() {
        return crValByConditions;
    }

    public String getConditionScript() {
        return conditionScript;
    }

    public MainEntityType getBillEntity() {
        return billEntity;
    }
}
