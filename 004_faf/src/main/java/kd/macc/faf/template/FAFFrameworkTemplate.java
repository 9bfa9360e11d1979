/*
 * Supplies localized labels and positional seed data for setting up a preset multidimensional
 * profit-and-loss analysis framework. Each label comes from ResManager.loadKDString, using a key
 * in the macc-faf-common resource project with the Chinese literal as the default text.
 * getDimensionValuesList combines these labels by array index into eighteen dimension rows whose
 * slot order follows the names returned by getDimensionFields, and it calls getFirstEntityPkId
 * twice, so building the list queries the database. newFrameworkByTemplateLocaleString mixes
 * labels with fixed JSON formula definitions, and getMeasureFields lists field names for measures.
 * No method keeps state, so every call rebuilds its arrays and reloads its texts.
 */
package kd.macc.faf.template;

import java.util.ArrayList;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Every method is static and builds a new array or list on each call, so callers can change what
 * they get back without affecting later calls.
 */
public class FAFFrameworkTemplate {
    public static String getNumber() {
        // Caption for the number column of a dimension entry; getDimensionValuesList uses it for
        // most rows, while person and project take their number captions from elseLocaleString
        // instead.
        return ResManager.loadKDString("编码", "FAFFrameworkTemplate_0", "macc-faf-common", new Object[0]);
    }

    public static String getName() {
        // Caption for the name column of a dimension entry; the person, project and bank_account
        // rows replace it with entries from elseLocaleString.
        return ResManager.loadKDString("名称", "FAFFrameworkTemplate_1", "macc-faf-common", new Object[0]);
    }

    public static String getModelName() {
        // Not called anywhere else in this class; callers use it as the display name of the
        // analysis model.
        return ResManager.loadKDString("多维损益分析模型", "FAFFrameworkTemplate_2", "macc-faf-common", new Object[0]);
    }

