// Stand-in for the Kingdee Cosmic platform: maps an imported row.
package kd.bos.form.operate.imptapi;

import java.util.Map;

public interface RowMapper {

    /** The imported row as read from the file: field key to value. */
    Map<String, Object> getSourceObj();
}
