// Stand-in for the Kingdee Cosmic platform: records which forms got saved, so that their caches are refreshed.
package kd.bos.servicehelper.operation;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RecordSaveFormServiceHelper {

    private static final Set<String> SAVED_FORMS = ConcurrentHashMap.newKeySet();

    private RecordSaveFormServiceHelper() {
    }

    public static void recordSaveFormToCache(String entityNumber) {
        SAVED_FORMS.add(entityNumber);
    }
}
