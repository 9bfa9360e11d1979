// Stand-in for the Kingdee Cosmic platform: supplies data to a Qing analysis.
package kd.bos.entity.qing;

public interface IQingDataProvider {

    QingMeta getMeta(String pageId);

    QingData getData(String pageId, int startRow, int limit);

    String getSchemaAdditionalTag(String pageId);

    void dispose();
}
