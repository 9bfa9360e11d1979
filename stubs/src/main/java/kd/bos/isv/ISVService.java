// Stand-in for the Kingdee Cosmic platform: the ISV of this installation (the stand-in's is "kingdee").
package kd.bos.isv;

public final class ISVService {

    private static final ISVInfo ISV = new ISVInfo("kingdee");

    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        return ISV;
    }

    /** A signature of the metadata number for this ISV. */
    public static String getIsvSign(String number) {
        return Integer.toHexString((ISV.getId() + ":" + number).hashCode());
    }
}
