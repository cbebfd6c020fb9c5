/*
 * Lets the user build a list of organization entries in the entryentity grid and returns it to the
 * calling form. On open, afterCreateNewData reloads entries serialized in the selecteditems
 * parameter and stores the model id in the page cache. Members picked in a modal selector are
 * added as rows, and selected rows are removed after a confirmation. Confirming returns a map
 * holding a display name and the item list, then closes the form.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.util.ApplyEntityHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description:批处理分录选择
 *
 */
public class ApplyEntityPlugin extends AbstractBaseFormPlugin {
    private static final String SCOPE = "scope";
    public static final String ENTRYENTITY = "entryentity";

    @SuppressWarnings("unchecked")
	@Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each button key listed here is handled in click.
        this.addClickListeners("btn_selectentity", "btn_delentity", "btn_cancel", "btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btn_selectentity".equals(key)) {
        	// Opens the multi-member selector for dimension 1 as a modal form; its result arrives
        	// in closedCallBack under selectentity_closecallback.
        	FormShowParameter formShowParameter = new FormShowParameter();
        	formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        	formShowParameter.setCustomParam("dimension", "1");
			formShowParameter.setCaption(
					ResManager.loadKDString("成员选择 - 组织", "AdjustPaperTemplateAssignPlugin_13", "fi-bcm-formplugin", new Object[0]));
        	formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        	CloseCallBack closeCallBack = new CloseCallBack(this, "selectentity_closecallback");
        	formShowParameter.setCloseCallBack(closeCallBack);
        	this.getView().showForm(formShowParameter);
        } else if ("btn_delentity".equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // Deletion needs at least one selected row, and rows are removed only after the OK
            // confirmation handled in confirmCallBack.
            if (rows.length < 1){
				getView().showTipNotification(ResManager.loadKDString("请选择要移除记录的数据行。",
						"AdjustPaperTemplateAssignPlugin_14",
						"fi-bcm-formplugin", new Object[0]));
				return;
            }
			getView().showConfirm(ResManager.loadKDString("确认是否删除？",
					"AdjustPaperTemplateAssignPlugin_15",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_comfirm", this));
        } else if ("btn_confirm".equals(key)) {

        	// Each row becomes a map with id, number, pid, scope and isexcept. Rows are keyed by
        	// range, isexcept and entity id; for example range "2", isexcept "1" and id 100 give
        	// "2_1_100". A second row with the same key stops the confirm with an error, so
        	// nothing is returned and the form stays open.
        	DynamicObjectCollection settings = this.getModel().getEntryEntity(ENTRYENTITY);
        	Map<String, Object> result = new HashMap<>(16);
        	List<Map<String, Object>> items = new ArrayList<>(16);
        	Set<String> configSet = new HashSet<>(16);
        	for (DynamicObject dyn : settings) {
				Long entityId = dyn.getLong("entityid");
				String entitynumber = dyn.getString("entitynumber");
				String pid = dyn.getString("pid");
				String range = dyn.getString("range");
				String isexcept = dyn.getString("isexcept");
				String configStr = range + "_" + isexcept + "_" + entityId;
				if (!configSet.add(configStr)) {
					this.getView().showErrorNotification(ResManager.loadKDString("组织配置重复，请检查配置。",
							"TemplateMutiScenceSetPlugin_4", "fi-bcm-formplugin", new Object[0]));
					return;
				}
				items.add(MapInitHelper.ofMap("id", entityId, "number", entitynumber, "pid", pid, SCOPE, range, "isexcept", isexcept));
			}
        	// The name is the scope text that ApplyEntityHelper builds from the model and all
        	// items. The parent receives name and items before the form closes.
        	result.put("name", ApplyEntityHelper.getApplyEntityScope(getModelId(), items).getApplyString());
        	result.put("items", items);
			returnDataToParent(result);
			this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
		// The selected rows are read again when the user answers, and deleted only on a Yes
		// result.
		if (callBackId.contains("delete_comfirm") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			EntryGrid entryGrid = this.getControl("entryentity");
			int[] listrows = entryGrid.getSelectRows();
			this.getModel().deleteEntryRows(ENTRYENTITY, listrows);
		}
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null return means the selector closed without a choice, so no row is added.
        if ("selectentity_closecallback".equals(actionId) && event.getReturnData() != null) {
            DynamicObjectCollection dycs = (DynamicObjectCollection) event.getReturnData();
            for (DynamicObject org : dycs) {
            	// One new row is appended per selected member; duplicates with existing rows are
            	// only caught at confirm, and isexcept is not set here.
            	int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("entityid", org.get("mid1"), newEntryRow);
                // An empty or "0" pid1 marks a plain entity member, so its name and number are
                // read from the entity member tree and pid is stored as 0. Otherwise the
                // selector's own name, number and pid are kept.
                if(StringUtils.isEmpty(org.getString("pid1").trim())
                		|| Objects.equals("0", org.getString("pid1").trim())) {
                	IDNumberTreeNode findMemberById = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree",
			                                                  (Long) org.getLong("mid1"));
                	this.getModel().setValue("entityname", findMemberById.getName(), newEntryRow);
                    this.getModel().setValue("entitynumber", findMemberById.getNumber(), newEntryRow);
                    this.getModel().setValue("pid", 0, newEntryRow);
                }else {
                	this.getModel().setValue("entityname", org.get("mname1"), newEntryRow);
                    this.getModel().setValue("entitynumber", org.get("mnum1"), newEntryRow);
                    this.getModel().setValue("pid", org.getLong("pid1"), newEntryRow);
                }
				this.getModel().setValue("range", org.get("filltypevalue1"), newEntryRow);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	String selecteditems = (String)formShowParameter.getCustomParam("selecteditems");
    	Long model = (Long)formShowParameter.getCustomParam("model");
    	this.getPageCache().put("KEY_MODEL_ID", String.valueOf(model));
    	if (org.apache.commons.lang3.StringUtils.isNotBlank(selecteditems)) {
    		this.getModel().deleteEntryData(ENTRYENTITY);
    		List<Map<String, Object>> entityList = (List<Map<String, Object>>) deSerializedBytes(selecteditems);
    		if(!CollectionUtils.isEmpty(entityList)) {
    			// All rows are created first and then filled by index, so row i matches list entry
    			// i.
    			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, entityList.size());
    			Map<Long, IDNumberTreeNode> allNode = MemberReader.getAllNodeFromCache("bcm_entitymembertree", model);
    			Map<Long, IDNumberTreeNode> allNodeProperty = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", model);
    			DynamicObjectCollection entityProperty = ApplyEntityHelper.getSysProperty(model, "Entity");
    			// Entity properties are indexed by id; if an id repeats, the first one is kept.
    			Map<Long,DynamicObject> propertyMap = entityProperty.stream().collect(Collectors.toMap(k->k.getLong("id"), v->v,(v1,v2)->v1));
    			for(int i = 0; i < entityList.size(); i++ ) {
    				Map<String,Object> entity = entityList.get(i);
    				this.getModel().setValue("entityid", entity.get("id"), i);
    				this.getModel().setValue("range", entity.get(SCOPE), i);
    				this.getModel().setValue("isexcept", entity.get("isexcept"), i);
    				// An id found in the entity member tree is a plain entity with pid 0.
    				// Otherwise the id is looked up among property values and the pid among entity
    				// properties. The number becomes the property number and the value number
    				// joined by a colon, for example "P1:V2". If either lookup fails, the row
    				// keeps only id, range and isexcept.
    				IDNumberTreeNode node = allNode.get(LongUtil.toLong(entity.get("id")));
    				if(node != null) {
    					this.getModel().setValue("entityname", node.getName(), i);
    					this.getModel().setValue("entitynumber", node.getNumber(), i);
    					this.getModel().setValue("pid", 0, i);
    				}else {
    					IDNumberTreeNode cusNode = allNodeProperty.get((LongUtil.toLong(entity.get("id"))));
    					DynamicObject property = propertyMap.get(LongUtil.toLong(entity.get("pid")));
    					if(cusNode != null && property != null) {
    						this.getModel().setValue("entityname", cusNode.getName(), i);
    						this.getModel().setValue("entitynumber", String.format("%s:%s", property.getString("number"), cusNode.getNumber()), i);
    						this.getModel().setValue("pid",  LongUtil.toLong(entity.get("pid")), i);
    					}
    				}
    			}
    		}
    	}
    }
}
