// Stand-in for the Kingdee Cosmic platform: the parsed result of a filter condition.
package kd.bos.entity.filter;

public class FilterObject {

    private String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
