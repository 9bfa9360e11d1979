/*
 * Singleton subclass of DataImportHandler that adds no behaviour; which mapping entities are used
 * depends on the enum each call passes.
 */
package kd.macc.faf.handle.impl;

/**
 * BCM数据导入
 * 
 *
 */
public class CmDataImportHandler extends DataImportHandler {

    private CmDataImportHandler() {
    }

    /** 静态内部类持有单例, 由类加载机制保证线程安全 */
    private static class SingletonHolder {
        private static final CmDataImportHandler instance = new CmDataImportHandler();
    }

    /** 获取实例 */
    public static CmDataImportHandler getInstance() {
        return SingletonHolder.instance;
    }
}
