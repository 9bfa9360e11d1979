/*
 * A serializable flag saying whether date processing should run. It starts true until
 * setNeedProcess(false) is called.
 */
package kd.macc.faf.fas.index.model;

import java.io.Serializable;

public class FAFDateProcess implements Serializable {

    private static final long serialVersionUID = 1L;
    private boolean needProcess = true;

    public void setNeedProcess(boolean needProcess) {
        this.needProcess = needProcess;
    }

    public boolean needProcess() {
        return this.needProcess;
    }
}
