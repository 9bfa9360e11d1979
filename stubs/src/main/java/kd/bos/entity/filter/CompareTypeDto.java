// Stand-in for the Kingdee Cosmic platform: a compare operator as the filter panel lists it.
package kd.bos.entity.filter;

public class CompareTypeDto {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
