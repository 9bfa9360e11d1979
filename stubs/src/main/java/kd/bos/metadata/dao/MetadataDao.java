// Stand-in for the Kingdee Cosmic platform: access to the metadata registry.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.standin.designer.FormDesigns;

public class MetadataDao {

    /** Whether a form (saved by the designer or shipped as JSON) has this number. */
    public static boolean checkNumber(String number) {
        return FormDesigns.exists(number);
    }

    /** The metadata id of the form with this number (a form and its entity share it), null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormDesigns.idByNumber(number);
    }

    /** The saved metadata of this id, null when there is none. */
    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return FormDesigns.read(id, category);
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return FormDesigns.read(id, category);
    }
}
