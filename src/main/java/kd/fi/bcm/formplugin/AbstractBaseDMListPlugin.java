/*
 * Base list plugin for disclosure-model forms. It works out which disclosure model (fidm_model) is
 * current and keeps that choice in step across the thread cache, the page cache and the form's
 * model field. loadModelId finds the id from the form field, the page cache, a custom parameter or
 * the user's saved selection, and getDiscModelId keeps it per thread. The source-model getters
 * follow the disclosure model's type to a bcm_model or epm_model record. When the user picks
 * another model, propertyChangedModelUse rewrites both caches, and export, permission checks and
 * validation all use that same resolved id.
 */
package kd.fi.bcm.formplugin;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.DisModelTypeEnum;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.disclosure.util.DmUserSelectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public abstract class AbstractBaseDMListPlugin extends AbstractBaseListPlugin {
	
	public DynamicObject getSourceModel(){
		return getOriginSourceModel();
	}
	
	/**
	 * Returns 0 rather than null when no source model resolves, so callers can test the result
	 * with LongUtil.isvalidLong.
	 */
	public Long getSourceModelId(){
		DynamicObject discmodel = getOriginSourceModel();
		if(Objects.isNull(discmodel)){
			return (0L);
		}
		return (discmodel.getLong("id"));
	}

	/**
	 * 获取披露模型的模型id
	 * @return
	 */
	public Long getDMModelId(){
		Object id = getDiscModelId();
		return LongUtil.toLong(id);
	}
	
	public DynamicObject getDMModel(){
		Long id = getDiscModelId();
		return BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
	}
	
	/**
	 * Keeps the model id under the thread-cache key "getModelId". A zero id is not stored, so a
	 * lookup that found nothing runs again on the next call. propertyChangedModelUse writes the
	 * same key when the user switches models.
	 */
	protected Long getDiscModelId(){

		Object model = ThreadCache.get("getModelId");
		if(model!=null){
			return LongUtil.toLong(model);
		}
		long modelid = loadModelId();
		if(modelid!=0){
			ThreadCache.put("getModelId", modelid);
		}
		return modelid;
	}

	public DisModelTypeEnum getDisModelType(){
		// Expects the model record to load; its modeltype code string is mapped through
		// DisModelTypeEnum.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(getDMModelId(),"fidm_model");
		return DisModelTypeEnum.getEnumByType(dynamicObject.getString("modeltype"));
	}
	
	/**
	 * Follows the disclosure model to the record it is built on: type "1" or "3" loads the linked
	 * bcm_model, type "2" loads the linked epm_model, and any other type returns the disclosure
	 * model itself. Returns null when the disclosure model does not load or its model link is
	 * empty.
	 */
	DynamicObject getOriginSourceModel(){
		Long id = getDiscModelId();
		DynamicObject dmmodel = BusinessDataServiceHelper.loadSingleFromCache(id, "fidm_model");
		if(Objects.isNull(dmmodel)){
			return null;
		}
		if(Objects.equals("1", dmmodel.getString("modeltype")) || Objects.equals("3", dmmodel.getString("modeltype")) ){
			if(Objects.isNull(dmmodel.get("model"))){
				return null;
			}
			return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "bcm_model");
		}
		if(Objects.equals("2", dmmodel.getString("modeltype"))){
			if(Objects.isNull(dmmodel.get("model"))){
				return null;
			}
			return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "epm_model");
		}
		return dmmodel;
	}
	
	@Override
	public Long loadModelId(){
		if(getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")){
			Object model = getPlugin().getView().getModel().getValue("model");
			if(model instanceof DynamicObject){
				return ((DynamicObject)model).getLong("id");
			}
		}	
		String custom_param = "dmmodelid";
		String modelId = getPlugin().getPageCache().get("dmmodelid");
		if(StringUtils.isEmpty(modelId)){
			modelId = getFormCustomParam(custom_param)==null?"":getFormCustomParam(custom_param).toString();
		}
		if(StringUtils.isEmpty(modelId) || "0".equals(modelId)){
			return getUserSelect();
		}
		return Long.parseLong(modelId);	
	}
	
    @Override
    public void afterCreateNewData(EventObject e){
    	super.afterCreateNewData(e);
		// Only a valid id is written into the model field (when the form has one) and into the
		// page cache, where propertyChangedModelUse later compares new selections against it.
		Object id = getDiscModelId();
		if(LongUtil.isvalidLong(id)){
			String modelSign = getModelSign();
			if(StringUtils.isNotEmpty(modelSign) && getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey(modelSign)){
				this.getModel().setValue(modelSign,id);
			}
			this.getPageCache().put("dmmodelid",String.valueOf(getDMModelId()));
		}
    }
    
    @Override
    public void afterBindData(EventObject e){
    	super.setCSLScheme(e);
    }
    
	/**
	 * @Description 获取当前模型编码
	 */
	@Override
	public String getCurModelNumber() {
		// The zero check uses getModelId from the base class, while the number comes from the
		// fidm_model record of getDiscModelId, loaded without the cache.
		long modelId = getModelId();
		if (modelId == 0l) {
			return "";
		}
		DynamicObject model = BusinessDataServiceHelper.loadSingle(getDiscModelId(), "fidm_model");
		return model.getString("number");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String key = e.getProperty().getName();
    	// Reacts only to edits of the model field and passes on an empty dimension-key list.
    	if (Objects.equals(getModelSign(), key)) {
    		propertyChangedModelUse(Collections.emptyList());
		}
	}

    @Override
    public  boolean isFIDM() {
    	return true;
    }

    @Override
    public void checkPerm(String opkey) {
        // An operation with no permission pair is not checked. Otherwise perm[0] and perm[1] are
        // checked against the current disclosure model under the FIDM application, or under FAR
        // when isFAR holds.
        String[] perm = getPerm(opkey);
        if (perm == null) {
            return;
        }
        String appType = ApplicationTypeEnum.FIDM.appnum;
		if(isFAR()){
			appType = ApplicationTypeEnum.FAR.appnum;
		}
		doCheckPermission(perm[0],perm[1],getDiscModelId(),appType);
    }

	@Override
	public boolean isCurModelAdmin(Long modelId) {
		return MemberPermHelper.isFidmModelAdmin(modelId,getBizAppId());
	}

	
	@Override
	public void exportData(String entityName, QFilter[] qFilters, String filename) {
		// An empty filter array returns without exporting anything.
		if (qFilters.length == 0) {
			return;
		}
		if (StringUtils.isEmpty(filename))
			filename = ResManager.loadKDString("导出数据","AbstractBaseListPlugin_9",FormpluginConstant.SYSTEM_TYPE, new Object[0]);
		// The import template is found by the number entityName + "_FIDM_IMPT" (entity X gives
		// "X_FIDM_IMPT") with template type IMPT or unset. The query keeps at most two keys and
		// the first one is used.
		String entityNameImp = entityName + "_FIDM_IMPT";
		QFilter[] filters = { new QFilter("number", "=", entityNameImp), new QFilter("templatetype", "=", "IMPT") 
				.or(new QFilter("templatetype", "is null", null)) };
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
		try {
			final FormView formView = (FormView)getView();
			String routeAppId = formView.getFormShowParameter().getServiceAppId();
			DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityName, qFilters)
					.values().toArray(new DynamicObject[0]);
			String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityName, filename + ".xlsx");
			if (StringUtils.isNotEmpty(url))
				getClientViewProxy().addAction("download", url); 
		} catch (Exception e) {
			// Any failure, including pkIds.get(0) throwing when no template was found, is logged
			// and rethrown as a business exception asking the user to check the export template.
			log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e,30));
			throw new KDBizException(e,new ErrorCode("",ResManager.loadKDString("请检查导出模板是否存在。","AbstractBaseListPlugin_10",FormpluginConstant.SYSTEM_TYPE, new Object[0])));
		} 
		
	}
	
	@Override
	protected void propertyChangedModelUse(List<String> dimKeys) {
		// A null selection means the field was cleared: the chooseBackModel flag is set and the
		// previous id from the page cache is written back into the field.
		String dmmodelId = UserSelectUtil.getF7SelectId(getView(), getModelSign());
		if(dmmodelId == null){
			this.getPageCache().put("chooseBackModel", "true");
			this.getModel().setValue(getModelSign(), this.getPageCache().get("dmmodelid"));
		}else{
			// Selecting the model that is already cached does nothing, so caches and permissions
			// are rebuilt only on a real change.
			if(dmmodelId.equals(this.getPageCache().get("dmmodelid"))){
				return;
			}
			// The thread cache is updated first so that getSourceModelId below resolves the newly
			// chosen model rather than the one kept from before.
			ThreadCache.put("getModelId", LongUtil.toLong(dmmodelId));
			this.getPageCache().put("dmmodelid",dmmodelId);
			Long sourceModelId = getSourceModelId();
			// KEY_MODEL_ID gets the source model id only when it is valid; otherwise the old entry
			// stays.
			if(LongUtil.isvalidLong(sourceModelId)){
				getPageCache().put("KEY_MODEL_ID", sourceModelId.toString());
			}
			//缓存模型权限
			SingleMemberF7Util.cacheModelPrem(getPageCache(), (Long.valueOf(dmmodelId)),getApplicationType());
			DmUserSelectUtil.savetDmUserSelectModel(this.getView(), dmmodelId);
		}
	}
	
	/**
	 * @Description 控件Key
	 */
	@Override
	public String getModelSign(){
		return "model";
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
		// Applies only to the F7 picker of the model field; the event source is cast to
		// BasedataEdit.
		if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The disclosure-model filters from ModelUtil are added to the control's existing
			// filter list, or to a new list when it has none, and set as the picker's list filter.
			List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
			if (qFilterList == null) {
				qFilterList = Lists.newArrayListWithExpectedSize(16);
			}
			qFilterList.addAll(ModelUtil.getDmModelFilter(getView()));
			ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList,null);
			showParameter.setListFilterParameter(listFilterParameter);
		}
	}

	/**
	 * 公共逻辑校验
	 */
	@Override
	protected boolean validator() {
		// Shows a tip and fails when no disclosure model id resolves (zero or less).
		if(getDMModelId()<=0L){
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return false;
		}
		return true;
	}
}
