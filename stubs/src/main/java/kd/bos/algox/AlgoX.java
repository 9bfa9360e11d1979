// Stand-in for the Kingdee Cosmic platform: entry point of the AlgoX engine (creates job sessions).
package kd.bos.algox;

public final class AlgoX {

    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        throw new UnsupportedOperationException("stand-in: AlgoX engine (createSession)");
    }
}
