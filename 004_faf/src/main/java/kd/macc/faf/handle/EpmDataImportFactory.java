/*
 * Singleton factory whose createDataImport returns EpmDataImportHandler's shared instance. The
 * holder class delays building the factory until getInstance is first called, and JVM class
 * initialisation makes that thread-safe.
 */
package kd.macc.faf.handle;

import kd.macc.faf.handle.impl.EpmDataImportHandler;

public  class EpmDataImportFactory implements IDataImportFactory<EpmDataImportHandler>{
    @Override
    public EpmDataImportHandler createDataImport(){
        return EpmDataImportHandler.getInstance();
    }

    private EpmDataImportFactory() {
    }

    private static class SingletonHolder {
        private static final EpmDataImportFactory instance = new EpmDataImportFactory();
    }

    public static EpmDataImportFactory getInstance() {
        return SingletonHolder.instance;
    }
}
