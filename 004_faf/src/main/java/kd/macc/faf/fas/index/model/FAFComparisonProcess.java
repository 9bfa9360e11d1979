/*
 * Holds comparison settings for a tree of index objects. The comparison type list is read from the
 * root node, while each instance keeps its own link map keyed by comparison code.
 * getComparisonMetaList turns the type names into distinct metadata codes, only for types that
 * need a comparison.
 */
package kd.macc.faf.fas.index.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IComparison;

public abstract class FAFComparisonProcess implements IComparison {

    private static final long serialVersionUID = 1L;
    private List<String> comparisonTypeList;
    private Map<String, Map<Long, Long>> linkMap;

    @Override
    public List<String> getComparisonTypeList() {
        // Non-root nodes delegate to the root and cast it to this class. Only the root's
        // setComparisonTypeList takes effect, and an unset list reads as empty.
        if (getRoot() == this) {
            if (this.comparisonTypeList != null) {
                return this.comparisonTypeList;
            }
            return Collections.emptyList();
        } else {
            return ((FAFComparisonProcess) getRoot()).getComparisonTypeList();
        }
    }

    public void setComparisonTypeList(List<String> comparisonTypeList) {
        this.comparisonTypeList = comparisonTypeList;
    }


    @Override
    public List<String> getComparisonMetaList() {
        // 去重, 过滤无需比较的类型
        List<String> typeList = getComparisonTypeList();
        // Several types can share one meta code. distinct keeps the first occurrence, so two types
        // mapping to one code yield a single entry.
        return typeList
                .stream()
                .map(FAFComparisonEnum::getEnum)
                .filter(FAFComparisonEnum::needComparison)
                .map(FAFComparisonEnum::getMetaEnum)
                .map(FAFComparisonMetaEnum::getCode)
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, Map<Long, Long>> getLinkMap() {
        // Returns null until setLinkMap is called.
        return this.linkMap;
    }

    public void setLinkMap(Map<String, Map<Long, Long>> linkMap) {
        this.linkMap = linkMap;
    }
}
