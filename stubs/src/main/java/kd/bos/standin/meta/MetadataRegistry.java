// Stand-in for the Kingdee Cosmic platform: the registry of form and entity metadata (metadata/<form id>.json and generated entities).
package kd.bos.standin.meta;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.EntityNotExistsException;

/**
 * Descriptions come from {@code metadata/<id>.json} on the class path or from {@link #register}; the entity types
 * built from them are cached until a description changes. Building a type of a {@code base} or {@code bill}
 * entity creates its tables (see {@link EntityTables}).
 */
public final class MetadataRegistry {

    private static final String FOLDER = "metadata";

    private static final Map<String, JSONObject> REGISTERED = new ConcurrentHashMap<>();
    private static final Set<String> REMOVED = ConcurrentHashMap.newKeySet();
    private static final Map<String, JSONObject> FROM_CLASS_PATH = new ConcurrentHashMap<>();
    private static final Set<String> NOT_ON_CLASS_PATH = ConcurrentHashMap.newKeySet();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> REFERENCE_TYPES = new ConcurrentHashMap<>();
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();
    private static volatile boolean allEnsured;
    private static volatile Set<String> classPathIds;

    private MetadataRegistry() {
    }

    /** The entity type of a form, built from its description. */
    public static MainEntityType entityType(String id) {
        MainEntityType type = TYPES.get(id);
        if (type != null) {
            ensureTables(id);
            return type;
        }
        synchronized (MetadataRegistry.class) {
            type = TYPES.get(id);
            if (type == null) {
                JSONObject json = json(id);
                if (json == null) {
                    throw new EntityNotExistsException("entity " + id + " has no metadata (metadata/" + id + ".json)");
                }
                type = EntityTypeBuilder.build(json);
                TYPES.put(id, type);
            }
        }
        ensureTables(id);
        return type;
    }

    /**
     * The type a base-data field gives its referenced entity: the entity's fields without entries; at the given depth
     * of references and deeper only the primary key, so that walking the complex types of base-data fields ends.
     */
    public static MainEntityType referenceType(String id, int depth) {
        String key = id + "#" + depth;
        MainEntityType type = REFERENCE_TYPES.get(key);
        if (type != null) {
            return type;
        }
        synchronized (MetadataRegistry.class) {
            type = REFERENCE_TYPES.get(key);
            if (type == null) {
                type = EntityTypeBuilder.buildReference(id, json(id), depth);
                REFERENCE_TYPES.put(key, type);
            }
            return type;
        }
    }

    /** The raw description of a form, or null when there is none. */
    public static JSONObject json(String id) {
        if (id == null || REMOVED.contains(id)) {
            return null;
        }
        JSONObject json = REGISTERED.get(id);
        return json != null ? json : fromClassPath(id);
    }

    public static boolean exists(String id) {
        return json(id) != null;
    }

    /** Adds or replaces a (generated) form and creates its tables. */
    public static void register(JSONObject description) {
        String id = description.getString("id");
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("metadata without id: " + description);
        }
        synchronized (MetadataRegistry.class) {
            REGISTERED.put(id, description);
            REMOVED.remove(id);
            changed();
        }
        entityType(id);
    }

    public static void remove(String id) {
        synchronized (MetadataRegistry.class) {
            REGISTERED.remove(id);
            REMOVED.add(id);
            changed();
        }
    }

    /** Every form id that has a description (class path and registered). */
    public static Set<String> ids() {
        Set<String> ids = new TreeSet<>(classPathIds());
        ids.addAll(REGISTERED.keySet());
        ids.removeAll(REMOVED);
        return ids;
    }

    /** Creates the entity's tables and adds missing columns, once (again after {@link #tablesChanged()}). */
    public static void ensureTables(String id) {
        if (ENSURED.contains(id)) {
            return;
        }
        JSONObject json = json(id);
        if (json != null) {
            EntityTables.ensure(json);
            if (EntityObjects.ID.equals(id)) {
                EntityObjects.mirror(json);
            }
        }
        ENSURED.add(id);
    }

    /** Creates the tables of every described entity, the first time only (raw SQL may name any of them). */
    public static void ensureAllTables() {
        if (allEnsured) {
            return;
        }
        synchronized (MetadataRegistry.class) {
            if (!allEnsured) {
                allEnsured = true;
                for (String id : ids()) {
                    ensureTables(id);
                }
            }
        }
    }

    /** Tells the registry that tables were created, altered or dropped by raw SQL: they are checked again on next use. */
    public static void tablesChanged() {
        ENSURED.clear();
    }

    private static void changed() {
        TYPES.clear();
        REFERENCE_TYPES.clear();
        ENSURED.clear();
    }

    private static JSONObject fromClassPath(String id) {
        JSONObject json = FROM_CLASS_PATH.get(id);
        if (json != null || NOT_ON_CLASS_PATH.contains(id)) {
            return json;
        }
        try (InputStream in = classLoader().getResourceAsStream(FOLDER + "/" + id + ".json")) {
            if (in == null) {
                NOT_ON_CLASS_PATH.add(id);
                return null;
            }
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("can't read metadata/" + id + ".json: " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("bad metadata/" + id + ".json: " + e.getMessage(), e);
        }
        FROM_CLASS_PATH.put(id, json);
        return json;
    }

    private static Set<String> classPathIds() {
        if (classPathIds == null) {
            classPathIds = listClassPath();
        }
        return classPathIds;
    }

    private static Set<String> listClassPath() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> folders = classLoader().getResources(FOLDER);
            while (folders.hasMoreElements()) {
                URL folder = folders.nextElement();
                if ("file".equals(folder.getProtocol())) {
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(folder.toURI()), "*.json")) {
                        for (Path file : files) {
                            String name = file.getFileName().toString();
                            ids.add(name.substring(0, name.length() - ".json".length()));
                        }
                    }
                } else if ("jar".equals(folder.getProtocol())) {
                    JarFile jar = ((JarURLConnection) folder.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
                        String name = entries.nextElement().getName();
                        if (name.startsWith(FOLDER + "/") && name.endsWith(".json") && name.indexOf('/', FOLDER.length() + 1) < 0) {
                            ids.add(name.substring(FOLDER.length() + 1, name.length() - ".json".length()));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException("can't list the metadata folders: " + e.getMessage(), e);
        }
        return ids;
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : MetadataRegistry.class.getClassLoader();
    }
}
