/*
 * Singleton subclass of DataImportHandler that adds no behaviour; which mapping entities are used
 * depends on the enum each call passes.
 */
package kd.macc.faf.handle.impl;

/**
 * EPM数据导入
 * 
 *
 */
public class EpmDataImportHandler extends DataImportHandler {

    private EpmDataImportHandler() {
    }

    /** 静态内部类持有单例, 由类加载机制保证线程安全 */
    private static class SingletonHolder {
        private static final EpmDataImportHandler instance = new EpmDataImportHandler();
    }

    /** 获取实例 */
    public static EpmDataImportHandler getInstance() {
        return SingletonHolder.instance;
    }

}
