/*
 * Models an index defined by a formula whose arguments are other indexes, some of them formula
 * indexes themselves. getFlatElementaryIndexFormula rewrites the formula recursively. Each
 * formula-based argument is replaced by its own flattened formula in parentheses, so only
 * elementary index numbers remain, and the result is cached. getAllAggregateProcess exposes the
 * entries of getElementaryIndexMap as aggregate processes.
 */
package kd.macc.faf.fas.index.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IFormulaProcess;

/**
 * 组合指标
 */
public class FAFCompositeIndex extends FAFIndex implements IFormulaProcess {

    private static final long serialVersionUID = 1L;

    /**
     * The set is final. setDependencyIndex adds to it instead of replacing it, so repeated calls
     * accumulate entries.
     */
    private final Set<Object> dependencyIndex = new HashSet<>();

    private String indexformula;

    private List<FAFIndex> indexformulaargs;

    private String flatElementaryIndexFormula;

    public Set<Object> getDependencyIndex() {
        return dependencyIndex;
    }

    public void setDependencyIndex(Set<Object> dependencyIndex) {
        this.dependencyIndex.addAll(dependencyIndex);
    }

    public FAFCompositeIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    @Override
    public String getIndexformula() {
        return indexformula;
    }

    public void setIndexformula(String indexformula) {
        this.indexformula = indexformula;
    }

    @Override
    public List<FAFIndex> getIndexformulaargs() {
        return indexformulaargs;
    }

    @Override
    public List<IAggregateProcess> getAllAggregateProcess() {
        // Every value in the elementary index map is cast to FAFElementaryIndex. Any other value
        // type fails here with a ClassCastException.
        return getElementaryIndexMap()
                .values()
                .stream()
                .map(fasIndex -> (FAFElementaryIndex)fasIndex)
                .collect(Collectors.toList());
    }

    public void setIndexformulaargs(List<FAFIndex> indexformulaargs) {
        this.indexformulaargs = indexformulaargs;
    }


    /**
     * 获取组合指标碾平后对应的基础指标公式
     */
    @Override
    public String getFlatElementaryIndexFormula() {
        // The cache is used only once it is non-blank. A blank or null result is recomputed on
        // every call.
        if (StringUtils.isNotBlank(flatElementaryIndexFormula)) {
            return flatElementaryIndexFormula;
        }

        flatElementaryIndexFormula = flatCompositeIndexToElementaryIndexes(this);
        return flatElementaryIndexFormula;
    }

    private String flatCompositeIndexToElementaryIndexes(FAFCompositeIndex compositeIndex) {
        // Each formula index reached in the tree needs a non-null formula and argument list.
        // Elementary arguments are left in the formula as their numbers.
        String indexFormula = compositeIndex.getIndexformula();
        List<FAFIndex> indexFormulaArgs = compositeIndex.getIndexformulaargs();

        // 存储公式中变量名称对应的变量公式
        HashMap<String, String> tempVarFormulaM = new HashMap<>();
        // The placeholder counter is local to each call, so nested calls start again at 1. They
        // cannot clash, because each nested result has all of its placeholders replaced before it
        // is returned.
        int i = 1;
        for (FAFIndex indexFormulaArg : indexFormulaArgs) {
            String indexNumber = indexFormulaArg.getOriginalIndexNumber();
            if (indexFormulaArg instanceof FAFCompositeIndex){
                String elementaryIndexesFormula =
                        flatCompositeIndexToElementaryIndexes((FAFCompositeIndex) indexFormulaArg);
                // A numbered placeholder is inserted first, rather than the sub-formula itself.
                // This keeps later arguments' replacements from matching text inside a sub-formula
                // that was already inserted.
                String formulaPlaceHolder = String.format("###%s###", i++);
                // Only whole occurrences of the number match. The lookarounds reject a
                // neighbouring letter, digit, underscore or dot, with (?U) making \w
                // Unicode-aware, and Pattern.quote matches the number literally. For number A1,
                // "A1+A10" becomes "###1###+A10".
                indexFormula = indexFormula.replaceAll(
                        "(?U)(?<![\\w.])" + Pattern.quote(indexNumber) + "(?![\\w.])", formulaPlaceHolder);

                tempVarFormulaM.put(formulaPlaceHolder, String.format("(%s)", elementaryIndexesFormula));
            }
        }
        // The second pass swaps each placeholder for its parenthesised sub-formula. For X = C1*2
        // with C1 = E1+E2, "###1###*2" becomes "(E1+E2)*2".
        for (Map.Entry<String, String> varFormulaEntry : tempVarFormulaM.entrySet()) {
            indexFormula = indexFormula.replace(varFormulaEntry.getKey(), varFormulaEntry.getValue());
        }
        return indexFormula;
    }
}
