/*
 * Dialog that lists the common auxiliary dimensions returned by the general ledger service
 * getCommonAssist, one entry row per returned map, and returns the focused row to the parent on
 * OK. The list is built once, when new data is created.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 常用辅助维度
 */
public class CommonAssistPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        this.bulidEntry();
    }
    
    private void bulidEntry() {
        // The empty list is replaced by the service result. If the call throws, a business
        // exception asking the user to check the general ledger application version is raised in
        // its place, and the original exception is not attached to it.
        List<Map<String, Object>> commonAssists = new ArrayList<>(10);
        try {
            commonAssists = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("fi", "gl", "CommonAssistService", "getCommonAssist", new Object[0]);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("请检查总账的应用版本。", "CommonAssistPlugin_1", "fi-bcm-formplugin", new Object[0])); 
        }
        IDataModel model = this.getModel();
        int size = commonAssists.size();
        // An empty result leaves the grid without rows, so OK then has no row to return.
        if (size == 0) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, size);
        int index = 0;
        for (Map<String, Object> commonAssist : commonAssists) {
            int rowNum = rows[index];
            // Each map's camelCase keys are copied into lowercase entry fields. A key missing from
            // the map gives null, and that null is set as the field value.
            model.setValue("commonassistnumber",commonAssist.get("commonAssistNumber"), rowNum);
            model.setValue("commonassistname",commonAssist.get("commonAssistName"), rowNum);
            model.setValue("accounttablenumber",commonAssist.get("accountTableNumber"), rowNum);
            model.setValue("accounttablename",commonAssist.get("accountTableName"), rowNum);
            model.setValue("commonassistkey",commonAssist.get("commonAssistKey"), rowNum);
            index++;
        }

    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if ("btn_ok".equals(key)) {
            // The row is looked up from the focus index read above, so the returned entity is
            // whichever row has focus when OK is clicked.
            DynamicObject selectedRow = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
            this.getView().returnDataToParent(selectedRow);
            this.getView().close();
        }

    }
}
