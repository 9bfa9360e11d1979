// Stand-in for the Kingdee Cosmic platform: BCM's service for financial analysis, answering from the bcm_* rows in H2.
package kd.fi.bcm.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.olap.Cube;
import kd.bos.standin.olap.OlapModels;

/** A model's dimensions are bcm_dimension rows; their members, rows of the member entity each names; its cube, the bos_olapcell rows named by the model's number. */
public class BCMToFSAMsService {

    public Map<String, String> loadModuleAllDimensionMetas(Long moduleId) {
        return OlapModels.dimensions("bcm_dimension", moduleId);
    }

    public String loadModuleDimensionMeta(Long moduleId, String dimNumber) {
        return OlapModels.dimension("bcm_dimension", moduleId, dimNumber);
    }

    /** FAF passes null for the last four arguments but the flag (false): all the members of the dimension. */
    public Map<String, String> loadDimensionMembers(Long moduleId, Long orgViewId, String dimensionEntityName, Long dimId,
            Object unused1, Object unused2, Boolean unused3, Object unused4) {
        return OlapModels.members(dimensionEntityName, moduleId, dimId);
    }

    public Map<String, Long> loadDimensionMemberNumberId(String dimensionEntityName, Long dimId, Set<Long> ids, Boolean unused) {
        return OlapModels.memberNumbers(dimensionEntityName, dimId, ids);
    }

    public String getModelNumber(Long moduleId) {
        return model(new QFilter("id", "=", moduleId)).getString("number");
    }

    /** The connection to the cube (a model's number); FAF passes null for the second argument. */
    public Map<String, String> getOlapConnectionInformation(String cubeCatelog, Object unused) {
        model(new QFilter("number", "=", cubeCatelog));
        Map<String, String> information = new HashMap<>();
        information.put("connectSerial", Cube.connectionString(cubeCatelog));
        return information;
    }

    private static DynamicObject model(QFilter filter) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number", new QFilter[] {filter});
        if (model == null) {
            throw new KDBizException("BCM has no model " + filter);
        }
        return model;
    }
}
