/*
 * Fills an entry grid with organization, scene, year and period rows taken from the "memCombs"
 * show parameter, and on the bar_export toolbar item writes the grid's visible columns to a
 * spreadsheet the client downloads. The grid columns are read at export time, so the captions and
 * values exported follow the grid's field order.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

/**
 * 投资关系引用报告表视图插件
 */
public class InvRelaReferReport extends AbstractBaseFormPlugin {

    private final static String ENTRY_ENTITY = "entryentity";

    private static final String BAR_EXPORT = "bar_export";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取组织组合
        List<String> memCombs = (List<String>) this.getView().getFormShowParameter().getCustomParam("memCombs");
        // Existing rows are cleared only when there is at least one combination; an empty list
        // leaves the grid as it was created.
        if (memCombs.size() > 0) {
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            String[] members;
            DynamicObject bizRow;
            for (Iterator<String> iterator = memCombs.iterator(); iterator.hasNext(); ) {
                String memComb = iterator.next();
                // Each combination is "org;scene;year;period"; strings that do not split into
                // exactly four parts are skipped.
                members = memComb.split(";");
                if (members.length == 4) {
                    bizRow = this.getModel().getEntryEntity(ENTRY_ENTITY).addNew();
                    bizRow.set("org", members[0]);
                    bizRow.set("scene", members[1]);
                    bizRow.set("period", members[3]);
                    bizRow.set("year", members[2]);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BAR_EXPORT.equals(itemKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            int size = entryEntity.size();
            // With no rows, the user gets a tip and nothing is exported.
            if (size == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("找不到要导出的数据，请检查后重试", "InvRelaReferReport_0",
                        "fi-bcm-formplugin"));
                return;
            }
            EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
            List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
            List<String> selectFieldList = new ArrayList<>(size);
            String[] captions = new String[fieldEdits.size()];
            IDataEntityProperty property;
            // Each grid field supplies both its column caption, from its localized display name,
            // and the property name used to read the values, so captions and values stay in the
            // same column order.
            for (int i = 0; i < fieldEdits.size(); i++) {
                property = fieldEdits.get(i).getProperty();
                captions[i] = property.getDisplayName().getLocaleValue();
                selectFieldList.add(property.getName());
            }
            List<String[]> excelList = new ArrayList<>(size);
            String[] values;
            for (DynamicObject dynamicObject : entryEntity) {
                int k = 0;
                values = new String[fieldEdits.size()];
                for (String filed : selectFieldList) {
                    // Each value is read as a string, whatever the field's type.
                    values[k++] = dynamicObject.getString(filed);
                }
                excelList.add(values);
            }
            String title = ResManager.loadKDString("所有权引用报告", "MemberReferListPlugin_4",
                    "fi-bcm-formplugin");
            ThreeTuple<String, String[], List<String[]>> tuple = new ThreeTuple<>(title, captions,
                    excelList);
            String url = ImportAndExportUtil.export(title, tuple);
            // A URL is sent to the client as a download action only when the export returns one.
            if (url != null) {
                this.getClientViewProxy().addAction("download", url);
            }
        }
    }
}
