/*
 * Holds one target dimension number, a list of source dimension numbers, and a map from lists of
 * objects to an object.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MappingRelationShipDTO implements Serializable {

    public String targetDimensionNumber;

    List<String> sourceDimensionNumbers;

    /**
     * Keys are lists, so a lookup needs a list with equal elements in the same order, as
     * List.equals requires.
     */
    Map<List<Object>, Object> dimMembersIdMapping;

    public String getTargetDimensionNumber() {
        return targetDimensionNumber;
    }

    public void setTargetDimensionNumber(String targetDimensionNumber) {
        this.targetDimensionNumber = targetDimensionNumber;
    }

    public List<String> getSourceDimensionNumbers() {
        return sourceDimensionNumbers;
    }

    public void setSourceDimensionNumbers(List<String> sourceDimensionNumbers) {
        this.sourceDimensionNumbers = sourceDimensionNumbers;
    }

    public Map<List<Object>, Object> getDimMembersIdMapping() {
        return dimMembersIdMapping;
    }

    public void setDimMembersIdMapping(Map<List<Object>, Object> dimMembersIdMapping) {
        this.dimMembersIdMapping = dimMembersIdMapping;
    }

}
