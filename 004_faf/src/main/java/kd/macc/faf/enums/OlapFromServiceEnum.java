/*
 * Identifies the service an OLAP source comes from, keyed both by a service code and by a
 * datasource code. getEnum accepts either form and returns null when neither matches.
 */
package kd.macc.faf.enums;

public enum OlapFromServiceEnum {
    BCM("bcm","5"),
    EPM("epm","6"),
    ;

    private final String code;
    private final String datasourcecode;


    OlapFromServiceEnum(String code, String datasourcecode) {
        this.code = code;
        this.datasourcecode = datasourcecode;
    }

    public String getCode() {
        return code;
    }

    public String getDatasourcecode() {
        return datasourcecode;
    }

    /**
     * Both keys are compared, so "bcm" and "5" both resolve to BCM.
     */
    public static OlapFromServiceEnum getEnum(String code){
        for(OlapFromServiceEnum typeEnum : values()){
            if(typeEnum.getCode().equals(code) || typeEnum.getDatasourcecode().equals(code)){
                return typeEnum;
            }
        }
        return null;
    }
}
