/*
 * Singleton factory whose createDataImport returns CmDataImportHandler's shared instance. The
 * holder class delays building the factory until getInstance is first called, and JVM class
 * initialisation makes that thread-safe.
 */
package kd.macc.faf.handle;

import kd.macc.faf.handle.impl.CmDataImportHandler;

public class CmDataImportFactory implements IDataImportFactory<CmDataImportHandler>{
    @Override
    public CmDataImportHandler createDataImport(){
        return CmDataImportHandler.getInstance();
    }

    private CmDataImportFactory() {
    }

    private static class SingletonHolder {
        private static final CmDataImportFactory instance = new CmDataImportFactory();
    }

    public static CmDataImportFactory getInstance() {
        return SingletonHolder.instance;
    }
}
