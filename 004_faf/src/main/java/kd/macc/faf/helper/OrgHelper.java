/*
 * Works out which organizations the current user may use for a given entity. Super users, and
 * users with all-organization permission, get every organization id from the org table; any other
 * user gets the permitted orgs returned for the permission item chosen by entity number.
 */
package kd.macc.faf.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 分析体系组织权限工具类
 */
public class OrgHelper {

     /**
      * An empty application falls back to faf, and its app id is passed to the permission lookup.
      */
     public static Set<Long> getPermOrgSet(String entityNumber, String application) {
         if (StringUtils.isEmpty(application)) {
             application = "faf";
         }
         String appId = AppMetadataCache.getAppInfo(application).getAppId();
         long userId = RequestContext.get().getCurrUserId();
         // 判断当前用户是否为管理员
         if (PermissionServiceHelper.isSuperUser(userId)) {
             // 管理员返回全部组织
             return getAllOrgSet();
         } else {
             // 按实体选择权限项
             String permItemId;
             // pa_businessrule and pa_businessplan share one permission item; every unlisted
             // entity uses the default item.
             switch (entityNumber) {
                 case "pa_businessexecute":
                     permItemId = "2CI3WE0KMBD3";
                     break;
                 case "pa_dataextracting":
                     permItemId = "2CI3NUT68N64";
                     break;
                 case "pa_reversalexecute":
                     permItemId = "2CI4F0+REUWU";
                     break;
                 case "pa_businessrule":
                 case "pa_businessplan":
                     permItemId = "2CI4T/D4LCAW";
                     break;
                 case "pa_dataadjust":
                     permItemId = "2CI46LC4VXM=";
                     break;
                 default:
                     permItemId = "47150e89000000ac";
             }
             HasPermOrgResult permOrgResult =
                     PermissionServiceHelper.getAllPermOrgs(userId,
                             "15", appId, entityNumber, permItemId);
             // All-organization permission is expanded to the full org id set instead of relying
             // on the listed orgs.
             if (permOrgResult.hasAllOrgPerm()) {
                 return getAllOrgSet();
             } else {
                 // 根据用户去获取有权限的组织
                 return new HashSet<>(permOrgResult.getHasPermOrgs());
             }
         }
     }

     /**
      * 获取全部组织
      */
     public static Set<Long> getAllOrgSet() {
         Set<Long> orgSet = new HashSet<>();
         // Unfiltered query of every org id; try-with-resources closes the DataSet, and a null
         // DataSet gives an empty set.
         try (DataSet orgDs = QueryServiceHelper.queryDataSet(OrgHelper.class.getName(),
                 "bos_org", "id", null, null)) {
             if (orgDs != null) {
                 while (orgDs.hasNext()) {
                     orgSet.add(orgDs.next().getLong("id"));
                 }
             }
         }
         return orgSet;
     }
}