    /**
     * 多维 预制维度 字段本地化
     * @return 18个字段
     */
    public static String[] getPresetDimensions() {
        // Order is a contract: getDimensionValuesList reads dimensions[0] through dimensions[17]
        // by position, so inserting or reordering an entry moves names onto the wrong rows.
        // Resource keys _3 to _20 follow the same order.
        return new String[] {
                ResManager.loadKDString("产品", "FAFFrameworkTemplate_3", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("人员", "FAFFrameworkTemplate_4", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("项目", "FAFFrameworkTemplate_5", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("渠道", "FAFFrameworkTemplate_6", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("区域", "FAFFrameworkTemplate_7", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("部门", "FAFFrameworkTemplate_8", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("组织", "FAFFrameworkTemplate_9", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("会计期间", "FAFFrameworkTemplate_10", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("成本中心", "FAFFrameworkTemplate_11", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("合同号", "FAFFrameworkTemplate_12", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("银行账户", "FAFFrameworkTemplate_13", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("客户", "FAFFrameworkTemplate_14", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("报表项目", "FAFFrameworkTemplate_15", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("会计科目", "FAFFrameworkTemplate_16", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("供应商", "FAFFrameworkTemplate_17", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("物料", "FAFFrameworkTemplate_18", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("费用项目", "FAFFrameworkTemplate_19", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("合同类型", "FAFFrameworkTemplate_20", "macc-faf-common", new Object[0]),
        };
    }

    /**
     * 预制维度 "人员", "项目", "银行账户" 的编码、名称字段本地化
     * @return  5个字段
     */
    public static String[] elseLocaleString() {
        // Read by index in getDimensionValuesList: [0] and [1] are the person number and name
        // captions, [2] and [3] the project ones, and [4] the bank account name caption, while the
        // bank account number keeps the generic caption.
        return new String[] {
                ResManager.loadKDString("工号", "FAFFrameworkTemplate_21", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("姓名", "FAFFrameworkTemplate_22", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("项目编码", "FAFFrameworkTemplate_23", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("项目名称", "FAFFrameworkTemplate_24", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("银行账户名称", "FAFFrameworkTemplate_25", "macc-faf-common", new Object[0])
        };
    }

    /**
     * 以模板新增框架时本地化字段
     * @return  本地化字段及借方\贷方取值公式
     */
    public static String[] newFrameworkByTemplateLocaleString() {
        // Ten elements, read by position: [0]–[4] are period labels, [5] is the general-ledger
        // voucher source label, [6] the debit\credit label, [7] the JSON formula for that voucher
        // source, [8] the event library label and [9] its JSON formula. Each JSON holds two
        // ByCondition items: seq 1 filters account.dc with value "1" and takes debitlocal, seq 2
        // uses "-1" and takes creditlocal. filterString repeats filterCondition as escaped JSON,
        // so both must be edited together. The JSON texts are not localized, and their description
        // decodes to the same 借方\贷方 as label [6].
        return new String[] {
                ResManager.loadKDString("本期", "FAFFrameworkTemplate_26", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("期初", "FAFFrameworkTemplate_27", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("期末", "FAFFrameworkTemplate_28", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("本季累计", "FAFFrameworkTemplate_29", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("本年累计", "FAFFrameworkTemplate_30", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("总账凭证", "FAFFrameworkTemplate_31", "macc-faf-common", new Object[0]),
                ResManager.loadKDString("借方\\贷方", "FAFFrameworkTemplate_32", "macc-faf-common", new Object[0]),
                "{\"items\":[{\"id\":\"2FT9UI4RHUIG\",\"seq\":1,\"ifconstant\":0,\"selectType\":\"ByCondition\","
                        + "\"condition\":{\"expression\":\"\",\"exprTran\":\"分录体.科目.余额方向 等于 借\",\"description\":{\"zh_CN\":\"\"},"
                        + "\"filterCondition\":{\"filterRow\":[{\"id\":\"2FT9N2R7RZTN\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"account.dc\","
                        + "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2FT9N2RHN6PY\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},"
                        + "\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2FT9N2R7RZTN\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"account.dc\\\","
                        + "\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2FT9N2RHN6PY\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\","
                        + "\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"分录体.科目.余额方向 等于 借\"},\"exprDesc\":\"分录体.科目.余额方向 等于 借\"},"
                        + "\"formula\":{\"expression\":\"debitlocal\",\"exprTran\":\"借方\",\"description\":{\"zh_CN\":\"\"},\"localeExprTran\":{\"zh_CN\":\"借方\"},"
                        + "\"exprDesc\":\"借方\"},\"select\":\"ByCondition\"},{\"id\":\"2FT9UI4RHTV7\",\"seq\":2,\"ifconstant\":0,\"selectType\":\"ByCondition\","
                        + "\"condition\":{\"expression\":\"\",\"exprTran\":\"分录体.科目.余额方向 等于 贷\",\"description\":{\"zh_CN\":\"\"},"
                        + "\"filterCondition\":{\"filterRow\":[{\"id\":\"2FT9PZ6TPCK/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"account.dc\","
                        + "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2FT9PZ6TPBWR\",\"value\":\"-1\"}],\"baseDataIds\":[]}],"
                        + "\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2FT9PZ6TPCK/\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\","
                        + "\\\"fieldName\\\":\\\"account.dc\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\","
                        + "\\\"value\\\":[{\\\"id\\\":\\\"2FT9PZ6TPBWR\\\",\\\"value\\\":\\\"-1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\","
                        + "\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"分录体.科目.余额方向 等于 贷\"},\"exprDesc\":\"分录体.科目.余额方向 等于 贷\"},"
                        + "\"formula\":{\"expression\":\"creditlocal\",\"exprTran\":\"贷方\",\"description\":{\"zh_CN\":\"\"},\"localeExprTran\":{\"zh_CN\":\"贷方\"},"
                        + "\"exprDesc\":\"贷方\"},\"select\":\"ByCondition\"}],\"description\":\"借方\\\\贷方\"}",
                ResManager.loadKDString("事件库", "FAFFrameworkTemplate_33", "macc-faf-common", new Object[0]),
                "{\"items\":[{\"id\":\"2FT6JGYIFM2F\",\"seq\":1,\"ifconstant\":0,\"selectType\":\"ByCondition\","
                        + "\"condition\":{\"expression\":\"\",\"exprTran\":\"单据体.科目.余额方向 等于 借\",\"description\":{\"zh_CN\":\"\"},"
                        + "\"filterCondition\":{\"filterRow\":[{\"id\":\"2FT6DUMLAYOY\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"account.dc\","
                        + "\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2FT6DUMOZCJP\",\"value\":\"1\"}],\"baseDataIds\":[]}],"
                        + "\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2FT6DUMLAYOY\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\","
                        + "\\\"fieldName\\\":\\\"account.dc\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\","
                        + "\\\"value\\\":[{\\\"id\\\":\\\"2FT6DUMOZCJP\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],"
                        + "\\\"forList\\\":false}\","
                        + "\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"单据体.科目.余额方向 等于 借\"},"
                        + "\"exprDesc\":\"单据体.科目.余额方向 等于 借\"},"
                        + "\"formula\":{\"expression\":\"debitlocal\",\"exprTran\":\"借方\",\"description\":{\"zh_CN\":\"\"},"
                        + "\"localeExprTran\":{\"zh_CN\":\"借方\"},"
                        + "\"exprDesc\":\"借方\"},\"select\":\"ByCondition\"},{\"id\":\"2FT6JGYIFLE6\",\"seq\":2,"
                        + "\"ifconstant\":0,\"selectType\":\"ByCondition\",\"condition\":{\"expression\":\"\","
                        + "\"exprTran\":\"单据体.科目.余额方向 等于 贷\",\"description\":{\"zh_CN\":\"\"},"
                        + "\"filterCondition\":{\"filterRow\":[{\"id\":\"2FT6HOTGHT=T\",\"leftBracket\":\"\","
                        + "\"compareType\":\"105\",\"fieldName\":\"account.dc\",\"rightBracket\":\"\",\"logic\":\"0\","
                        + "\"value\":[{\"id\":\"2FT6HOTGHSMJ\",\"value\":\"-1\"}],\"baseDataIds\":[]}],\"forList\":false},"
                        + "\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2FT6HOTGHT=T\\\","
                        + "\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\","
                        + "\\\"fieldName\\\":\\\"account.dc\\\",\\\"rightBracket\\\":\\\"\\\","
                        + "\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2FT6HOTGHSMJ\\\","
                        + "\\\"value\\\":\\\"-1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\","
                        + "\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"单据体.科目.余额方向 等于 贷\"},"
                        + "\"exprDesc\":\"单据体.科目.余额方向 等于 贷\"},"
                        + "\"formula\":{\"expression\":\"creditlocal\",\"exprTran\":\"贷方\","
                        + "\"description\":{\"zh_CN\":\"\"},\"localeExprTran\":{\"zh_CN\":\"贷方\"},"
                        + "\"exprDesc\":\"贷方\"},\"select\":\"ByCondition\"}],\"description\":\"借方\\\\贷方\"}",
        };
    }

    /**
     * Nine scalar field names followed by one nested array; each row from getDimensionValuesList
     * must list its values in exactly this order.
     */
    public static Object[] getDimensionFields() {
        // The nested array names the entry columns. Each entry row in getDimensionValuesList holds
        // three values matching fieldnumber, fieldname and datatype, so the fourth name,
        // dimensionentryentity, has no value slot in an entry row.
        return new Object[] {
                "number",
                "name",
                "dimensiontype",
                "dimensionsource",
                "assistantsource",
                "isdefault",
                "typefield",
                "grouptype",
                "group_id",
                new Object[] {
                        "fieldnumber",
                        "fieldname",
                        "datatype",
                        "dimensionentryentity"
                }
        };
    }

    /**
     * 预制维度数据
     * @return 18个预制维度
     */
    public static java.util.List<Object[]> getDimensionValuesList() {
        // Each getter reloads its resource texts, so one call to this method loads every caption
        // once and reuses it for all rows.
        String name = getName();
        String number = getNumber();
        String [] dimensions = getPresetDimensions();
        String [] elseStr = elseLocaleString();
        // Capacity 18 matches the number of rows added below.
        java.util.List<Object[]>  arr = new ArrayList<>(18);
            // Positional trace against getDimensionFields: number "product", name dimensions[0],
            // dimensiontype '2', dimensionsource blank, assistantsource 1408845298624650240L,
            // isdefault '0', typefield and grouptype blank, group_id 0, then two entries (number
            // and name) each with datatype '5'. Rows of type '2' carry a long in assistantsource
            // and leave dimensionsource blank.
            arr.add(new Object[] { "product", dimensions[0], '2', ' ', 1408845298624650240L, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // Rows of type '1' name an entity in dimensionsource instead, here bos_user, and set
            // assistantsource to int 0.
            arr.add(new Object[] { "person", dimensions[1], '1', "bos_user", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", elseStr[0], '5' }, new Object[] { "name", elseStr[1], '5' } } });
            arr.add(new Object[] { "project", dimensions[2], '1', "bd_project", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", elseStr[2], '5' }, new Object[] { "name", elseStr[3], '5' } } });
            arr.add(new Object[] { "channel", dimensions[3], '2', ' ', 1408859926419266560L, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "region", dimensions[4], '1', "bd_admindivision", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "department", dimensions[5], '1', "bos_adminorg", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // org is one of three rows with isdefault '1', together with period and account.
            arr.add(new Object[] { "org", dimensions[6], '1', "bos_org", 0, '1', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // One of two rows with typefield and grouptype set: grouptype names bd_period_type,
            // and group_id is the first primary key of that entity. If that entity has no rows, it
            // is the char '0' rather than the int 0 the other rows use.
            arr.add(new Object[] { "period", dimensions[7], '1', "bd_period", 0, '1', "periodtype", "bd_period_type", getFirstEntityPkId("bd_period_type"), new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "cost_center", dimensions[8], '1', "bos_costcenter", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // Type '3' rows have neither a source entity nor an assistant source id.
            arr.add(new Object[] { "contract", dimensions[9], '3', ' ', 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // Uses the generic number caption but elseStr[4] for the name entry.
            arr.add(new Object[] { "bank_account", dimensions[10], '1', "bd_accountbanks", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", elseStr[4], '5' } } });
            arr.add(new Object[] { "customer", dimensions[11], '1', "bd_customer", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "report_item", dimensions[12], '2', ' ', 1423054862865740800L, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // Same pattern as period, with typefield accounttable and group_id taken from
            // bd_accounttable; this is the second database query made while building the list.
            arr.add(new Object[] { "account", dimensions[13], '1', "bd_accountview", 0, '1', "accounttable", "bd_accounttable", getFirstEntityPkId("bd_accounttable"), new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "supplier", dimensions[14], '1', "bd_supplier", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "material", dimensions[15], '1', "bd_material", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            arr.add(new Object[] { "expense_item", dimensions[16], '1', "er_expenseitemedit", 0, '0', ' ', ' ', 0, new Object[] { new Object[] { "number", number, '5' }, new Object[] { "name", name, '5' } } });
            // Only row with an empty entry array, so consumers that read number and name entries
            // get nothing for contract_type.
            arr.add(new Object[] { "contract_type", dimensions[17], '3', ' ', 0, '0', ' ', ' ', 0, new Object[] { } });
        // Rows appear in the same order as getPresetDimensions, eighteen in total, dimensions[0]
        // through dimensions[17].
        return arr;
    }

    /**
     * 根据实体获取第一个数据pkid
     * @param entityName    实体名
     * @return              pkid，无数据时为 '0'
     */
    public static Object getFirstEntityPkId(String entityName) {
        // Asks for at most one key of entityName with no filter, ordered by "id", so the result is
        // the lowest id when any rows exist.
        java.util.List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[0], "id", 1);
        // The list holds zero or one element; when it is empty the fallback is the Character '0',
        // so callers that read this slot can see either the key's own type or a Character.
        return primaryKeys.stream().findFirst().orElse('0');
    }

    /**
     * 指标字段
     * @return 11个字段
     */
    public static Object[] getMeasureFields() {
        // A flat list of eleven names with no nested entry array, unlike getDimensionFields; its
        // first slot is "id", which the dimension layout does not have.
        return new Object[]{
                "id",
                "number",
                "name",
                "measuretype",
                "aggregationtype",
                "measure",
                "dimension",
                "dimensionattr",
                "dimensionattrnb",
                "situationtype",
                "isdefault"
        };
    }
}
