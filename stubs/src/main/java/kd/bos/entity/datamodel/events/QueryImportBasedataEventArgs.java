// Stand-in for the Kingdee Cosmic platform: event args for resolving base data during import.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {

    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    /** For each looked-up base-data value, the ids found; a plug-in may narrow them. */
    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
