// Stand-in for the Kingdee Cosmic platform: a metadata document (form or entity) made of elements.
package kd.bos.metadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMetadata extends AbstractElement {

    private String bizappId;
    private String isv;
    private String isvSign;
    private final Map<String, AbstractElement> index = new HashMap<>();

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getIsvSign() {
        return isvSign;
    }

    public void setIsvSign(String isvSign) {
        this.isvSign = isvSign;
    }

    public abstract List<? extends AbstractElement> getItems();

    /** Rebuilds the id -> element index of the items; ids must be unique. */
    public void createIndex() {
        index.clear();
        for (AbstractElement item : getItems()) {
            if (item.getId() != null && index.put(item.getId(), item) != null) {
                throw new IllegalStateException("duplicate element id " + item.getId() + " in metadata " + getKey());
            }
        }
    }

    protected AbstractElement getIndexedItem(String id) {
        return index.get(id);
    }
}
