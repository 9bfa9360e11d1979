// Stand-in for the Kingdee Cosmic platform: what an operation hands back to the form for further interaction.
package kd.bos.entity.operate.interaction;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InteractionContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> custShowParameter = new HashMap<>();

    public Map<String, String> getCustShowParameter() {
        return custShowParameter;
    }
}
