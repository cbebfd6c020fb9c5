/*
 * Shows the float areas passed in by the parent form and returns the one the user picks.
 * afterCreateNewData fills the entry from the floatArea custom parameter, a JSON array of strings.
 * On cli_ok the chosen area goes back to the parent with the selectArea and mark parameters passed
 * through unchanged, and the form closes.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ISSchemeCellMapppingAreaListPlugin extends AbstractBaseFormPlugin {

    private static final String CLI_CANCEL = "cli_cancel";
    private static final String CLI_OK = "cli_ok";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setList();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(CLI_CANCEL, CLI_OK);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        if (CLI_OK.equals(key)) {
            // Returns the first selected float area to the parent form
            EntryGrid teg = this.getControl("entryentity");
            int[] selectRows = teg.getSelectRows();
            // With nothing selected the user is told to pick a row and the form stays open.
            if (selectRows.length == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u3002",
                                "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
            // When several rows are selected, only the first is returned.
            String floatarea = (String) dyncol.get(selectRows[0]).get("floatarea");

            Map<String, String> resMap = new HashMap<String, String>(16);
            resMap.put("floatarea", floatarea);
            resMap.put("selectArea", this.getFormCustomParam("selectArea"));
            resMap.put("mark", this.getFormCustomParam("mark"));
            this.getView().returnDataToParent(resMap);

            this.getView().close();
            return;
        }
    }

    private void setList() {
        String areaMarkStr = (String) this.getFormCustomParam("floatArea");
        // A null result leaves the entry empty.
        List<String> floatAreaList = JSONObject.parseObject(areaMarkStr, List.class);
        if (null == floatAreaList) {
            return;
        }
        // The code relies on the new entry already holding one row, so it adds only size minus
        // one. Example: three areas create two rows, and the values fill rows 0 to 2.
        if (floatAreaList.size() > 1) {
            this.getModel().batchCreateNewEntryRow("entryentity", floatAreaList.size() - 1);
        }
        for (int i = 0; i < floatAreaList.size(); i++) {
            this.getModel().setValue("floatarea", floatAreaList.get(i), i);
        }
    }

}
