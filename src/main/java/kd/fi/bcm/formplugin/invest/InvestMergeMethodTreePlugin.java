/*
 * Shows the merge methods of one model in a read-only grid and drives add, edit and delete from
 * its toolbar. refrush loads the rows through constructorData and clears the cached selection.
 * Clicking a row stores its number in the page cache under "number", and a toolbar click records
 * its key under "btn". Add and edit open the bcm_mergemethod form modally; edit first resolves the
 * number to an id stored as "focusnodeid". When that form closes, the grid is emptied and
 * reloaded. Delete asks for confirmation, then refuses methods that a merge structure references.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvestMergeMethodTreePlugin  extends AbstractBaseListPlugin {
    private static final String btn_addgroup = "btn_addmtehod";
    private static final String btn_editgroup = "btn_editmtehod";
    private static final String btn_delgroup = "btn_delmtehod";

    private static final String entryentity = "entryentity";

    private static final String bcm_mergemethod = "bcm_mergemethod";
    private static final String bcm_mergestructinfo = "bcm_mergestructinfo";
    
    private static String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvestMergeMethodTreePlugin_4", "fi-bcm-formplugin",new Object[0]);
    }
    
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvestMergeMethodTreePlugin_5", "fi-bcm-formplugin",new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // Loading here fills the grid when the page first opens, and refrush also resets the
        // cached selection keys.
        refrush();
    }

    private void constructorData(IDataModel iDataModel){
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        // Every query in this class filters on this same custom parameter, so only methods of the
        // opened model are listed.
        getPlugin().getPageCache().put("KEY_MODEL_ID", modelId.toString());
        QFilter qModelId = new QFilter("model","=",modelId);
        DynamicObjectCollection querys = QueryServiceHelper.query(bcm_mergemethod,"id ,number,name,remark",qModelId.toArray());
        // When the model has no methods, this returns before the grid is disabled, so an empty
        // grid stays enabled.
        if(querys.size()<=0){
            return;
        }
        // The rows are created in one batch and ints holds their indexes, so query result i is
        // written into row ints[i].
        int[] ints = iDataModel.batchCreateNewEntryRow(entryentity, querys.size());
        for(int i = 0;i<querys.size();i++){
            iDataModel.setValue("number",querys.get(i).get("number"),ints[i]);
            iDataModel.setValue("name",querys.get(i).get("name"),ints[i]);
            iDataModel.setValue("remark",querys.get(i).get("remark"),ints[i]);
        }
        // The grid is disabled; changes go through the modal bcm_mergemethod form instead.
        getView().setEnable(false, "entryentity");
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The old rows are removed first because constructorData adds new rows; without this, each
        // close would duplicate the list. This runs for every close callback, whatever its id.
        getModel().deleteEntryData(entryentity);
        refrush();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // 分录点击事件
        EntryGrid entryGrid = this.getControl(entryentity);
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                List<DynamicObject> entrySelectedAndResultList = getEntrySelectedAndResultList(entryentity);
                // Only the first selected row is used. Its value at property index 2 is cached as
                // the number that edit and delete later filter on.
                getPageCache().put("number", entrySelectedAndResultList.get(0).get(2).toString());
            }
        });
    }

    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        // The selected row indexes come from the grid control, and indexes without a row entity
        // are skipped.
        int[] rows = getEnterySelectRows(entityid);// 获取当前选中行（标记过的）
        List<DynamicObject> list = new ArrayList<DynamicObject>();
        for (int row : rows) {
            DynamicObject dd = getModel().getEntryRowEntity(entityid, row);
            if (null != dd) {
                list.add(dd);
            }
        }
        return list;
    }

    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        return eg.getSelectRows();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        // The key is lower-cased with a fixed locale so matching against the lower-case button
        // constants does not depend on the user's locale. It is cached under "btn" before
        // branching so the opened form can read the mode.
        String itemKey = evt.getItemKey().toLowerCase(Locale.ENGLISH);
        getPageCache().put("btn", itemKey);
        String fNumber = getPageCache().get("number");
        if (btn_addgroup.equals(itemKey)) {
            jumpMethod();
        } else if (btn_editgroup.equals(itemKey)) {
            // A null number means no row was clicked since the last refresh, because refrush
            // clears this key.
            if (null == fNumber) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录。","InvestMergeMethodTreePlugin_6", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
            QFilter qFilterNumber = new QFilter("number", "=", fNumber);
            QFilter qFilterModelId = new QFilter("model", "=", modelId);
            // The number is resolved to an id within the current model. If the record no longer
            // exists, a KDBizException stops the action.
            DynamicObject dyNumber =  QueryServiceHelper.queryOne(bcm_mergemethod, "id", new QFilter[]{qFilterNumber,qFilterModelId});
            if(null==dyNumber){
                throw new KDBizException(ResManager.loadKDString("选中记录不存在","InvestMergeMethodTreePlugin_0", "fi-bcm-formplugin",new Object[0]));
            }
            getPageCache().put("focusnodeid", dyNumber.getString("id"));
            jumpMethod();
        } else if (btn_delgroup.equals(itemKey)) {
            if (null == fNumber) {
                getView().showTipNotification(ResManager.loadKDString("请选择一条记录。","InvestMergeMethodTreePlugin_6", "fi-bcm-formplugin",new Object[0]));
                return;
            }
            // Deletion is deferred: the dialog's callback id is btn_delgroup, and confirmCallBack
            // checks that id before calling deleteMethod.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(btn_delgroup, this);
            getView().showConfirm(ResManager.loadKDString("您确认删除该合并方法吗？","InvestMergeMethodTreePlugin_1", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }
    
    public void refrush(){
        IDataModel model = getModel();
        //从后台取值进行设置
        constructorData(model);
        //清空缓存的选中信息
        getPageCache().put("number", null);
        // Clearing "btn" and "focusnodeid" after every reload keeps a later form from reusing an
        // old mode or record id.
        getPageCache().put("btn", null);
        getPageCache().put("focusnodeid", null);
    }
    public void jumpMethod() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(bcm_mergemethod);
        showParameter.setCustomParam("model",
                this.getView().getFormShowParameter().getCustomParam("model"));
        //关闭后回调刷新列表
        showParameter.setCloseCallBack(new CloseCallBack(this, bcm_mergemethod));
        // The modal display together with the close callback above is what makes the grid reload
        // once the form is dismissed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    public void deleteMethod() {
        Object modelId = this.getView().getFormShowParameter().getCustomParam("model");
        
        String fNumber = getPageCache().get("number");
        //获取选中的记录
        QFilter qFilterNumber = new QFilter("number", "=", fNumber);
        QFilter qFilterModelId = new QFilter("model", "=", modelId);
        DynamicObject dyNumber =  QueryServiceHelper.queryOne(bcm_mergemethod, "id,name", new QFilter[]{qFilterNumber,qFilterModelId});
        if(null==dyNumber){
            throw new KDBizException(ResManager.loadKDString("选中记录不存在","InvestMergeMethodTreePlugin_0", "fi-bcm-formplugin",new Object[0]));
        }
        //判断该方法是否被引用
        QFilter qFilter = new QFilter("mergemethod","=",dyNumber.get("id"));
        // Any bcm_mergestructinfo row pointing at this method's id blocks the delete. The user
        // only gets a tip and nothing is removed.
        DynamicObject dy = QueryServiceHelper.queryOne(bcm_mergestructinfo, "mergemethod", qFilter.toArray());
        if(dy!=null){
            getView().showTipNotification(ResManager.loadKDString("该方法已经被合并架构设置引用。","InvestMergeMethodTreePlugin_2", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // The delete uses the resolved id, not the number, so it removes only this model's record.
        DeleteServiceHelper.delete(bcm_mergemethod, new QFilter("id","=",dyNumber.get("id")).toArray());
        //删除成功弹框提示
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","InvestMergeMethodTreePlugin_3", "fi-bcm-formplugin",new Object[0]));
        
        //写入操作日志
        String name = dyNumber.getString("name");
        String log = String.format("%s %s,%s%s", fNumber,name, getOperationDelete(), getOperationStstusSuccess());
        OperationLogUtil.writeOperationLog(getView(), getOperationDelete(), log, (Long) modelId);
        
        // This is the same rebuild as after a form closes: clear the rows, then reload and reset
        // the cached selection.
        getModel().deleteEntryData(entryentity);
        refrush();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only for this dialog's callback id and a Yes answer; a No answer or any other
        // dialog does nothing here.
        if (StringUtils.equals(btn_delgroup, messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes
                .equals(messageBoxClosedEvent.getResult())) {
            deleteMethod();
        }
    }
}
