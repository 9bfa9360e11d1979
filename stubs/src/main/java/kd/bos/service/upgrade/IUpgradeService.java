// Stand-in for the Kingdee Cosmic platform: an application's upgrade hook, run after an upgrade's SQL.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
