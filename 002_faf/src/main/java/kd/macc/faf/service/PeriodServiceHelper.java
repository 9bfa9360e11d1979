/*
 * Keeps period-lock control records in the form "pa_accperiodlock", one per analysis model,
 * organization and period, each with an open flag and the period's start and end dates. Opening
 * and closing load a record, compare it with the same organization's other records by date, flip
 * the isopen flag and save. Closing also back-fills records for earlier periods that have none and
 * hands them to FAFFetchDataScheduleServiceHelper for calculation. Check methods look for closed
 * records that match the requested organizations and periods, can widen the search to later
 * periods, and return a PeriodCtrlResult serialized to JSON, which the wrapper methods parse back.
 * Create methods check each period against its period form, skip combinations that already have a
 * record, and build new records through buildNewRecord. All state lives in the database; the class
 * holds only constants and a logger.
 */
package kd.macc.faf.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.service.bean.PeriodCtrlResult;
import kd.macc.faf.service.bean.RecordItem;
import kd.macc.faf.stream.pipe.IExceptionListener;

public class PeriodServiceHelper {

    private static final Log log = LogFactory.getLog(PeriodServiceHelper.class);

    /**
     * Form id of the control records that every query, save and delete in this class targets.
     */
    private static final String FORMID_PERIOD_CTRL = "pa_accperiodlock";
    /**
     * The two period forms a record's periodtype can name. The form chosen decides both the period
     * filter and whether the start date is read from "startdate" or "begindate".
     */
    private static final String FORMID_ANALYSIS_PERIOD = "pa_analysisperiod";
    private static final String FORMID_BD_PERIOD = "bd_period";

    // 分析模型
    private static final String KEY_ANALYSIS_MODEL = "analysismodel";
    // 分析体系
    private static final String KEY_ANALYSIS_SYSTEM = "analysissystem";
    // 期间类型
    private static final String KEY_PERIOD_TYPE = "periodtype";
    // 组织
    private static final String KEY_ORG = "choseorg";
    //期间
    private static final String KEY_PERIOD = "period";
    // 修改时间
    private static final String KEY_MODIFY_TIME = "modifytime";
    // 修改人
    private static final String KEY_MODIFIER = "modifier";
    // 创建时间
    private static final String KEY_CREATE_TIME = "createtime";
    // 创建人
    private static final String KEY_CREATOR = "creator";
    // 打开状态
    private static final String KEY_IS_OPEN = "isopen";
    // 开始日期
    private static final String KEY_START_DATE = "startdate";
    // 结束日期
    private static final String KEY_END_DATE = "enddate";

