// Stand-in for the Kingdee Cosmic platform: looks up data centers (the stand-in runs one).
package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;

public final class AccountUtils {

    private AccountUtils() {
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(accountId, tenantId);
    }
}
