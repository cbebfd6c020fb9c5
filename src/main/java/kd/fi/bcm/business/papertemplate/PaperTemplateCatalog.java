/*
 * Holds a paper template catalog's id and name, together with the entity number its catalogs are
 * kept in, as a serializable value.
 */
package kd.fi.bcm.business.papertemplate;

public class PaperTemplateCatalog implements java.io.Serializable {
    /** The entity the paper template catalogs are kept in. */
    private String dataEntityNumber = "bcm_papertemplatecatalog";
    /**
     * 0 until setId is called.
     */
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
