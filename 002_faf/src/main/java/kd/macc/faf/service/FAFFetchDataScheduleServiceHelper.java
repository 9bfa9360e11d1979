/*
 * Queues period-based background work for one analysis model over a set of organizations and
 * periods. Both methods wrap the inputs in a period-type DataExtractingDTO and build a
 * FAFWorkTaskMeta whose task id is the current time in milliseconds. They then ask
 * FAFWorkTaskFactory for a task group and submit it to the IDataWorkTaskManager singleton. They
 * differ only in the group built and in whether an exception listener is passed.
 */
package kd.macc.faf.service;

import java.util.Set;

import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.impl.FAFDataSequenceWorkTaskGroup;
import kd.macc.faf.engine.task.impl.FAFSummaryWorkTaskGroup;
import kd.macc.faf.engine.task.impl.FAFWorkTaskFactory;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.stream.pipe.IExceptionListener;

public class FAFFetchDataScheduleServiceHelper {
	
	/**
	 * Builds the complement group as a FAFSummaryWorkTaskGroup, and no exception listener is
	 * attached to its meta.
	 */
	public static void createComplementTask(Long anaModId,Set<Long> orgIdSet,String periodBaseData,Set<Long> periodIdSet) {
		Long taskId = System.currentTimeMillis();
		DataExtractingDTO dataExtractingDTO =  new DataExtractingDTO(orgIdSet, TimeTypeEnum.PERIOD.getCode(), null, 
				null, periodBaseData, periodIdSet, null, null);
		FAFWorkTaskMeta meta = new FAFWorkTaskMeta("", taskId, anaModId, null, true, 0L, "", dataExtractingDTO);
		FAFSummaryWorkTaskGroup complementTaskGroup = FAFWorkTaskFactory.createComplementTaskGroup(meta);
		IDataWorkTaskManager.getInstance().submit(complementTaskGroup);
	}
	
	/**
	 * Takes the same inputs, but the meta carries the exception listener and the group is a
	 * FAFDataSequenceWorkTaskGroup from the calculate factory method.
	 */
	public static void createCal(Long anaModId,Set<Long> orgIdSet,String periodBaseData,Set<Long> periodIdSet,IExceptionListener exceptionListener) {
		Long taskId = System.currentTimeMillis();
		DataExtractingDTO dataExtractingDTO =  new DataExtractingDTO(orgIdSet, TimeTypeEnum.PERIOD.getCode(), null, 
				null, periodBaseData, periodIdSet, null, null);
		FAFWorkTaskMeta meta = new FAFWorkTaskMeta("", taskId, anaModId, null, true, 0L, "", dataExtractingDTO, exceptionListener);
		FAFDataSequenceWorkTaskGroup calTaskGroup = FAFWorkTaskFactory.createComplementCalculateTaskGroup(meta);
		IDataWorkTaskManager.getInstance().submit(calTaskGroup);
	}
	

}
