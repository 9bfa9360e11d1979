// Stand-in for the Kingdee Cosmic platform: EPM's OLAP metadata service, answering from the epm_* rows in H2.
package kd.epm.eb.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.olap.Cube;
import kd.bos.standin.olap.OlapModels;

/** A model's dimensions are epm_dimension rows; their members, rows of the member entity each names; its cube, the bos_olapcell rows named by the model's number. */
public class MPOlapService {

    public Map<String, String> loadModuleAllDimensionMetas(Long moduleId, Long datasetId) {
        return OlapModels.dimensions("epm_dimension", moduleId);
    }

    public String loadModuleDimensionMeta(Long moduleId, String dimNumber) {
        return OlapModels.dimension("epm_dimension", moduleId, dimNumber);
    }

    public Map<String, String> loadDimensionMembers(Long moduleId, String dimensionEntityName, Long dimId, Long datasetId) {
        return OlapModels.members(dimensionEntityName, moduleId, dimId);
    }

    /** The connection to the cube of the data set's model, its values encrypted. */
    public Map<String, String> getOlapConnectionInformation(Long datasetId) {
        DynamicObject dataset = QueryServiceHelper.queryOne("epm_dataset", "model.number",
                new QFilter[] {new QFilter("id", "=", datasetId)});
        if (dataset == null) {
            throw new KDBizException("EPM has no data set " + datasetId);
        }
        Map<String, String> information = new HashMap<>();
        information.put("connectSerial", EncrypterFactory.getAesEncrypter().encrypt(Cube.connectionString(dataset.getString("model.number"))));
        return information;
    }
}
