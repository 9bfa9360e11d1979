/*
 * Extends RdbSQLInfo with the situation type of one split query, read from the filters it is built
 * with. The calculate iterators create one of these for each queued filter array, and callers use
 * isSituation to tell budget queries from the others.
 */
package kd.macc.faf.rdb;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.FAFSituationTypeEnum;

public class RdbCalculateSQLInfo extends RdbSQLInfo {

    protected FAFSituationTypeEnum situationEnum;


    public RdbCalculateSQLInfo(String routeKey, String entityNumber, String selectFields, QFilter[] filters) {
        super(routeKey, entityNumber, selectFields, filters);
        // Filters are scanned in order and the scan stops at the first one on "situationtype"; if
        // there is none, or the array is null or empty, situationEnum stays null.
        if (filters != null && filters.length > 0) {
            for (QFilter filter : filters) {
                if ("situationtype".equals(filter.getProperty())) {
                    // The filter value is turned into a string before lookup, so a numeric code
                    // and its string form resolve the same way.
                    situationEnum = FAFSituationTypeEnum.getEnum(String.valueOf(filter.getValue()));
                    return;
                }
            }
        }
    }

    public boolean isSituation() {
        // Only BUDGET gives true; ACTUAL, any other value and null all give false.
        return situationEnum == FAFSituationTypeEnum.BUDGET;
    }

    @Override
    public String toString() {
        return "RdbCalculateSQLInfo{" +
                "routeKey='" + routeKey + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", selectFields='" + selectFields + '\'' +
                ", filters=" + Arrays.toString(filters) +
                ", situationEnum=" + situationEnum +
                '}';
    }

    public FAFSituationTypeEnum getSituationEnum() {
        return situationEnum;
    }

    public void setSituationEnum(FAFSituationTypeEnum situationEnum) {
        this.situationEnum = situationEnum;
    }
}
