/*
 * Lets the user pick several data-collect execution statuses from a grid and hands their codes
 * back to the calling form. On a new form it fills one entry row for each DataCollectRecordEnum
 * constant except WEAVING, with the display value as name and the index as number. Clicking btn_ok
 * collects the number of each selected row into a JSON array and returns it to the parent before
 * closing.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 执行状态多选插件
 */
public class ExecStatusPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        // Registering btn_ok is what routes its clicks into click below.
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bulidEntry();
    }

    /**
     * 初始化列表
     */
    private void bulidEntry() {
        IDataModel model = getModel();
        // One row fewer than there are enum constants, because the loop skips WEAVING; rows holds
        // the indexes of the new rows, used in order.
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, DataCollectRecordEnum.values().length - 1);
        int index = 0;
        for (DataCollectRecordEnum dataCollectRecordEnum : DataCollectRecordEnum.values()) {
            if (dataCollectRecordEnum != DataCollectRecordEnum.WEAVING) {
                // index advances only for kept constants, so with five constants and WEAVING
                // third, the other four fill rows[0] to rows[3] without a gap.
                int rowNum = rows[index];
                model.setValue("name", dataCollectRecordEnum.getValue(), rowNum);
                model.setValue("number", dataCollectRecordEnum.index, rowNum);
                index++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // With no rows selected the parent receives the text [] rather than nothing.
        int[] selectRows = entryGrid.getSelectRows();
        if ("btn_ok".equals(key)) {
            List<Integer> status = new ArrayList<>(selectRows.length);
            for (int selectRow : selectRows) {
                status.add(getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getInt("number"));
            }
            this.getView().returnDataToParent(JSON.toJSONString(status));
            this.getView().close();
        }
    }
}
