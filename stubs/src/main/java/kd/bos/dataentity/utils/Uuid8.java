// Stand-in for the Kingdee Cosmic platform: short unique ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {

    private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** An 8-character id made from a random UUID. */
    public static String generateShortUuid() {
        String hex = UUID.randomUUID().toString().replace("-", "");
        StringBuilder id = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            int value = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
            id.append(CHARS[value % 62]);
        }
        return id.toString();
    }
}
