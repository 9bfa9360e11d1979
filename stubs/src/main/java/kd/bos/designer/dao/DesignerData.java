// Stand-in for the Kingdee Cosmic platform: the form designer's save of a form and its entity into the metadata registry.
package kd.bos.designer.dao;

import java.util.Map;

public class DesignerData {

    public Map<String, Object> save(Map<String, Object> designMeta) {
        throw new UnsupportedOperationException("stand-in: metadata registry (DesignerData.save)");
    }
}
