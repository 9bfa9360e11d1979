// Stand-in for the Kingdee Cosmic platform: the appearance of a field in an entry grid (column width, quick add-new).
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class EntryFieldAp extends FieldAp {

    private LocaleString width;
    private boolean quickAddNew = true;

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public boolean isQuickAddNew() {
        return quickAddNew;
    }

    public void setQuickAddNew(boolean quickAddNew) {
        this.quickAddNew = quickAddNew;
    }
}
