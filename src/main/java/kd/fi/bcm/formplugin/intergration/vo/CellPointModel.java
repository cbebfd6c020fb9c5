/*
 * Serializable holder pairing a nullable Double value with a coordinate string and an insert
 * index.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import java.io.Serializable;

public class CellPointModel implements Serializable {
    private static final long serialVersionUID = 1L;

    Double point;
    String coordinates;
    int insertIndex;

    public CellPointModel(Double point, String coordinates, int insertIndex) {
        this.point = point;
        this.coordinates = coordinates;
        this.insertIndex = insertIndex;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public Double getPoint() {
        return point;
    }

    public void setPoint(Double point) {
        this.point = point;
    }

    public int getInsertIndex() {
        return insertIndex;
    }

    public void setInsertIndex(int insertIndex) {
        this.insertIndex = insertIndex;
    }
}
