package kd.macc.faf.handle;

/**
 * @description 数据导入工厂接口
 */
public interface IDataImportFactory<T extends IDataImport> {

    /**
     * 创建数据导入处理器
     */
    T createDataImport();
}