    /**
     * Property paths ending in "_id" read the referenced object's primary key from a loaded record
     * as a plain long.
     */
    private static final String ANALYSIS_MODEL_ID = "analysismodel_id";
    private static final String ANALYSIS_SYSTEM_ID ="analysissystem_id";
    private static final String ORG_ID ="choseorg_id";
    private static final String PERIOD_ID ="period_id";
    /**
     * 打开期间
     *
     * @param pkId
     * @return
     */
    public static Boolean openPeriod(final long pkId) {
        // The cached record is read only for its organization, model and end date; an unknown pkId
        // falls through and returns false.
        DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
        if (curObj != null) {
            long orgId = curObj.getLong(ORG_ID);
            long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
            Date endDate = curObj.getDate(KEY_END_DATE);
            // canOpenPeriod counts closed records of the same model and organization that start
            // after this period ends; any such record blocks opening.
            boolean isCanOpenPeriod = canOpenPeriod(analysisModelId, orgId, endDate);
            if (isCanOpenPeriod) {
                // The record is loaded again with loadSingle so the object that is saved is a full
                // entity rather than the cached copy.
                DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
                fullObj.set(KEY_IS_OPEN, true);
                fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
                fullObj.set(KEY_MODIFY_TIME,new Date());
                SaveServiceHelper.save(new DynamicObject[]{fullObj});
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭期间
     *
     * @param pkId
     * @return
     */
    public static Boolean closePeriod(final long pkId) {
        // The ServiceResult only carries the boolean: it starts as false and becomes true only
        // after the save and the back-fill have run.
        ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(false);
        DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(pkId, FORMID_PERIOD_CTRL);
        if (curObj != null) {
            long orgId = curObj.getLong(ORG_ID);
            long analysisModelId = curObj.getLong(ANALYSIS_MODEL_ID);
            long analysisSystemId = curObj.getLong(ANALYSIS_SYSTEM_ID);
            String periodFormId = curObj.getString(KEY_PERIOD_TYPE);
            Date startDate = curObj.getDate(KEY_START_DATE);
            // Closing is refused while any earlier period of the same model and organization (one
            // ending before this start date) is still open, so periods close in date order. For
            // example, an open March blocks closing April.
            boolean isCanClosePeriod = canClosePeriod(analysisModelId, orgId, startDate);
            if (isCanClosePeriod) {
                DynamicObject fullObj = BusinessDataServiceHelper.loadSingle(pkId, FORMID_PERIOD_CTRL);
                // The flag is written as the string "0"; the creation paths likewise pass "0" or
                // "1" strings to the same property.
                fullObj.set(KEY_IS_OPEN,"0");
                fullObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
                fullObj.set(KEY_MODIFY_TIME,new Date());
                SaveServiceHelper.save(new DynamicObject[]{fullObj});
                //补数据
                fixPeriod(analysisSystemId,analysisModelId, orgId,periodFormId, startDate);
                result.setData(true);
            }
        }
        return result.getData();
    }

    /**
     * 检测期间状态
     */
    public static Boolean checkSingle(final long analysisModelId, final long orgId, final long periodId) {
        // A period with no control record counts as open and yields true; otherwise the stored
        // isopen flag is returned.
        ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        QFilter[] qFilters = new QFilter[3] ;
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_ORG,QCP.equals,orgId);
        qFilters[2] = new QFilter(KEY_PERIOD,QCP.equals,periodId);
        DynamicObject record = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL, qFilters);
        if (record == null) {
            result.setData(true);
        } else {
            result.setData(record.getBoolean(KEY_IS_OPEN));
        }
        return result.getData();
    }

    /**
     * 判断期间管理记录是否为关闭状态
     *
     * @param analysisModelId
     * @param orgIds
     * @param periodIds
     * @param isCheckAfter 是否校验此期间之后的状态
     * @return 序列化后的检测结果
     */
    public static Object batchCheckPeriod(final long analysisModelId,
        final List<Long> orgIds,
        final List<Long> periodIds,
        final boolean isCheckAfter) {
        log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriod");
        // orgIds must not be null; periodIds is passed to the filter without a check.
        Objects.requireNonNull(orgIds);
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        PeriodCtrlResult pr = new PeriodCtrlResult();
        pr.setAnalysisModelId(analysisModelId);
        // The four filters are ANDed, so any closed record whose organization is in orgIds and
        // whose period is in periodIds matches, across the full cross product of the two lists.
        QFilter[] qFilters = new QFilter[4] ;
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_ORG,QCP.in,orgIds);
        qFilters[2] = new QFilter(KEY_PERIOD,QCP.in,periodIds);
        qFilters[3] = new QFilter(KEY_IS_OPEN,QCP.equals,false);
        String selectProperties = "id, choseorg, period";
        Map<Object, DynamicObject> closeRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL,selectProperties, qFilters);
        log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录个数为："+ closeRecords.size());
        // The wider check runs only when no exact match is closed and isCheckAfter is set. It then
        // looks for closed records of these organizations starting on or after the earliest start
        // date among the requested normal periods. Example: January and February are requested and
        // open but April is closed, so firstDate is 1 January, April matches and the check fails.
        if (closeRecords.size() <=0 && isCheckAfter) {
            Date firstDate = getFirstDate(analysisModelId,periodIds);
            if (firstDate!= null) {
                List<QFilter> largeFilters = new ArrayList<>();
                largeFilters.add(new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId));
                largeFilters.add(new QFilter(KEY_ORG,QCP.in,orgIds));
                largeFilters.add(new QFilter(KEY_IS_OPEN,QCP.equals,false));
                largeFilters.add(new QFilter(KEY_START_DATE,QCP.large_equals,firstDate));
                closeRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL,selectProperties, largeFilters.toArray(new QFilter[0]));
            }
        }
        // Each closed record found becomes a RecordItem. success is set to false only here;
        // otherwise it keeps the value PeriodCtrlResult starts with.
        if (closeRecords.size()>0) {
            log.info("MACC.FAF: 存在需要关闭的期间，数量为："+ closeRecords.size());
            pr.setSuccess(false);
            for (Map.Entry<Object, DynamicObject> entry : closeRecords.entrySet()) {
                Object id = entry.getKey();
                DynamicObject obj = entry.getValue();
                RecordItem resultItem = new RecordItem();
                resultItem.setId(id);
                resultItem.setOrgId(obj.getLong(ORG_ID));
                resultItem.setPeriodId(obj.getLong(PERIOD_ID));
                resultItem.setOpenStatus(false);
                pr.getCloseItems().add(resultItem);
            }
        }
        // The method returns the JSON text, not the PeriodCtrlResult, so callers have to parse it
        // as the wrappers below do.
        result.setData(SerializationUtils.toJsonString(pr));
        log.info("MACC.FAF: batchCheckPeriod，检测结果为："+result.getData());
        return result.getData();
    }


    /**
     * 判断期间管理记录是否为关闭状态
     *
     * @param analysisModelId
     * @param orgIds
     * @param periodIds
     * @param isCheckAfter 是否校验此期间之后的状态
     * @return
     */
    public static Boolean checkPeriodOrgList(final long analysisModelId,
        final List<Long> orgIds,
        final List<Long> periodIds,
        final boolean isCheckAfter) {
        log.info("MACC.FAF: 开始期间状态检测. Method: checkPeriodOrgList");
        // Goes through the JSON round trip only to read the success flag. A null result counts as
        // failure.
        Object obj = batchCheckPeriod(analysisModelId, orgIds, periodIds,isCheckAfter);
        if (obj!=null) {
            PeriodCtrlResult pr = SerializationUtils.fromJsonString(obj.toString(), PeriodCtrlResult.class);
            return pr.isSuccess();
        } else {
            log.error("MACC.FAF:checkPeriodOrgList返回空值");
            return false;
        }
    }


    /**
     * 判断期间管理记录是否为关闭状态
     *
     * @param analysisModelId
     * @param listMap
     * @param isCheckAfter 是否校验此期间之后的状态
     * @return
     */
    public static Object batchCheckPeriodByPair(final long analysisModelId,
        final List<Map<Long, Long>> listMap,
        final boolean isCheckAfter) {
        log.info("MACC.FAF: 开始期间状态检测. Method: batchCheckPeriodByPair");
        // Each map in listMap carries one organization→period pair and only its first entry is
        // used; an empty map makes get() throw NoSuchElementException.
        Objects.requireNonNull(listMap);
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        PeriodCtrlResult pr = new PeriodCtrlResult();
        pr.setAnalysisModelId(analysisModelId);
        QFilter orgAndPeriod = null;
        // Builds (org=a AND period=b) OR (org=c AND period=d) and so on, so only the listed pairs
        // match. For pairs {1→10} and {2→20}, records (1,10) and (2,20) match but (1,20) does not.
        for (Map<Long, Long> mp : listMap) {
            Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
            QFilter q = new QFilter(KEY_ORG,QCP.equals,pair.getKey());
            q.and(KEY_PERIOD,QCP.equals,pair.getValue());
            if (orgAndPeriod==null) {
                orgAndPeriod = q;
            } else {
                orgAndPeriod.or(q);
            }
        }
        QFilter[] qFilters = new QFilter[3] ;
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_IS_OPEN,QCP.equals,false);
        qFilters[2] = orgAndPeriod;
        String selectProperties = "id, choseorg, period";
        Map<Object, DynamicObject> closeRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL, selectProperties,qFilters);
        log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录个数为："+ closeRecords.size());
        if (closeRecords.size()<=0 && isCheckAfter) {
            // For the wider check the pairs are flattened into distinct organization and period
            // lists. The check therefore covers every listed organization from the earliest listed
            // period onward, no longer pair by pair.
            List<Long> orgIds = listMap.stream().map(p->p.keySet().stream().findAny().get()).distinct().collect(
                Collectors.toList());
            List<Long> periods = listMap.stream().map(p->p.values().stream().findAny().get()).distinct().collect(
                Collectors.toList());
            Date firstDate = getFirstDate(analysisModelId,periods);
            if (firstDate!= null) {
                List<QFilter> largeFilters = new ArrayList<>();
                largeFilters.add(new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId));
                largeFilters.add(new QFilter(KEY_ORG,QCP.in,orgIds));
                largeFilters.add(new QFilter(KEY_IS_OPEN,QCP.equals,false));
                largeFilters.add(new QFilter(KEY_START_DATE,QCP.large_equals,firstDate));
                closeRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL,selectProperties, largeFilters.toArray(new QFilter[0]));
            }
        }
        // Each closed record becomes a RecordItem and marks the result unsuccessful, as in
        // batchCheckPeriod.
        if(closeRecords.size()>0) {
            pr.setSuccess(false);
            for(Map.Entry<Object, DynamicObject> entry :closeRecords.entrySet()) {
                Object id = entry.getKey();
                DynamicObject obj = entry.getValue();
                RecordItem resultItem = new RecordItem();
                resultItem.setId(id);
                resultItem.setOrgId(obj.getLong(ORG_ID));
                resultItem.setPeriodId(obj.getLong(PERIOD_ID));
                resultItem.setOpenStatus(false);
                pr.getCloseItems().add(resultItem);
            }
        }
        result.setData(SerializationUtils.toJsonString(pr));
        log.info("MACC.FAF: batchCheckPeriodByPair，检测结果为："+result.getData());
        return result.getData();
    }



    /**
     * 创建期间管理记录
     *
     * @param analysisSystemId
     * @param analysisModelId
     * @param orgId
     * @param periodId
     * @param periodFormId
     * @return 1-期间管理记录ID, null-什么也没有创建
     */
    public static Object createCtrlRecord(final long analysisSystemId,
        final long analysisModelId,
        final long orgId,
        final long periodId,
        String periodFormId) {
        log.info("MACC.FAF: 创建期间管理记录. Method: createCtrlRecord");
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // The existence lookup matches only model, organization and period; periodtype and
        // analysis system are not part of it. An existing match returns its primary key unchanged.
        QFilter[] qFilters = new QFilter[3] ;
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_ORG,QCP.equals,orgId);
        qFilters[2] = new QFilter(KEY_PERIOD,QCP.equals,periodId);
        DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL,qFilters);
        if (curObj == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
            // New records start open ("1"). If the period cannot be loaded, buildNewRecord returns
            // null and the method returns null.
            DynamicObject dynaObj = buildNewRecord(analysisSystemId,analysisModelId,orgId,periodId,periodFormId,"1");
            if(dynaObj!=null) {
                // The save is called with the entity type, and pk[0] is the key of the single
                // record saved.
                Object[] pk = SaveServiceHelper.save(dt, new DynamicObject[] {dynaObj});
                result.setData(pk[0]);
            }
        } else {
            result.setData(curObj.getPkValue());
        }
        return result.getData();
    }

    /**
     * 批量创建期间管理记录
     * @param analysisSystemId
     * @param analysisModelId
     * @param listPair
     * @param periodFormId
     * @return
     */
    public static Object[] batchCreateCtrlRecord(final long analysisSystemId,
        final long analysisModelId,
        final List<Map<Long, Long>> listPair,
        String periodFormId) {
        // Creates any missing records as open by passing status "1".
        return batchCreateCtrlRecord(analysisSystemId,analysisModelId, listPair,periodFormId,"1");
    }

    /**
     * 批量创建期间管理记录
     * @param analysisSystemId
     * @param analysisModelId
     * @param listPair
     * @param periodFormId
     * @return 期间管理记录ID数组
     */
    public static  Object[] batchCreateCtrlRecord(final long analysisSystemId,
        final long analysisModelId,
        final List<Map<Long, Long>> listPair,
        String periodFormId,
        String status) {
        log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");
        ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // keyValue holds "org_period" strings so that a repeated pair is handled only once.
        // contains on a list is a linear scan, so the cost grows with the square of the number of
        // pairs.
        List<String> keyValue = new ArrayList<>(listPair.size());
        ArrayList<Object> ids =  new ArrayList<>(100);
        List<DynamicObject> objs = new ArrayList<>(100);
        Long orgId;
        Long periodId;
        for (Map<Long, Long> mp : listPair) {
            // Only the first entry of each map is used, as in batchCheckPeriodByPair.
            Map.Entry<Long, Long> pair = mp.entrySet().stream().findFirst().get();
            orgId = pair.getKey();
            periodId = pair.getValue();
            if (keyValue.contains(orgId+"_"+periodId))
                continue;
            keyValue.add(orgId+"_"+periodId);
            // A period that is not a normal period of its form is logged and skipped and
            // contributes no id to the result.
            if (!validateSinglePeriod(analysisModelId, periodId,periodFormId)) {
                StringBuilder sb = new StringBuilder();
                sb.append("期间管理: 期间ID不符合-");
                sb.append(periodFormId);
                sb.append("-");
                sb.append(periodId);
                log.info(sb.toString());
                continue;
            }
            //判断期间管理记录中是否存在此期间，不存在则创建
            QFilter[] qFilters = new QFilter[4];
            qFilters[0] = new QFilter(KEY_ORG,QCP.equals,orgId);
            qFilters[1] = new QFilter(KEY_PERIOD,QCP.equals,periodId);
            qFilters[2] = new QFilter(KEY_PERIOD_TYPE,QCP.equals,periodFormId);
            qFilters[3] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
            DynamicObject existRecord = BusinessDataServiceHelper.loadSingleFromCache(FORMID_PERIOD_CTRL,qFilters);
            if (existRecord != null) {
                // Existing keys are collected as the loop runs, and new keys are appended after
                // the single batch save, so the result order does not follow listPair.
                ids.add(existRecord.getPkValue());
            } else {
                DynamicObject newObject = buildNewRecord(analysisSystemId,analysisModelId,orgId,periodId,periodFormId,status);
                if (newObject != null) {
                    objs.add(newObject);
                }
            }
        }
        // Saves only when at least one new record was built.
        if (objs.size()>0) {
            DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
            Object[] newIDs = SaveServiceHelper.save(arr);
            Collections.addAll(ids, newIDs);
        }
        Object[] dataArr = ids.toArray(new Object[0]);
        result.setData(dataArr);
        return result.getData();
    }
    /**
     * 期间管理记录是否为关闭状态
     *
     * @param analysisModelId
     * @param listMap
     * @param isCheckAfter 是否校验此期间之后的状态
     * @return
     */
    public static PeriodCtrlResult checkPeriodOrgTuple(final long analysisModelId,
        final List<Map<Long, Long>> listMap,
        final boolean isCheckAfter) {
        log.info("MACC.FAF: 检测期间管理记录是否为关闭状态. Method: checkPeriodOrgTuple");
        // Returns null when the check yields null; otherwise returns the parsed result with its
        // list of closed items.
        Object obj = batchCheckPeriodByPair(analysisModelId,listMap,isCheckAfter);
        PeriodCtrlResult data = null;
        if (obj!=null) {
            data = SerializationUtils.fromJsonString(obj.toString(), PeriodCtrlResult.class);
        }
        return data;
    }

    /**
     * 批量创建期间管理记录
     *
     * @param analysisSystemId
     * @param analysisModelId
     * @param orgIds
     * @param periodIds
     * @param periodFormId
     * @return 1-期间管理记录ID
     */
    public static Object[] batchCreateCtrlRecord(final long analysisSystemId,
        final long analysisModelId,
        final List<Long> orgIds,
        final List<Long> periodIds,
        String periodFormId) {
        log.info("MACC.FAF: 批量创建期间管理记录. Method: batchCreateCtrlRecord");
        ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // Periods are first reduced to the normal ones. When none remain the method returns null,
        // not an empty array.
        List<Object> filterPeriodIds = getNormalPeriod(analysisModelId,periodIds,periodFormId);
        if(filterPeriodIds==null || filterPeriodIds.isEmpty()) {
            log.info("期间管理服务: 所有期间都不符合。");
            return null;
        }
        List<String> keyValue = new ArrayList<>(orgIds.size());
        //判断期间管理记录中是否存在此期间，不存在则创建
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter(KEY_ORG,QCP.in,orgIds);
        qFilters[1] = new QFilter(KEY_PERIOD,QCP.in,filterPeriodIds);
        qFilters[2] = new QFilter(KEY_PERIOD_TYPE,QCP.equals,periodFormId);
        qFilters[3] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        Map<Object, DynamicObject> existRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL,qFilters);
        List<DynamicObject> objs = new ArrayList<>();
        // Every organization is paired with every period that passed the filter; for example, 2
        // organizations and 3 periods give 6 combinations.
        for (Long orgId : orgIds) {
            for (Object periodId : filterPeriodIds) {
                if (keyValue.contains(orgId+"_"+periodId))
                    continue;
                keyValue.add(orgId+"_"+periodId);
                // The existence test scans all loaded records for each combination, comparing
                // organization and period keys as longs.
                boolean present = existRecords.values().stream().filter(o->orgId.equals(o.getLong(ORG_ID))
                    && periodId.equals(o.getLong("period_id"))).findAny().isPresent();
                if(!present) {
                    DynamicObject newObject = buildNewRecord(analysisSystemId,analysisModelId,orgId,periodId,periodFormId,"1");
                    if (newObject != null)
                        objs.add(newObject);
                }
            }
        }
        // Saves even when objs is empty. Only keys of newly created records are returned, unlike
        // the pair-list overload, which also returns existing keys.
        DynamicObject[] arr = objs.toArray(new DynamicObject[0]);
        Object[] ids = SaveServiceHelper.save(arr);
        result.setData(ids);
        log.info("MACC.FAF: 完成批量创建期间管理记录. Method: batchCreateCtrlRecord， size-"+ids.length);
        return result.getData();
    }

    /**
     * 获取正常期间
     */
    private static List<Object> getNormalPeriod(Object modelId,List<Long> periodIds,String periodFormId) {
        // For pa_analysisperiod the filter keeps leaf periods that are not adjustment periods. For
        // bd_period it keeps the non-adjustment periods of the model's period type. Any other form
        // returns an empty list without querying.
        log.info("MACC.FAF: 过滤期间内非自然月的期间. Method: getNormalPeriod");
        QFilter[] qFilters = new QFilter[2];
        QFilter filter = null;
        if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
            filter = new QFilter("isleaf",QCP.equals,true);
            filter.and("isadjust",QCP.equals,false);
        } else if (FORMID_BD_PERIOD.equals(periodFormId)) {
            String f1 = "id, periodtype";
            DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId,"pa_analysismodel",f1);
            DynamicObject periodTypeObj = curObj.getDynamicObject(KEY_PERIOD_TYPE);
            if (curObj!=null && periodTypeObj!=null) {
                filter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
                filter.and("isadjustperiod", QCP.equals, false);
            }
        } else {
            return new ArrayList<>();
        }
        qFilters[0] = filter;
        // Restricts the result to the requested ids, so the returned keys are a subset of
        // periodIds.
        qFilters[1] = new QFilter("id", QCP.in, periodIds);
        List<Object> periodIdList = QueryServiceHelper.queryPrimaryKeys(periodFormId,qFilters,"",-1);
        return periodIdList;
    }

    /**
     * 验证期间是否正确
     */
    private static boolean validateSinglePeriod(Object modelId,Object periodId,String periodFormId) {
        // Applies the same rules as getNormalPeriod to one period id through an exists query. An
        // unrecognized form is rejected at once.
        log.info("MACC.FAF: 校验期间是否符合要求. Method: validateSinglePeriod");
        QFilter[] qFilters = new QFilter[2];
        QFilter filter = null;
        if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
            filter = new QFilter("isleaf",QCP.equals,true);
            filter.and("isadjust",QCP.equals,false);
        } else if (FORMID_BD_PERIOD.equals(periodFormId)) {
            String f1 = "id, periodtype";
            DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(modelId,"pa_analysismodel", f1);
            DynamicObject periodTypeObj = curObj.getDynamicObject(KEY_PERIOD_TYPE);
            if (curObj!=null && periodTypeObj!=null) {
                filter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
                filter.and("isadjustperiod", QCP.equals, false);
            }
        } else {
            return false;
        }
        qFilters[0] = filter;
        qFilters[1] = new QFilter("id", QCP.equals, periodId);
        boolean result = QueryServiceHelper.exists(periodFormId,qFilters);
        return result;
    }


    /**
     * 判断是否可以打开该期间
     *
     * @param analysisModelId
     * @param orgId
     * @param endDate
     * @return
     */
    private static boolean canOpenPeriod(final long analysisModelId,
        final long orgId,
        final Date endDate) {
        // Counts through ORM under a query key built from the class name; only the count matters.
        ORM orm = ORM.create();
        QFilter[] qFilters = new QFilter[5];
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_IS_OPEN,QCP.equals,false);
        qFilters[2] = new QFilter(KEY_ORG,QCP.equals,orgId);
        qFilters[4] = new QFilter(KEY_START_DATE,QCP.large_than,endDate);
        //此期间之后存在已关闭的期间则不能打开
        int count =orm.count(PeriodServiceHelper.class.getName() + ".canOpenPeriod",FORMID_PERIOD_CTRL,qFilters);
        if (count > 0) {
            return false;
        }
        return true;
    }

    /**
     * 判断是否可以关闭该期间
     *
     * @param analysisModelId
     * @param orgId
     * @param startDate
     * @return
     */
    private static boolean canClosePeriod(final long analysisModelId,
        final long orgId,
        final Date startDate) {
        // Counts records of the same model and organization that are still open and end before
        // startDate; a nonzero count blocks closing.
        ORM orm = ORM.create();
        QFilter[] qFilters = new QFilter[4];
        qFilters[0] = new QFilter(KEY_ANALYSIS_MODEL,QCP.equals,analysisModelId);
        qFilters[1] = new QFilter(KEY_IS_OPEN,QCP.equals,true);
        qFilters[2] = new QFilter(KEY_ORG,QCP.equals,orgId);
        qFilters[3] = new QFilter(KEY_END_DATE,QCP.less_than,startDate);
        //前置期间不存在
        int count = orm.count(PeriodServiceHelper.class.getName() + ".canClosePeriod",FORMID_PERIOD_CTRL,qFilters);
        if (count > 0) {
            return false;
        }
        return true;
    }

    /**
     * 补齐缺失的期间数据
     */
    private static void fixPeriod(final long analysisSystemId,
        final long analysisModelId,
        final long orgId,
        String periodFormId,
        Date currentStartDate) {
        log.info("MACC.FAF: 补齐期间. Method: fixPeriod");
        // Loads the start dates of every record of this model, organization and period type.
        QFilter[] qFilters0 = new QFilter[3] ;
        qFilters0[0] = new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId);
        qFilters0[1] = new QFilter(KEY_ORG, QCP.equals, orgId);
        qFilters0[2] = new QFilter(KEY_PERIOD_TYPE, QCP.equals, periodFormId);
        Date startDate = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet(PeriodServiceHelper.class.getName()+".fixPeriod",FORMID_PERIOD_CTRL,KEY_START_DATE, qFilters0, "")) {
            // A groupBy with no keys followed by min yields one row holding the earliest start
            // date, so the loop assigns startDate once.
            GroupbyDataSet gpds = ds.groupBy().min(KEY_START_DATE);
            DataSet finish = gpds.finish();
            while (finish.hasNext()) {
                Row next = finish.next();
                startDate = next.getDate(KEY_START_DATE);
            }
        }
        // Stops when there are no records, or when the earliest record does not start before the
        // closed period, because then no gap can lie before it.
        if (startDate == null) {
            log.error("MACC.FAF: 补充缺失期间锁定控制记录时, 起始日期为空");
            return;
        } else if (startDate.compareTo(currentStartDate) >= 0) {
            log.info("MACC.FAF: 不需要补数据");
            return;
        }
        // Candidate periods end strictly after the earliest recorded start and strictly before the
        // closed period's start. Example: earliest start 1 January, closing May (starting 1 May):
        // periods ending 31 January through 30 April qualify.
        QFilter[] qFilters = new QFilter[3];
        qFilters[0] = new QFilter("enddate", QCP.large_than, startDate);
        qFilters[1] = new QFilter("enddate", QCP.less_than, currentStartDate);
        QFilter otherFilter = null;
        // Any form other than pa_analysisperiod is filtered as a bd_period by the model's period
        // type.
        if (FORMID_ANALYSIS_PERIOD.equals(periodFormId)) {
            otherFilter = new QFilter("isleaf", QCP.equals, true);
            otherFilter.and("isadjust", QCP.equals, false);
        } else {
            String f1 = "id, periodtype";
            DynamicObject curObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,"pa_analysismodel",f1);
            DynamicObject periodTypeObj = curObj.getDynamicObject(KEY_PERIOD_TYPE);
            if (curObj!=null && periodTypeObj!=null) {
                otherFilter = new QFilter("periodtype", QCP.equals, periodTypeObj.getPkValue());
                otherFilter.and("isadjustperiod", QCP.equals, false);
            }
        }
        qFilters[2] = otherFilter;
        String selectProperties = "id, enddate";
        Map<Object, DynamicObject> periodMaps = BusinessDataServiceHelper.loadFromCache(periodFormId,selectProperties,qFilters,"enddate asc");
        if(periodMaps==null || periodMaps.size()<=0)
            return;
        //根据分析模型和组织查询已存在的期间管理控制记录
        QFilter[] existFilters = new QFilter[2];
        existFilters[0] = new QFilter(KEY_ANALYSIS_MODEL, QCP.equals, analysisModelId);
        existFilters[1] = new QFilter(KEY_ORG, QCP.equals, orgId);
        String selectProp = "id, enddate, period";
        Map<Object, DynamicObject> existRecords = BusinessDataServiceHelper.loadFromCache(FORMID_PERIOD_CTRL,selectProp,existFilters,"enddate asc");
        // Existing records are loaded in end-date order and kept in a LinkedHashSet, so the set's
        // last element is the period of the record that ends last.
        Set<Long> existPeriodIds = existRecords.values().stream().map(p->p.getLong(PERIOD_ID)).collect(Collectors.toCollection(LinkedHashSet::new));
        Set<Long> missPeriod = new HashSet<>(periodMaps.size());
        List<DynamicObject> missObjs = new ArrayList<>(8);
        // Each candidate period that has no record gets a new closed ("0") record, and its id is
        // also collected for calculation.
        for (Object id : periodMaps.keySet()) {
            Long lid = Long.valueOf(String.valueOf(id));
            //检查期间是否已经存在于期间管理控制记录中
            if (existPeriodIds.contains(lid)) {
                continue;
            } else {
                missPeriod.add(lid);
            }
            DynamicObject newObj = buildNewRecord(analysisSystemId, analysisModelId, orgId, id, periodFormId,"0");
            if (newObj !=null)  missObjs.add(newObj);
        }
        log.info("MACC.FAF: 确实期间ID为: "+StringUtils.join(',',missPeriod));
        if (missObjs.size()>0) {
            DynamicObject[] arr = missObjs.toArray(new DynamicObject[0]);
            Object[] ids = SaveServiceHelper.save(arr);
            //生成指标值
            if (ObjectUtils.isEmpty(ids)) {
                log.info("MACC.FAF:  创建缺失期间ID失败 ");
                return;
            }
            // Adds the latest existing period to the set to be calculated alongside the gaps.
            // existPeriodIds cannot be empty here because the earliest-start query already found a
            // record for this model and organization.
            Long lastPeriod = existPeriodIds.stream().skip(existPeriodIds.size() - 1).findFirst().get();
            missPeriod.add(lastPeriod);
            Set<Long> orgSet = Stream.of(orgId).collect(Collectors.toSet());
            log.info("MACC.FAF: 调用FAFFetchDataScheduleServiceHelper,开始补数据");
            // The listener deletes the records created just above when the calculation reports an
            // error, so a later close can create them again. A failed delete is only logged.
            FAFFetchDataScheduleServiceHelper.createCal(analysisModelId,orgSet,periodFormId,missPeriod, new IExceptionListener() {
                @Override
                public boolean onError(Throwable ex) {
                    log.info("MACC.FAF: 补数据出现异常-onError, 删除掉已创建的期间管理记录, ids:  "+ StringUtils.join(',',ids));
                    IDataEntityType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
                    try {
                        DeleteServiceHelper.delete(dt, ids);
                    } catch (Exception e) {
                        log.info("MACC.FAF: 补数据出现异常-onError, 删除记录出现异常, message： "+ e.getMessage());
                    }
                    return false;
                }
            });
        }

    }

    /**
     * 构建新的期间控制记录
     */
    private static DynamicObject buildNewRecord(final long analysisSystemId,
        final Object analysisModelId,
        final long orgId,
        final Object periodId,
        String periodFormId,
        String openStatus) {
        // The key comes from DB.genLongId and is reused as masterid. number and name are both
        // filled from the current time in milliseconds.
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMID_PERIOD_CTRL);
        DynamicObject dynaObj = new DynamicObject(dt);
        long id = DB.genLongId(dt.getAlias());
        long timeMill = System.currentTimeMillis();
        dynaObj.set("id",id);
        dynaObj.set("number",timeMill);
        dynaObj.set("name", String.format(ResManager.loadKDString("%s", "PeriodCtrlServiceImpl_0", "macc-faf-common"),timeMill));
        dynaObj.set("status","C");
        dynaObj.set("masterid",id);
        dynaObj.set(KEY_ORG,orgId);
        dynaObj.set(KEY_ANALYSIS_SYSTEM,analysisSystemId);
        dynaObj.set(KEY_ANALYSIS_MODEL,analysisModelId);
        dynaObj.set(KEY_PERIOD_TYPE,periodFormId);
        dynaObj.set(KEY_PERIOD,periodId);
        StringBuilder sb = new StringBuilder();
        // pa_analysisperiod keeps a period's start in "startdate", while other period forms keep
        // it in "begindate".
        String beginDateFiled = FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
        sb.append("id").append(",").append(beginDateFiled).append(",").append("enddate");
        // A period that cannot be loaded yields null, and every caller treats null as "skip this
        // period".
        DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId,periodFormId,sb.toString());
        if (periodObj == null)
            return null;
        dynaObj.set(KEY_START_DATE,periodObj.getDate(beginDateFiled));
        dynaObj.set(KEY_END_DATE,periodObj.getDate("enddate"));
        dynaObj.set(KEY_MODIFY_TIME,new Date());
        dynaObj.set(KEY_MODIFIER, RequestContext.get().getCurrUserId());
        dynaObj.set(KEY_CREATE_TIME,new Date());
        dynaObj.set(KEY_CREATOR, RequestContext.get().getCurrUserId());
        // The open flag is stored exactly as the caller passes it ("1" open, "0" closed).
        dynaObj.set(KEY_IS_OPEN,openStatus);
        return dynaObj;
    }

    private static Date getFirstDate(long analysisModelId,List<Long> periodIds) {
        Date firstDate = null;
        //过滤非自然月，得到待关闭的期间
        String periodFormId = getPeriodFormId(analysisModelId);
        List<Object> filterObjs = getNormalPeriod(analysisModelId,periodIds,periodFormId);
        if (filterObjs==null|| filterObjs.size()<=0) {
            log.info("MACC.FAF: 没有合适的期间, 期间formid: "+periodFormId);
        } else {
            String beginDateFiled = FORMID_ANALYSIS_PERIOD.equals(periodFormId) ? "startdate" : "begindate";
            StringBuilder sb = new StringBuilder();
            sb.append("id").append(",").append(beginDateFiled);
            QFilter[] filters = new QFilter[1];
            filters[0] = new QFilter("id", QCP.in, filterObjs);
            String algoKey = "kd.macc.faf.service.PeriodServiceHelper.getFirstDate";
            // Scans the start dates of the remaining periods, skipping nulls and keeping the
            // earliest. Starts of 1 March, 1 January and 1 February yield 1 January.
            try (DataSet ds = QueryServiceHelper.queryDataSet(algoKey,periodFormId,sb.toString(),filters,"",-1)) {
                for (Row row : ds) {
                    Date currDate = row.getDate(beginDateFiled);
                    if (currDate == null)
                        continue;
                    if (firstDate==null) {
                        firstDate = currDate;
                    } else {
                        if (currDate.before(firstDate))
                            firstDate = currDate;
                    }
                }
            }
        }
        // null means there was no normal period or no start date; callers then skip the wider
        // check.
        if (firstDate == null) {
            log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为空.");
        } else {
            log.info("MACC.FAF: 选定组织和期间的组合处于关闭状态的记录的最早起始时间为："+firstDate);
        }
        return firstDate;
    }


    /**
     * 依据分析模型ID,获取期间维度的期间类型，如pa_analysisperiod, bd_period
     */
    private static String getPeriodFormId(long analysisModelId) {
        // Stays an empty string when the dimension type is neither PERIOD nor DATABASE;
        // getNormalPeriod then returns an empty list.
        String periodFormId = "";
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
        try{
            // A load failure is only logged; the model keeps whatever it loaded, and getPeriodDim
            // is still called below.
            modelModel.loadFromDynamicObject(modelObj, true);
        }catch (Exception ex){
           log.info("MACC.FAF: getPeriodFormId, loadFromDynamicObject--- "+ex.getMessage());
        }
        // A PERIOD dimension maps to pa_analysisperiod and a DATABASE dimension maps to bd_period.
        if(modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.PERIOD){//期间维度，pa_analysisperiod
            periodFormId = FORMID_ANALYSIS_PERIOD;
        }else if(modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.DATABASE){//bd_period
            periodFormId = FORMID_BD_PERIOD;
        }else{
            log.info("MACC.FAF: getPeriodFormId, 期间类型不正确-"+modelModel.getPeriodDim().getDataType());
        }
        log.info("MACC.FAF: getPeriodFormId, 期间类型-"+periodFormId);
        return periodFormId;
    }

}
