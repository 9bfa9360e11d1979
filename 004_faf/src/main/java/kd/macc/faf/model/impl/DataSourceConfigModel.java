/*
 * Builds a data-source configuration from a DynamicObject: the source type, an optional OLAP
 * request parameter and a list of filter entries. The type string read from "datasource_type"
 * resolves DataSourceTypeEnum. When a "paramsrc_tag" is present, the same string also resolves the
 * OlapFromServiceEnum, which is handed to ParamBuilder together with that tag. Each row of
 * "entryentity" becomes a FilterEntry naming one dimension number and the set of member numbers
 * parsed from that row's JSON text.
 */
package kd.macc.faf.model.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 取数源配置模型
 */
public class DataSourceConfigModel extends BasePropModel {
    DataSourceTypeEnum dataSourceTypeEnum;
    OlapRequestParam olapRequestParam;
    List<FilterEntry> filterEntries;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
        super.loadFromDynamicObject(sourceDynamicObject);
        String type=sourceDynamicObject.getString("datasource_type");
        dataSourceTypeEnum=DataSourceTypeEnum.getEnum(type);
        String paramsrc_tag=sourceDynamicObject.getString("paramsrc_tag");
        if(StringUtils.isNotBlank(paramsrc_tag)){
            OlapFromServiceEnum serviceEnum=OlapFromServiceEnum.getEnum(type);
            olapRequestParam= ParamBuilder.getParam(serviceEnum,paramsrc_tag);
        }
        DynamicObjectCollection entryentity=sourceDynamicObject.getDynamicObjectCollection("entryentity");
        if(entryentity.size()>0){
            filterEntries=new ArrayList<>(entryentity.size());
            for(DynamicObject dynamicObject : entryentity){
                FilterEntry filterEntry=new FilterEntry();
                filterEntry.loadFromDynamicObject(dynamicObject);
                filterEntries.add(filterEntry);
            }
        }else{
            filterEntries= Collections.emptyList();
        }
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return dataSourceTypeEnum;
    }

    public void setDataSourceTypeEnum(DataSourceTypeEnum dataSourceTypeEnum) {
        this.dataSourceTypeEnum = dataSourceTypeEnum;
    }

    public OlapRequestParam getOlapRequestParam() {
        return olapRequestParam;
    }

    public void setOlapRequestParam(OlapRequestParam olapRequestParam) {
        this.olapRequestParam = olapRequestParam;
    }

    public List<FilterEntry> getFilterEntries() {
        return filterEntries;
    }

    public void setFilterEntries(List<FilterEntry> filterEntries) {
        this.filterEntries = filterEntries;
    }

    /**
     * One filter row: a dimension number and the member numbers chosen for it.
     */
    public static class FilterEntry extends IDataBaseModel<Long,String,String>{
        String dimNumber;
        Set<String> memberNumbers;

        @Override
        public void loadFromDynamicObject(DynamicObject sourceDynamicObject) {
            super.loadFromDynamicObject(sourceDynamicObject);
            String dimensiontext_tag=sourceDynamicObject.getString("dimensiontext_tag");
            this.dimNumber=sourceDynamicObject.getString("dimensionnum");
            JSONArray jsonArray= JSONArray.parseArray(dimensiontext_tag);
            this.memberNumbers=new HashSet<>(jsonArray.size());
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                memberNumbers.add(jsonObject.getString("number"));
            }
        }

        public Set<String> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(Set<String> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public void setDimNumber(String dimNumber) {
            this.dimNumber = dimNumber;
        }
    }
}
