// Stand-in for the Kingdee Cosmic platform: entry point of the AlgoX engine (creates job sessions).
package kd.bos.algox;

import kd.bos.standin.algo.LocalJobSession;

public final class AlgoX {

    private AlgoX() {
    }

    /** A session whose jobs run in this JVM over the H2 database and the local data set cache. */
    public static JobSession createSession(String name, String description) {
        return new LocalJobSession(name);
    }
}
