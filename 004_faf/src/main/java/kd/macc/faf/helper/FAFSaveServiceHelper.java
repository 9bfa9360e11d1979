/*
 * Creates a complete analysis system from fixed templates, with every save in one transaction. It
 * checks the entity's number and name, saves the entity, and then builds and saves dimensions,
 * measures, one analysis model and two sync data schemas, in that order. Each later step reuses
 * keys from earlier steps: dimension primary keys are looked up by number, measure ids are
 * generated before the measure rows are built, and the model id is generated before the
 * transaction starts. Any exception marks the transaction for rollback and is rethrown as a
 * KDBizException under one of two error codes.
 */
package kd.macc.faf.helper;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.template.FAFDynamicObjectTemplate;
import kd.macc.faf.template.FAFFrameworkTemplate;

/**
 * @Description 保存时按模板创建数据的帮助类
 */
public class FAFSaveServiceHelper {
    private static final Log logger = LogFactory.getLog(FAFSaveServiceHelper.class);

    /**
     * 根据模板创建分析体系数据
     */
    public static Map<String, Object> newFrameworkByTemplate(DynamicObject dataEntity, String frameworkTemplate) {
        // 分析模型id
        long modelId = DB.genGlobalLongId();
        // 模型名称
        String modelName = FAFFrameworkTemplate.getModelName();

        // 名称
        String name = FAFFrameworkTemplate.getName();
        // 动态表名称
        String tablenumber = "dyn" + dataEntity.getString("number");
        // 应用
        DynamicObject bizAppId = (DynamicObject) dataEntity.get("modulerange");
        // 国际化
        String[] localeStrings = FAFFrameworkTemplate.newFrameworkByTemplateLocaleString();

        // All five saves below use this one handle. The single commit at the end, or a rollback
        // mark in either catch block, covers all of them together. The handle's name is built from
        // the entity's primary key, read before that entity is saved.
        try (TXHandle requiredTX = TX.required("system_" + dataEntity.getPkValue())) {
            try {
                //校验编码和名称是否存在
                validNumberAndName(dataEntity);
                // The entity is saved before any child rows. Later rows point at its primary key
                // through "system", "analysis_system" and "model", so that key must belong to a
                // stored record first.
                SaveServiceHelper.save(new DynamicObject[]{dataEntity});

                //生成维度
                DynamicObject[] dimensionDys = FAFDynamicObjectTemplate.create("pa_dimension")
                        .propsCommon()
                        .put("system", dataEntity.getPkValue())
                        .put("systemsource", "0")
                        .template()
                        .setFields(FAFFrameworkTemplate.getDimensionFields())
                        .addValuesList(FAFFrameworkTemplate.getDimensionValuesList())
                        .finish()
                        .getDynamicObjects();
                // Dimensions are saved before the map below is built. The map then links each
                // dimension's "number" to its primary key. Collectors.toMap throws
                // IllegalStateException if two template dimensions share a number. That exception
                // falls to the generic catch and is reported under newFrameworkByTemplate_03.
                SaveServiceHelper.save(dimensionDys);
                // 维度存入的编码和主键
                Map<Object, Object> dimensionPkMap = Arrays.stream(dimensionDys)
                        .collect(Collectors.toMap(dd -> dd.get("number"),
                                DataEntityBase::getPkValue));

                // 维度period主键
                Object periodPkId = dimensionPkMap.get("period");

                //生成指标
                long[] measureIds = DB.genGlobalLongIds(5);
                // Five measures are built with ids generated in advance, so rows can refer to each
                // other before anything is saved. The quarter_to_date row stores measureIds[0] and
                // the "period" dimension key, plus the field list "periodyear,periodquarter". The
                // year_to_date row stores the same measure id and key but only "periodyear".
                // Column positions follow the order returned by getMeasureFields.
                DynamicObject[] measureDys = FAFDynamicObjectTemplate.create("pa_measure")
                        .propsCommon()
                        .put("system", dataEntity.getPkValue())
                        .put("systemsource", "0")
                        .template()
                        .setFields(FAFFrameworkTemplate.getMeasureFields())
                        .addValues(new Object[]{measureIds[0], "current_period", localeStrings[0], '1', ' ', 0, 0, ' ', ' ', '0', '1'})
                        .addValues(new Object[]{measureIds[1], "beginning_balance", localeStrings[1], '1', ' ', 0, 0, ' ', ' ', '0', '1'})
                        .addValues(new Object[]{measureIds[2], "ending_balance", localeStrings[2], '1', ' ', 0, 0, ' ', ' ', '0', '1'})
                        .addValues(new Object[]{measureIds[3], "quarter_to_date", localeStrings[3], '2', '1', measureIds[0], periodPkId, ResManager.loadKDString("会计年度,会计季度", "FAFSaveServiceHelper_0", "macc-faf-common", new Object[0]), "periodyear,periodquarter", '0', '1'})
                        .addValues(new Object[]{measureIds[4], "year_to_date", localeStrings[4], '2', '1', measureIds[0], periodPkId, ResManager.loadKDString("会计年度", "FAFSaveServiceHelper_1", "macc-faf-common", new Object[0]), "periodyear", '0', '1'})
                        .finish()
                        .getDynamicObjects();
                // Measures are saved before the model, because the model's measure entry rows
                // refer to measureIds[0] and measureIds[4].
                SaveServiceHelper.save(measureDys);

                //生成分析模型
                DynamicObject[] models = FAFDynamicObjectTemplate.create("pa_analysismodel")
                        .propsCommon()
                        .put("analysis_system", dataEntity.getPkValue())
                        .template()
                        .setFields(new Object[]{"id", "number", "name", "description", "tablenumber", "tablename", "periodtype", new Object[]{
                                "dimension", "field_name", "field_number_tag", "necessity_dim", "dimension_entry"}, new Object[]{"measure", "measure_fieldname", "measure_fieldnumber", "measure_entry"}}).addValues(new Object[]{modelId, "analysis_model", modelName, "", tablenumber.toLowerCase(), modelName, FAFFrameworkTemplate.getFirstEntityPkId("bd_period_type"),
                                new Object[]{
                                        new Object[]{dimensionPkMap.get("org"), name, "name", '0'},
                                        new Object[]{dimensionPkMap.get("period"), name, "name", '1'},
                                        new Object[]{dimensionPkMap.get("account"), name, "name", '2'},
                                        new Object[]{dimensionPkMap.get("report_item"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("department"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("cost_center"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("product"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("region"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("channel"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("project"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("customer"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("supplier"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("contract"), name, "name", ' '},
                                        new Object[]{dimensionPkMap.get("person"), name, "name", ' '}
                                },
                                new Object[]{
                                        new Object[]{measureIds[0], name, "name"},
                                        new Object[]{measureIds[4], name, "name"}
                                }})
                        .finish()
                        .getDynamicObjects();
                // The model uses modelId, which was generated before the transaction. It lists
                // fourteen dimension rows: org, period and account carry '0', '1' and '2' in the
                // last column, and the rest carry a blank. Any dimension number missing from the
                // template gives a null dimension key, because dimensionPkMap.get returns null.
                // Only two of the five measures are added to the model.
                SaveServiceHelper.save(models);

                // 新增分析体系，分析模型下，同步方案
                //生成同步方案
                DynamicObject[] syncdata = FAFDynamicObjectTemplate.create("pa_syncdataschema")
                        .propsCommon()
                        .put("model", dataEntity.getPkValue())
                        .template()
                        .setFields(new Object[]{"number", "name", "analysismodel", "bizapp", "datasource", "description", new Object[]{"dimension", "dimensionfield", "dimensionmapentry"}, new Object[]{"measure", "selecttype", "conditiondesc", "condition_tag", "measuremapentry"}})
                        .addValues(new Object[]{"data_acquisition_voucher", localeStrings[5], modelId, bizAppId != null ? bizAppId.getString("id") : null, 1423052060147907584L, " ", new Object[]{
                                new Object[]{dimensionPkMap.get("org"), "org"},
                                new Object[]{dimensionPkMap.get("period"), "period"},
                                new Object[]{dimensionPkMap.get("account"), "entries.account"},
                                new Object[]{dimensionPkMap.get("report_item"), ' '},
                                new Object[]{dimensionPkMap.get("department"), ' '},
                                new Object[]{dimensionPkMap.get("cost_center"), ' '},
                                new Object[]{dimensionPkMap.get("product"), ' '},
                        }, new Object[]{
                                new Object[]{measureIds[0], '1', localeStrings[6], localeStrings[7]},
                                new Object[]{measureIds[4], ' ', ' ', ' '}
                        }})
                        .addValues(new Object[]{"data_acquisition_bizvoucher", localeStrings[8], modelId, bizAppId != null ? bizAppId.getString("id") : null, 1423050123931351040L, " ", new Object[]{
                                new Object[]{dimensionPkMap.get("org"), "org"},
                                new Object[]{dimensionPkMap.get("period"), "period"},
                                new Object[]{dimensionPkMap.get("account"), "entryentity.account"},
                                new Object[]{dimensionPkMap.get("report_item"), " "},
                                new Object[]{dimensionPkMap.get("department"), " "},
                                new Object[]{dimensionPkMap.get("cost_center"), "dim_b000025"},
                                new Object[]{dimensionPkMap.get("product"), " "},
                                new Object[]{dimensionPkMap.get("region"), " "},
                                new Object[]{dimensionPkMap.get("channel"), " "},
                                new Object[]{dimensionPkMap.get("project"), "dim_b000008"},
                                new Object[]{dimensionPkMap.get("customer"), "dim_b000013"},
                                new Object[]{dimensionPkMap.get("supplier"), "dim_b000012"},
                                new Object[]{dimensionPkMap.get("contract"), " "},
                                new Object[]{dimensionPkMap.get("person"), "entryentity.assgrp_f000010"},
                        }, new Object[]{
                                new Object[]{measureIds[0], '1', localeStrings[6], localeStrings[9]},
                                new Object[]{measureIds[4], ' ', ' ', ' '}
                        }})
                        .finish()
                        .getDynamicObjects();
                // Two schemas are saved, both pointing at modelId. The first maps seven dimensions
                // and the second maps all fourteen. bizapp takes the "id" of the entity's
                // "modulerange" value, or null when that value is unset.
                SaveServiceHelper.save(syncdata);
                // The commit runs only after every save above has returned without throwing.
                requiredTX.commit();
            } catch (KDBizException kdBizException) {
                requiredTX.markRollback();
                // Business errors, such as a duplicate number or name from validNumberAndName,
                // keep their own message and are rethrown under code newFrameworkByTemplate_02.
                throw new KDBizException(new ErrorCode("newFrameworkByTemplate_02", kdBizException.getMessage()), new Object[0]);
            } catch (Exception exception) {
                requiredTX.markRollback();
                // Any other failure has its message inserted into a localized format string and is
                // rethrown under code newFrameworkByTemplate_03.
                throw new KDBizException(new ErrorCode("newFrameworkByTemplate_03", String.format(ResManager.loadKDString("按模板创建分析体系失败:%s", "FAFSaveServiceHelper_2", "macc-faf-common", new Object[0]), exception.getMessage())),
                        new Object[0]);
            }
        }
        // This is reached only after a commit, and it returns null, so callers get no map back.
        return null;
    }

    /**
     * 校验编码与名称不能重复
     */
    public static void validNumberAndName(DynamicObject dataEntity) {
        String number = dataEntity.getString("number");
        // The query checks the same entity type as dataEntity for any record with an equal number.
        boolean existsNumber = QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(), new QFilter("number", "=", number).toArray());
        if (existsNumber) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u201c\u7f16\u7801\u201d \u503c \u201c%s\u201d \u5df2\u5b58\u5728，请输入其他值。", "FAFSaveServiceHelper_3", "macc-faf-common", new Object[0]), number));
        }
        // Name is checked only after number. If both are duplicated, only the number error is
        // raised.
        String name = dataEntity.getString("name");
        boolean existsName = QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(), new QFilter("name", "=", name).toArray());
        if (existsName) {
            throw new KDBizException(String.format(ResManager.loadKDString("\u201c\u540d\u79f0\u201d \u503c \u201c%s\u201d \u5df2\u5b58\u5728，请输入其他值。", "FAFSaveServiceHelper_4", "macc-faf-common", new Object[0]), name));
        }
    }
}
