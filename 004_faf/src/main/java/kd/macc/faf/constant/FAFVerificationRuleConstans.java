/*
 * Holds two string keys; PERIOD equals the other classes' "period" keys.
 */
package kd.macc.faf.constant;

public class FAFVerificationRuleConstans {
    public final static String PA_VERIFICATION_RULE = "pa_verificationrule";
    public final static String PERIOD = "period";
}
