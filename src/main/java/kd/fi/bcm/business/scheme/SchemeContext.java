package kd.fi.bcm.business.scheme;

import java.util.List;

public class SchemeContext {
    private List<Dimension> dimensions;
    private long model;
    private String modelNumber;
    private long templateId;
    private Object numberMap;
    private Object fieldMap;

    public SchemeContext(long arg0) {
    }

    public SchemeContext(long arg0, Object arg1) {
    }

    public Dimension getDimensionByField(String arg0) {
        // TODO behaviour
        return null;
    }

    public Dimension getDimensionById(long arg0) {
        // TODO behaviour
        return null;
    }

    public Dimension getDimensionByNumber(String arg0) {
        // TODO behaviour
        return null;
    }

    public Dimension getDimensionByShortNum(String arg0) {
        // TODO behaviour
        return null;
    }

    public List<Dimension> getDimensions() {
        return dimensions;
    }

    public Object getFieldMap() {
        return fieldMap;
    }

    public long getModel() {
        return model;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public Object getNumberMap() {
        return numberMap;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void removeIf(Object arg0) {
        // TODO behaviour
    }
}
