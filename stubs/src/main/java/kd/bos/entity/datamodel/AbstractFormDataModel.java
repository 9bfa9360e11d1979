// Stand-in for the Kingdee Cosmic platform: base of the form data model.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);

    public abstract DynamicObject getEntryEntity(String entryKey, int row);
}
