// Stand-in for the Kingdee Cosmic platform: the local operation log: writes each entry to the process log.
package kd.bos.log;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogServiceImpl implements ILogService {

    private static final Log LOG = LogFactory.getLog(LogServiceImpl.class);

    @Override
    public void addLog(AppLogInfo logInfo) {
        LOG.info("operation log: " + logInfo);
    }
}
