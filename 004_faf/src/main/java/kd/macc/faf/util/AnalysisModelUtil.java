/*
 * Builds entity numbers by adding the "pa_" prefix (and "_d" for detail entities), and turns a
 * table number back into an entity number by dropping everything up to its first underscore.
 */
package kd.macc.faf.util;

public class AnalysisModelUtil {

    public static String buildEntityNumber(String number) {
        return "pa_" + number;
    }

    public static String buildDetailEntityNumber(String number) {
        return "pa_" + number + "_d";
    }

    /**
     * Example: "pa_abc_d" gives "abc_d"; with no underscore indexOf is -1, so the whole string is
     * returned.
     */
    public static String getEntityNumberByTableNumber(String tableNumber) {
        return tableNumber.substring(tableNumber.indexOf("_") + 1);
    }
}
