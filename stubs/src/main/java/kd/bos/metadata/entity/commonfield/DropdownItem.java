// Stand-in for the Kingdee Cosmic platform: an item of a toolbar button's drop-down menu.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.AbstractElement;

public class DropdownItem extends AbstractElement {

    private String visible;
    private LocaleString title;
    private String operationKey;
    private boolean isSwitch;

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setIsSwitch(boolean isSwitch) {
        this.isSwitch = isSwitch;
    }
}
