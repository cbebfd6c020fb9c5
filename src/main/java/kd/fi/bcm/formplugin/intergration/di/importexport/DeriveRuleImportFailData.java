/*
 * Holds one import failure as a zero-based row index and a message, and renders it as one line of
 * text.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import kd.bos.dataentity.resource.ResManager;

/**
 * 导入失败消息类
 */
class DeriveRuleImportFailData {
    private int rowNum;
    private String failMsg;

    public DeriveRuleImportFailData(int rowNum, String failMsg) {
        this.rowNum = rowNum;
        this.failMsg = failMsg;
    }

    public int getRowNum() {
        return rowNum;
    }

    public void setRowNum(int rowNum) {
        this.rowNum = rowNum;
    }

    @Override
    public String toString() {
        // A negative row prints the message alone; otherwise the index is shown one-based, so row
        // 0 prints as row [1].
        return rowNum < 0 ? failMsg + "\n" : String.format(ResManager.loadKDString("第[%1$s]行: %2$s", "DeriveRuleImportFailData_0", "fi-bcm-formplugin"), rowNum + 1, failMsg) + "\n";
    }
}
