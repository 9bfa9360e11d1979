/*
 * Declares a service contract for scheduling background work by model or scheme: data-fetch tasks,
 * summary and calculation tasks, table creation and removal, and complement tasks over sets of
 * organization and period ids.
 */
package kd.macc.faf.mservice;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface FAFFetchDataScheduleService {

    void createManageDataTask(Map<Object, DynamicObject> fetchDataMap);

    void summaryModelTask(Long modelId);

    void calculateModelLazyTask(Long modelId);

    void summaryCalculateModeTask(Long modelId);

    /**
     * Only the two table tasks report an outcome, as a boolean.
     */
    boolean createTableTask(Long schemeId, String modelType, String cubeType, Boolean sysNo);

    boolean dropTableTask(Long schemeId, String modelType, String cubeType, Boolean sysNo);

    void createComplementTask(Long schemeId, Set<Long> orgIds, String verTypes, Set<Long> periodIds);
}
