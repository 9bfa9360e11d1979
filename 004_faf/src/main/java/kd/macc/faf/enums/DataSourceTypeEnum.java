/*
 * Pairs each data source kind with a string code and a form id, and getEnum resolves a code back
 * to its constant. The two trans methods then carry only the BCM and EPM sources over to the
 * matching ImportSystemSourceTypeEnum or OlapFromServiceEnum constant. A caller usually goes from
 * code to getEnum to a trans method.
 */
package kd.macc.faf.enums;

public enum DataSourceTypeEnum {

    /**
     * 外部业务凭证导入
     */
    BIZVOUCHER("1","ai_bizvoucher"),
    /**
     * 凭证
     */
    VOUCHER("2","gl_voucher"),
    /**
     * 通用导入
     */
    TEMPPORARY("3","pa_dsanalysisdata"),
    /**
     * 科目余额
     */
    GLBALANCE("4","gl_balance"),

    /**
     * BCM集成
     */
    BCM("5","bcm"),

    /**
     * EPM集成
     */
    EPM("6","epm");

    private final String code;
    private final String formId;

    DataSourceTypeEnum(String code, String formId) {
        this.code = code;
        this.formId = formId;
    }

    public String getCode() {
        return code;
    }

    /**
     * A null or unknown code, such as "7", yields null rather than an exception, so callers must
     * check the result before calling getCode or getFormId on it; the trans methods themselves
     * accept null.
     */
    public static DataSourceTypeEnum getEnum(String code) {
        if (code == null) {
            return null;
        }
        switch (code) {
            case "1":
                return BIZVOUCHER;
            case "2":
                return VOUCHER;
            case "3":
                return TEMPPORARY;
            case "4":
                return GLBALANCE;
            case "5":
                return BCM;
            case "6":
                return EPM;
            default:
                return null;
        }
    }

    /**
     * Only BCM and EPM have an import-side counterpart; VOUCHER, null or any other source returns
     * null.
     */
    public static ImportSystemSourceTypeEnum transDataSourceEnumToImportEnum(DataSourceTypeEnum dataSourceTypeEnum){
        if(dataSourceTypeEnum != null){
            switch (dataSourceTypeEnum){
                case BCM:
                    return ImportSystemSourceTypeEnum.BCM;
                case EPM:
                    return ImportSystemSourceTypeEnum.EPM;
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * Takes a DataSourceTypeEnum directly and, like the method above, maps only BCM and EPM,
     * returning null otherwise.
     */
    public static OlapFromServiceEnum transImportEnumToOlapEnum(DataSourceTypeEnum dataSourceTypeEnum){
        if(dataSourceTypeEnum != null){
            switch (dataSourceTypeEnum){
                case BCM:
                    return OlapFromServiceEnum.BCM;
                case EPM:
                    return OlapFromServiceEnum.EPM;
                default:
                    break;
            }
        }
        return null;
    }

    public String getFormId() {
        return formId;
    }
}
