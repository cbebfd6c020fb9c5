package kd.fi.bcm.business.integrationnew.model.mapped;


public class MappedDimItem {
    private String entityNumb;
    private Object number;

    public String getEntityNumb() {
        return entityNumb;
    }

    public Object getNumber() {
        return number;
    }

}
