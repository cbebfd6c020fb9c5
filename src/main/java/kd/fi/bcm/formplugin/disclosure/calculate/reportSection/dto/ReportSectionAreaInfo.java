/*
 * Holds one parsed value-range area for a report section. The raw range text, a fixed area and a
 * list of floating areas are stored side by side and read back through plain getters and setters.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportSectionAreaInfo implements Serializable {
    /**
     * 取值范围的原始字符串，如 E38:F40, E41:F43
     */
    private String originalArea;
    /**
     * 固定的区域
     */
    private String area;
    /**
     * 浮动的区域
     */
    private List<String> floatAreas = new ArrayList(100);

    public String getOriginalArea() {
        return originalArea;
    }

    public void setOriginalArea(String originalArea) {
        this.originalArea = originalArea;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public List<String> getFloatAreas() {
        return floatAreas;
    }

    /**
     * The preallocated list is replaced outright, not filled, so passing null makes getFloatAreas
     * return null.
     */
    public void setFloatAreas(List<String> floatAreas) {
        this.floatAreas = floatAreas;
    }
}
