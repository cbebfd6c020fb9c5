/*
 * Carries what a delete should cover: a flag for clearing extended data and lists of relations,
 * extensions and cells, each kept and returned as given.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.List;

public class InvSheetDeleteInfo {
    /**
     * Boxed, so it stays null until set; unboxing it unset throws.
     */
    private Boolean clearExtData;
    private List<Object> deleteRelas;
    private List<Object> deleteExts;
    private List<Object> deleteCells;

    public void setClearExtData(Boolean isClearExtData) {
        this.clearExtData = isClearExtData;
    }

    /**
     * Lists are stored by reference, so later changes by the caller show through the getters.
     */
    public void setDeleteRelas(List<Object> deleteRelas) {
        this.deleteRelas = deleteRelas;
    }

    public void setDeleteExts(List<Object> deleteExts) {
        this.deleteExts = deleteExts;
    }

    public void setDeleteCells(List<Object> deleteCells) {
        this.deleteCells = deleteCells;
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
