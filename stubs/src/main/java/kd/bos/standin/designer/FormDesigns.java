// Stand-in for the Kingdee Cosmic platform: the form designer's store of saved forms (metadata objects, registry entries, rows of t_meta_formdesign).
package kd.bos.standin.designer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.standin.db.H2;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * A saved form is registered with the metadata registry under its number (which creates its tables), gets a row
 * (fid = the form's metadata id, fnumber, fname, fbizappid) in t_meta_formdesign, and its metadata objects are kept
 * to be read back. Forms that ship as JSON files are known to the registry only: their id is their number.
 * The rows are written on a connection of their own that commits each statement, like the registry and the DDL,
 * whatever the caller's transaction does.
 */
public final class FormDesigns {

    private record Design(FormMetadata form, EntityMetadata entity) {
    }

    private static final Map<String, Design> DESIGNS = new ConcurrentHashMap<>();

    private static Connection connection;

    private FormDesigns() {
    }

    /** Creates t_meta_formdesign unless it exists; the database's start should call it so that raw SQL on the table works before any save. */
    public static synchronized void createTable() {
        try {
            connection();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: can't create t_meta_formdesign: " + e.getMessage(), e);
        }
    }

    /** Saves a form and its entity; the problems found (nothing saved then), empty when saved. */
    public static synchronized List<String> save(FormMetadata form, EntityMetadata entity) {
        List<String> errors = new ArrayList<>();
        String id = form.getId();
        String number = form.getKey();
        if (id == null || id.isBlank() || number == null || number.isBlank()) {
            errors.add("The form has no id or no number.");
            return errors;
        }
        if (entity == null) {
            errors.add("The form " + number + " has no entity metadata.");
            return errors;
        }
        String savedNumber = numberOf(id);
        if (savedNumber == null && (idOf(number) != null || MetadataRegistry.exists(number))) {
            errors.add("The number " + number + " is already used by another form.");
            return errors;
        }
        if (savedNumber != null && !savedNumber.equals(number)) {
            errors.add("The form " + id + " has the number " + savedNumber + "; its number can't change to " + number + ".");
            return errors;
        }
        JSONObject json;
        try {
            json = DesignJson.toJson(form, entity);
        } catch (IllegalArgumentException e) {
            errors.add(e.getMessage());
            return errors;
        }
        MetadataRegistry.register(json);
        String name = form.getName() == null ? null : form.getName().toString();
        String sql = savedNumber == null
                ? "INSERT INTO t_meta_formdesign (fname, fbizappid, fnumber, fid) VALUES (?, ?, ?, ?)"
                : "UPDATE t_meta_formdesign SET fname = ?, fbizappid = ?, fnumber = ? WHERE fid = ?";
        update(sql, name, form.getBizappId(), number, id);
        DESIGNS.put(id, new Design(form, entity));
        return errors;
    }

    /** The metadata id of the form with this number: a saved form's id, the number itself for a form of the registry, else null. */
    public static synchronized String idByNumber(String number) {
        String id = idOf(number);
        if (id != null) {
            return id;
        }
        return MetadataRegistry.exists(number) ? number : null;
    }

    public static synchronized boolean exists(String number) {
        return idOf(number) != null || MetadataRegistry.exists(number);
    }

    /** The saved form's or entity's metadata, or for a form of the registry one built from its JSON; null when there is no such form. */
    public static synchronized AbstractMetadata read(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        Design design = DESIGNS.get(id);
        if (design != null) {
            return category == MetaCategory.Form ? design.form() : design.entity();
        }
        if (!MetadataRegistry.exists(id)) {
            return null;
        }
        JSONObject json = MetadataRegistry.json(id);
        return category == MetaCategory.Form ? DesignJson.formFromJson(json) : DesignJson.entityFromJson(json);
    }

    /** Deletes a saved form (its registry entry and tables, its row, its metadata); false when no form has that id. */
    public static synchronized boolean delete(String id) {
        String number = numberOf(id);
        if (number == null) {
            return false;
        }
        MetadataRegistry.remove(number);
        update("DELETE FROM t_meta_formdesign WHERE fid = ?", id);
        DESIGNS.remove(id);
        return true;
    }

    /** The bizapp id of the saved form with this metadata id, or null. */
    public static synchronized String bizAppIdOf(String id) {
        return queryOne("SELECT fbizappid FROM t_meta_formdesign WHERE fid = ?", id);
    }

    /** The number of the saved form with this metadata id, or null. */
    static synchronized String numberOf(String id) {
        return queryOne("SELECT fnumber FROM t_meta_formdesign WHERE fid = ?", id);
    }

    private static String idOf(String number) {
        return queryOne("SELECT fid FROM t_meta_formdesign WHERE fnumber = ?", number);
    }

    private static String queryOne(String sql, String param) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            statement.setString(1, param);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: t_meta_formdesign: " + e.getMessage(), e);
        }
    }

    private static void update(String sql, String... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: t_meta_formdesign: " + e.getMessage(), e);
        }
    }

    /** The store's own connection to the database (autocommit); the table is created on first use. */
    private static Connection connection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(H2.connection().getMetaData().getURL(), "sa", "");
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100) NOT NULL UNIQUE, "
                        + "fname VARCHAR(255), fbizappid VARCHAR(36))");
            }
        }
        return connection;
    }
}
