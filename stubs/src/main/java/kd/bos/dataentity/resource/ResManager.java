// Stand-in for the Kingdee Cosmic platform: the localized-text resources; the stand-in's language is the source texts' own.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The given text, with args put into its {0}-style placeholders. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}
