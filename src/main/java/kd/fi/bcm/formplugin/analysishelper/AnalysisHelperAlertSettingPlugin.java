/*
 * A modal form edits a list of alert rules as grid rows, each made of a value type, a comparison
 * condition and a number. On creation it fills the value-type dropdown according to the
 * "analysistype" parameter, then parses the semicolon-separated "alertnum" parameter into rows.
 * Toolbar items add or delete rows. The OK button checks that every row is complete, then
 * serializes the rows into a compact saved string and a readable display string, returns both to
 * the parent view and closes. The saved string uses the same layout that the parsing step reads,
 * so it can be passed back in as "alertnum".
 */
package kd.fi.bcm.formplugin.analysishelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class AnalysisHelperAlertSettingPlugin extends AbstractBaseFormPlugin{

    /**
     * Key of the entry entity holding the alert rows; it is used both for model access and for
     * fetching the grid control in deleteEntryRow.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // 注册监听
        Button btn = this.getView().getControl("btnok");
        // Clicks on the OK button reach click(EventObject), which dispatches on the control key.
        btn.addClickListener(this);
        //此监听相当于在界面上给实体注册监听事件
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //基础初始化
        initValueTypeCombolEdit();
        //界面刷新
        initPageData();
    }

    @Override
    public void click(EventObject evt) {
        String opkey =  ((Control)evt.getSource()).getKey();
        switch (opkey) {
            case "btnok":
                // When the check fails, checkNullEntryRow has already shown a tip and the form
                // stays open with its rows unchanged.
                if (checkNullEntryRow()) {
                    exitAndReturnData();
                }
                break;
            default: break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "add":
                addNewEntryData();
                break;
            case "delete":
                deleteEntryRow();
                break;
            default: break;
        }
    }

    /**
     * 千元下拉下基础数据，性质为度量值，占比
     */
    private void initValueTypeCombolEdit() {
        String analysisType = (String) this.getView().getFormShowParameter().getCustomParam("analysistype");
        List<ComboItem> fieldData = new ArrayList<>(16);
        // Analysis type "1" offers the three codes money, balance and varaibleproportion; any
        // other value offers only proportion.
        if(StringUtil.equals("1",analysisType)) {
            ComboItem money = new ComboItem(new LocaleString(ResManager.loadKDString("\u5ea6\u91cf\u503c",  "AnalysisHelperAlertSettingPlugin_5", "fi-bcm-formplugin")), "money");
            fieldData.add(money);
            ComboItem balance  = new ComboItem(new LocaleString(ResManager.loadKDString("\u5dee\u989d\u9879", "AnalysisHelperAlertSettingPlugin_6", "fi-bcm-formplugin")), "balance");
            fieldData.add(balance);
            ComboItem varaibleproportion = new ComboItem(new LocaleString(ResManager.loadKDString("\u5dee\u989d\u6bd4\u4f8b", "AnalysisHelperAlertSettingPlugin_7", "fi-bcm-formplugin")), "varaibleproportion");
            fieldData.add(varaibleproportion);
        }
        else{
            ComboItem proportion = new ComboItem(new LocaleString(ResManager.loadKDString("\u5360\u6bd4", "AnalysisHelperAlertSettingPlugin_11", "fi-bcm-formplugin")), "proportion");
            fieldData.add(proportion);
        }
        ComboEdit valueTypeComboEdit = (ComboEdit) this.getControl("valuetype");
        valueTypeComboEdit.setComboItems(fieldData);
    }

    /**
     * 根据form页面传递过来的预警数据，展示至界面上
     */
    private void initPageData() {
        String alertValue = (String) getView().getFormShowParameter().getCustomParam("alertnum");
        if(!StringUtil.isEmptyString(alertValue)){
            // For example "money>100;balance<5" yields two rules and therefore two new rows.
            String[] alertValueArr = alertValue.split(";");
            //批量新增entry行
            int index = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, alertValueArr.length)[0];
            for (String alertNum : alertValueArr) {
                // Operators are tested in the fixed order >, <, :, !, = and the first one found
                // wins.
                String alertCondition = "";
                if(alertNum.contains(">")){
                    alertCondition = ">";
                }
                else if(alertNum.contains("<")){
                    alertCondition = "<";
                }
                else if(alertNum.contains(":")){
                    alertCondition = ":";
                }
                else if(alertNum.contains("!")){
                    alertCondition = "!";
                }
                else if(alertNum.contains("=")){
                    alertCondition = "=";
                }

                // For "money>100" the split gives ["money", "100"], so the value type is money,
                // the condition is ">" and the alert value is "100".
                String[] alertSplit = alertNum.split(alertCondition);
                this.getModel().setValue("valuetype",alertSplit[0],index);
                this.getModel().setValue("condition",alertCondition,index);
                this.getModel().setValue("alertvalue",alertSplit[1],index);
                index++;
            }
        }
    }

    /**
     * 回参
     */
    private void exitAndReturnData(){
        // 退出
        DynamicObjectCollection entryInfo = this.getModel().getEntryEntity(ENTRYENTITY);
        // saveResult gets valuetype + condition + value + ";" per row, e.g. "money>100;", while
        // displayResult runs codes through mapAlertValue and separates rows with " ; ".
        StringBuilder saveResult = new StringBuilder();
        StringBuilder displayResult = new StringBuilder();
        for (DynamicObject entryValue : entryInfo) {
            //回写至指标设置界面的千元下配置
            saveResult.append(entryValue.getString("valuetype"))
                    .append(entryValue.getString("condition"))
                    .append(entryValue.getBigDecimal("alertvalue").stripTrailingZeros().toPlainString())
                    .append(";");
            displayResult.append(AnalysisPageServiceHelper.mapAlertValue(entryValue.getString("valuetype")))
                    .append(AnalysisPageServiceHelper.mapAlertValue(entryValue.getString("condition")))
                    .append(entryValue.getBigDecimal("alertvalue").stripTrailingZeros().toPlainString())
                    .append(' ')
                    .append(';')
                    .append(' ');
        }
        // The parent reads the two strings under the keys saveResult and displayResult.
        Map<String,String> returnData = Maps.newHashMapWithExpectedSize(2);
        returnData.put("saveResult",saveResult.toString());
        returnData.put("displayResult",displayResult.toString());
        // Data is handed to the parent before the view closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     *新增模板内容参数行
     */
    private void addNewEntryData() {
        this.getModel().createNewEntryRow(ENTRYENTITY);
    }

    /**
     * 删除选中行
     */
    private void deleteEntryRow(){
        EntryGrid reportNameEntry = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        // With several rows selected, only the first selected row is deleted; with none selected,
        // a tip is shown instead.
        if (reportNameEntry.getSelectRows().length != 0) {
            int row = reportNameEntry.getSelectRows()[0];
            this.getModel().deleteEntryRow(ENTRYENTITY,row);
        }
        else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u3002", "DiscTemplateEditPlugin_9", "fi-bcm-formplugin"));
        }
    }

    /**
     * 检查预警数是否合法
     * @return 是否合法
     */
    private boolean checkNullEntryRow() {
        DynamicObjectCollection entryInfo = this.getModel().getEntryEntity(ENTRYENTITY);
        // Stops at the first row missing any of the three fields, reports that row's seq through
        // the %d in the message, and returns false.
        for (DynamicObject entryRow : entryInfo) {
            int dseq = entryRow.getInt("seq");
            if (StringUtil.isEmptyString(entryRow.getString("valuetype")) ||
                    StringUtil.isEmptyString(entryRow.getString("condition")) ||
                    StringUtil.isEmptyString(entryRow.getString("alertvalue"))) {
                String msg = ResManager.loadKDString("\u7b2c%d\u884c\u5b58\u5728\u5fc5\u5f55\u9879\u672a\u5f55\u5165\u3002", "DiscTemplateSaveValidator_0", "fi-bcm-formplugin");
                this.getView().showTipNotification(String.format(msg,dseq));
                return false;
            }
        }
        return true;
    }

}
