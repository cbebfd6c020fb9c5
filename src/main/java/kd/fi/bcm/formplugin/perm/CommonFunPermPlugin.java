/*
 * Shared base for function-permission forms: it wires row-click, toolbar, button and F7 listeners
 * on the organisation list and the user field, and passes the model scope to the form before it
 * opens. It keeps a JSON map of each organisation's permission items in the page cache under one
 * key. The map is loaded from BcmFuncPermServiceHelper on demand: when the user field changes the
 * cache is dropped and reloaded, while an organisation row click or a client callback fills it
 * only if it is still empty. The model id from the opener is also copied into the page cache after
 * new data is created.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.BcmFuncPermServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 功能权限基类
 */
public abstract class CommonFunPermPlugin extends AbstractBaseFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    //控件标识
    protected static final String ORG_LIST = "orglist";
    protected static final String ORG_ID = "org_id";
    //缓存标识
    private static final String BEFORESAVE_ORGSPERMITEMS = "beforeSaveUserOrgsPermItems";

    @Override
    public void initialize() {
        super.initialize();
        // The cast requires the "orglist" control to be an EntryGrid and the "user" control below
        // to be a BasedataEdit; otherwise initialize fails with a ClassCastException.
        EntryGrid eg = (EntryGrid) getControl(ORG_LIST);
        eg.addRowClickListener(this);
        addItemClickListeners("tbmain");
        addClickListeners("btn_addnode");
        BasedataEdit user = (BasedataEdit) getControl("user");
        user.addBeforeF7SelectListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String appId = e.getFormShowParameter().getAppId();
        String entity = e.getFormShowParameter().getFormId();
        // Computes the model scope from the app id and form id and hands it to the opened form as
        // the custom parameter FormShowParam_dimensionObjIds.
        String modelScope = ModelPermCommon.getModelScop(appId, entity);
        e.getFormShowParameter().getCustomParams().put("FormShowParam_dimensionObjIds", modelScope);
        // Clears any cancel set earlier in the chain, so the form always opens.
        e.setCancel(false);
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        // the model the page is opened on (KEY_MODEL_ID of its opener), which its save reads from the page cache
        Object modelId = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId != null) {
            getPageCache().put("KEY_MODEL_ID", modelId.toString());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("user".equals(e.getProperty().getName())) {
            DynamicObject user = (DynamicObject) getModel().getValue("user");
            if (user != null) {
                long uid = user.getLong("id");
                // Enables save only when the chosen user is not the current user; choosing
                // yourself leaves the save button in whatever state it already had.
                if (uid != getUserId()) {
                    this.getView().setEnable(true, "baritem_save");
                }
            }
            //清除缓存重新获取
            clearPermCache();
            // Runs even when the user was cleared to null, so the cache is always rebuilt after
            // any change to the user field.
            setDefaultUserOrgsPermCache();
        }

    }

    //点击组织行
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A negative row index means no real row was clicked, so the cache is left alone.
        if (evt.getRow() < 0) {
            return;
        }
        //缓存为空时初始化权限缓存
        if (StringUtils.isEmpty(getPageCache().get(BEFORESAVE_ORGSPERMITEMS))) {
            setDefaultUserOrgsPermCache();
        }
    }

    /**
     * 给F7设置权限
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Marks the user F7 as already permitted, so the selection form opens regardless of the
        // current user's rights on that list.
        e.getFormShowParameter().setHasRight(true);
    }

    public void clientCallBack(ClientCallBackEvent e) {
        log.info("FunctionPermLogHelper-clientCallBack \u5f02\u6b65\u65b9\u6cd5\u6b63\u5728\u6267\u884c");
        // Same lazy fill as the row click: the cache is loaded only if it is empty.
        if (StringUtils.isEmpty(getPageCache().get(BEFORESAVE_ORGSPERMITEMS))) {
            setDefaultUserOrgsPermCache();
        }
    }

    /**
     * 初始化设置权限信息
     */
    private void setDefaultUserOrgsPermCache() {
        BcmFuncPermServiceHelper bcmFuncPermServiceHelper = new BcmFuncPermServiceHelper(this.getView());
        // The helper is built from the current view and its map, keyed by string, is stored as
        // JSON; any earlier value under the key is overwritten.
        Map<String, List<String>> afterSaveMap = bcmFuncPermServiceHelper.getAfterSaveOrgPermItems();
        //1.从后台取
        getPageCache().put(BEFORESAVE_ORGSPERMITEMS, SerializationUtils.toJsonString(afterSaveMap));
    }


    /**
     * 清缓存
     */
    private void clearPermCache() {
        getPageCache().remove(BEFORESAVE_ORGSPERMITEMS);
    }


}
