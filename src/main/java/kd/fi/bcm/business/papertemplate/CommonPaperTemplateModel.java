package kd.fi.bcm.business.papertemplate;

import kd.bos.dataentity.entity.DynamicObject;

public class CommonPaperTemplateModel {
    private String spreadJson;
    private String areaPoint;
    private long id;
    private long mergeNode;
    private Object multilingualName;
    private String number;
    private long modelId;
    private Object permClass;
    private PaperTemplateCatalog templateCatalog;
    private Object usage;
    private long group;
    private Object description;
    private String name;
    private String data;

    public CommonPaperTemplateModel() {
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public String getData() {
        return data;
    }

    public Object getDescription() {
        return description;
    }

    public long getGroup() {
        return group;
    }

    public long getId() {
        return id;
    }

    public long getMergeNode() {
        return mergeNode;
    }

    public long getModelId() {
        return modelId;
    }

    public Object getMultilingualName() {
        return multilingualName;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Object getPermClass() {
        return permClass;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public PaperTemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public Object getUsage() {
        return usage;
    }

    public void loadDynaObj2Model(DynamicObject arg0) {
        // TODO behaviour
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }
}
