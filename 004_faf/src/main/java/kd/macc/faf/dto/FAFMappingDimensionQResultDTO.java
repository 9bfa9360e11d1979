/*
 * Result of a mapping dimension query for one model: a success flag and message, plus source and
 * target dimension lists and their data maps. The constructor sets only the model id, flag and
 * message, so the four dimension fields stay null until their setters run, and readers must allow
 * for that.
 */
package kd.macc.faf.dto;

import java.util.List;
import java.util.Map;

public class FAFMappingDimensionQResultDTO {
    private Map<String, Object> sourceDimensionDataMap;


    private Map<String, Object> targetDimensionDataMap;


    private List<FAFMappingDimensionDTO> sourceDimensionDTOs;


    private List<FAFMappingDimensionDTO> targetDimensionDTOs;

    private Long modelId;
    private boolean succeed;
    private String message;

    /**
     * Arguments are stored as given without checks; modelId may be null.
     */
    public FAFMappingDimensionQResultDTO(Long modelId, boolean succeed, String message){
        this.modelId=modelId;
        this.succeed=succeed;
        this.message=message;
    }

    public Map<String, Object> getSourceDimensionDataMap() {
        return sourceDimensionDataMap;
    }

    public void setSourceDimensionDataMap(Map<String, Object> sourceDimensionDataMap) {
        this.sourceDimensionDataMap = sourceDimensionDataMap;
    }

    public Map<String, Object> getTargetDimensionDataMap() {
        return targetDimensionDataMap;
    }

    public void setTargetDimensionDataMap(Map<String, Object> targetDimensionDataMap) {
        this.targetDimensionDataMap = targetDimensionDataMap;
    }

    public List<FAFMappingDimensionDTO> getSourceDimensionDTOs() {
        return sourceDimensionDTOs;
    }

    public void setSourceDimensionDTOs(List<FAFMappingDimensionDTO> sourceDimensionDTOs) {
        this.sourceDimensionDTOs = sourceDimensionDTOs;
    }

    public List<FAFMappingDimensionDTO> getTargetDimensionDTOs() {
        return targetDimensionDTOs;
    }

    public void setTargetDimensionDTOs(List<FAFMappingDimensionDTO> targetDimensionDTOs) {
        this.targetDimensionDTOs = targetDimensionDTOs;
    }


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * Nothing here ties succeed to message; a caller can set either one independently through the
     * setters.
     */
    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
