/*
 * Loads one enabled parameter template from pa_paramtemplate with its header and parameter entry
 * fields, choosing the template number from the data source type.
 */
package kd.macc.faf.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DataSourceTypeEnum;

/**
 * 数据源参数模板相关操作
 *
 */
public class FAFParamTemplateHelper {

    /**
     * When paramNumber equals the BCM data-source code, the template numbered "bcmParamSource" is
     * read; any other value selects "epmparam". Both choices are additionally limited to enabled
     * records.
     */
    public static DynamicObject getParamDynamic(String paramNumber) {
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and(
                new QFilter("number", "=", StringUtils.equals(DataSourceTypeEnum.BCM.getCode(), paramNumber) ? "bcmParamSource" : "epmparam"));
        return BusinessDataServiceHelper.loadSingle("pa_paramtemplate", "id,number,name,entryentity,entryentity.paramnumber,entryentity.paramname,entryentity.datatype,entryentity.objecttype,entryentity.isinput,entryentity.formid,entryentity.caption,entryentity.operatename,entryentity.relyparamnumber,entryentity.paramdescription,entryentity.requesttype,entryentity.filter,entryentity.defaultvalue,entryentity.display",qFilter.toArray());
    }
}
