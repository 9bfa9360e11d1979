/*
 * Shared column names for algorithm jobs.
 */
package kd.macc.faf.algox;

public class FAFAlgoXConstants {
    public static final String COLLECT_ID = "collectid";
    public static final String ID = "id";
}
