package kd.macc.faf.engine.task;

//任务结束后的终止任务，可设置回滚
public interface IFinallyTask {

    //设置是否回滚
    void setRollBack(boolean rollBack);

}
