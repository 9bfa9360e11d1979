// Stand-in for the Kingdee Cosmic platform: a data entity whose fields follow its entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;
}
