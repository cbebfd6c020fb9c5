package kd.fi.bcm.business.papertemplate;

public class PaperTemplateCatalog {
    private String dataEntityNumber;
    private long id;
    private String name;

    public PaperTemplateCatalog() {
    }

    public String getDataEntityNumber() {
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
