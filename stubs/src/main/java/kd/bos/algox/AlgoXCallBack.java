// Stand-in for the Kingdee Cosmic platform: told when an asynchronously committed AlgoX job ends.
package kd.bos.algox;

public interface AlgoXCallBack {

    void onFinished();

    void onFailed(Exception e);
}
