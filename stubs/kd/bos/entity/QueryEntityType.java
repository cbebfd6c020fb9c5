// Stand-in for the host platform: the type of a query over a main entity.
package kd.bos.entity;

public class QueryEntityType extends MainEntityType {
    private MainEntityType mainEntityType;

    public QueryEntityType() {
    }

    public QueryEntityType(String name, MainEntityType mainEntityType) {
        super(name);
        this.mainEntityType = mainEntityType;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }
}
