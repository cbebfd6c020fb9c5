package kd.fi.bcm.business.invest.sheet;

import java.util.List;

public class InvSheetDeleteInfo {
    private Boolean clearExtData;
    private List<Object> deleteRelas;
    private List<Object> deleteExts;
    private List<Object> deleteCells;

    public void setClearExtData(Boolean isClearExtData) {
        this.clearExtData = isClearExtData;
    }

    public void setDeleteRelas(List<Object> list) {
        this.deleteRelas = list;
    }

    public void setDeleteExts(List<Object> list) {
        this.deleteExts = list;
    }

    public void setDeleteCells(List<Object> list) {
        this.deleteCells = list;
    }

    public Boolean getClearExtData() {
        return clearExtData;
    }

    public List<Object> getDeleteRelas() {
        return deleteRelas;
    }

    public List<Object> getDeleteExts() {
        return deleteExts;
    }

    public List<Object> getDeleteCells() {
        return deleteCells;
    }

}
