// Stand-in for the Kingdee Cosmic platform: the main (header) entity of entity metadata: table, operations, custom properties.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.operation.Operation;

public class MainEntity extends EntityItem<Object> {

    private String tableName;
    private String dbRoute;
    private BusinessControl businessControl = new BusinessControl();
    private Map<String, Object> customProperties;
    private final List<Operation> operations = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getdbRoute() {
        return dbRoute;
    }

    public void setdbRoute(String dbRoute) {
        this.dbRoute = dbRoute;
    }

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    public void setBusinessControl(BusinessControl businessControl) {
        this.businessControl = businessControl;
    }

    public Map<String, Object> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, Object> customProperties) {
        this.customProperties = customProperties;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
