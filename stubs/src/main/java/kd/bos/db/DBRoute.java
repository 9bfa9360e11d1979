// Stand-in for the Kingdee Cosmic platform: names the database a statement runs on (the stand-in has one database, so routes are only names).
package kd.bos.db;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class DBRoute {

    private static final Map<String, DBRoute> ROUTES = new ConcurrentHashMap<>();

    public static final DBRoute meta = of("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return ROUTES.computeIfAbsent(Objects.requireNonNull(routeKey, "routeKey"), DBRoute::new);
    }

    public String getRouteKey() {
        return routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
