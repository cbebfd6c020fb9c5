/*
 * Field editor that opens the bcm_ltreerlist form. When that form returns a selected object, its
 * id is written into the bound field, on the current entry row if the field sits in an entry. The
 * id is also kept in the page cache under the field key, unless the page-cache flag
 * bcm_analyticssolutiondata is "true".
 */
package kd.fi.bcm.formplugin.database;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * @description 树形关联类型字段扩展
 */
public class LTreeRListEdit extends DimSingleBasedataedit {

    @Override
    public String getFormId() {
        return "bcm_ltreerlist";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        DynamicObject dynamicObject = (DynamicObject)e.getReturnData();
        if (dynamicObject != null) {
            final IPageCache pageCache = this.getView().getService(IPageCache.class);
            if(!"true".equals(pageCache.get("bcm_analyticssolutiondata"))){
                pageCache.put(this.getFieldKey(), dynamicObject.get("id").toString());
            }
            this.getModel().setValue(this.getFieldKey(), dynamicObject.get("id"),this.getCurrentRowIndex());
        }
        // Runs even when the form closed without a selection.
        this.destory();
    }

    private int getCurrentRowIndex(){
        // Stays -1 for a field that is not an entry property, so setValue targets the header
        // field.
        int rowIndex = -1;
        if (this.isEntryProperty(this.getProperty())) {
            rowIndex = this.getModel().getEntryCurrentRowIndex(this.getProperty().getParent().getName());
        }
        return rowIndex;
    }
}
