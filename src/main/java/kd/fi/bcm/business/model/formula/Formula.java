/*
 * Describes one formula: number, name, catalog, description, a guide page, its parameter list as
 * maps and its minimum argument count. It has getters only; nothing in this class sets a field, so
 * each getter returns null unless something outside these methods fills them.
 */
package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class Formula implements Serializable {
    private static final long serialVersionUID = 1L;

    private String guidepage;
    private List<Map<String,Object>> param;
    private String number;
    private String description;
    private String floatParam;
    private String name;
    /**
     * Untyped, so a caller must check its type before using it as a count.
     */
    private Object minArgs;
    private String catalog;

    public String getCatalog() {
        return catalog;
    }

    public String getDescription() {
        return description;
    }

    public String getFloatParam() {
        return floatParam;
    }

    public String getGuidepage() {
        return guidepage;
    }

    public Object getMinArgs() {
        return minArgs;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public List<Map<String,Object>> getParam() {
        return param;
    }
}
