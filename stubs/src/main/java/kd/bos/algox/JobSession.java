// Stand-in for the Kingdee Cosmic platform: an AlgoX job: its inputs, the flow built on them, its commit.
package kd.bos.algox;

import java.util.concurrent.TimeUnit;

import kd.bos.algo.Input;

public interface JobSession {

    DataSetX fromInput(Input... inputs);

    void commit(long timeout, TimeUnit unit);

    void asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack);
}
