package kd.fi.bcm.business.papertemplate;

public class PaperTemplateCatalog {
    private Object dataEntityNumber;
    private long id;
    private String name;

    public PaperTemplateCatalog() {
    }

    public Object getDataEntityNumber() {
        return dataEntityNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
