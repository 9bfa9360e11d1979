/*
 * Checks whether an analysis model can be used and returns a localized message explaining why not,
 * or null when it passes. It loads the model's version and table number, then tests in order that
 * the model exists, that it has a data table, and that it is marked as the new version with its
 * detail entity registered in metadata. The first failing check decides which message is returned.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.ModelVersionEnum;

public class ValidatorTipsUtil {

    public static String isModelNewVersion(Long analysisModelId) {
        QFilter filter = new QFilter("id", "=", analysisModelId);
        DynamicObject analysisModel = QueryServiceHelper.queryOne("pa_analysismodel", "version,tablenumber",
                filter.toArray());
        if (analysisModel == null) {
            return ResManager.loadKDString("分析模型已不存在，请重新选择。", "ValidatorTipsUtil_0",
                    "macc-faf-formplugin", new Object[0]);
        }

        String tableNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isEmpty(tableNumber)) {
            return ResManager.loadKDString("该模型还没有数据表，请先建表。", "FAFCustomReportFilter_2",
                    "macc-faf-formplugin", new Object[0]);
        }

        IDataEntityProperty versionField = (IDataEntityProperty) analysisModel.getDynamicObjectType()
                .getProperties()
                .get("version");
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        // The version property must exist on the queried type before its value is compared; any
        // one of the three conditions failing yields the upgrade message.
        if (!(versionField != null
                && ModelVersionEnum.new_version.getCodeStr()
                .equals(String.valueOf(analysisModel.get("version")))
                && MetadataDao.checkNumber(entityNumber))) {
            return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "ValidatorTipsUtil_1",
                    "macc-faf-formplugin", new Object[0]);
        }
        return null;
    }
}
