// Stand-in for the Kingdee Cosmic platform: the registry of applications; in the stand-in an application's id is its number.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppMetadataCache {

    private static final Map<String, AppInfo> APPS = new ConcurrentHashMap<>();

    public static AppInfo getAppInfo(String appNumber) {
        return APPS.computeIfAbsent(appNumber, number -> new AppInfo(number, number));
    }
}
