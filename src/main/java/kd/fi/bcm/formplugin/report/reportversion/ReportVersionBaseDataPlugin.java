/*
 * Form plugin for saving a report as a named version, working in one of two modes chosen by
 * whether the "reportlistcontext" custom parameter is present. In single-report mode,
 * afterCreateNewData copies the template, organisation, scene, year, period and currency
 * parameters into the model and calls bindVerRptData, which loads any stored version with the same
 * key so its name and creator appear. In list mode those parameters are not read, and
 * afterDoOperation passes the deserialized ReportListContext with the version number and name to
 * ReportVersionDataHandle.saveReportVersions. After a successful operation, both modes notify the
 * parent view, write an operation log through saveOpLog and close the form. The isFromListView
 * flag is recomputed at the start of most handlers, and getContext caches the deserialized context
 * in the context field.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

public class ReportVersionBaseDataPlugin extends AbstractBaseFormPlugin{
	/**
	 * True only when the list context holds exactly one template; it is used only to decide
	 * whether "labelap" is hidden.
	 */
	private boolean isSingle = false;
	private boolean isFromListView = false;
	/**
	 * Filled lazily by getContext and reused afterwards.
	 */
	ReportListContext context;
	
	@Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // getContext returns null when the parameter is absent, so both flags keep their false
        // defaults in that case.
        if (this.getContext() != null) {
            isSingle = this.getContext().getTemplates() != null
                    && this.getContext().getTemplates().length == 1;
            isFromListView = this.getFormCustomParam("reportlistcontext") != null;
        }

        // The label stays visible only with a list context, in list mode and with isSingle false,
        // which includes a null templates array.
        if (this.getContext() == null || isSingle || !isFromListView) {
            this.getView().setVisible(false, "labelap");
        } 
        
        // List mode leaves the model unfilled here, because the single-report parameters below are
        // not read in that mode.
        if (isFromListView) {
            return;
        }
		
		Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
		Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
		Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
    	Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
    	Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
    	Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
		
		// This currency record is used only when the currency member's number is DC or EC.
		DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
		kd.fi.bcm.common.cache.IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
    	String cyNumber = cyNode.getNumber();
    	long viewCyId;
    	// For the member numbers DC and EC, the id of the currency record looked up for the
    	// organisation, year and period replaces cyId; any other number keeps cyId as it is.
    	if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
    		viewCyId = cy.getLong("id");
    	} else {
    		viewCyId = (Long) cyId;
    	}
		
    	this.getModel().setValue("modelid", this.getModelId());
		this.getModel().setValue("templateid", tmpid);
		this.getModel().setValue("entityid", reportOrgId);
		this.getModel().setValue("sceneid", sceneId);
		this.getModel().setValue("yearid", yearId);
		this.getModel().setValue("periodid", periodId);
		// The model stores the resolved viewCyId, not the raw cyId parameter.
		this.getModel().setValue("currencyid", viewCyId);
		this.getModel().setValue("data", this.getView().getFormShowParameter().getCustomParam("sm"));
		this.getModel().setValue("spreadjson", this.getView().getFormShowParameter().getCustomParam("json"));
		// This runs after the model is filled, so bindVerRptData reads whatever versionnumber the
		// new data starts with.
		bindVerRptData();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	
	/**
	 * Repeats the currency resolution, finds the template number from tmpid and loads the stored
	 * version keyed by organisation, scene, year, period, resolved currency, template number and
	 * the current versionnumber.
	 */
	private void bindVerRptData() {
		Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
		Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
		Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
    	Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
    	Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
    	Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
		
		DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
		IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
    	String cyNumber = cyNode.getNumber();
    	long viewCyId;
    	if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
    		viewCyId = cy.getLong("id");
    	} else {
    		viewCyId = (Long) cyId;
    	}
    	
    	// tmpid is cast to String and then parsed, so the parameter must be a numeric string and
    	// not a Long.
    	DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group", new QFilter[] {new QFilter("id", QCP.equals, Long.valueOf((String)tmpid))});
    	String versionnumber = (String)this.getModel().getValue("versionnumber");
    	DynamicObject verrpt = ReportVersionDataHandle.getReportVersion((Long)reportOrgId,(Long)sceneId,(Long)yearId,(Long) periodId,viewCyId,temp.getString("number"),versionnumber);
    	// On a match, the number, name, creator and date are copied. Otherwise only versionname is
    	// cleared, and the creator and date keep their earlier values.
    	if(verrpt != null) {
    		this.getModel().setValue("versionnumber", verrpt.get("versionnumber"));
    		this.getModel().setValue("versionname", verrpt.get("versionname"));
    		this.getModel().setValue("createrid", verrpt.get("createrid"));
    		this.getModel().setValue("createdate", verrpt.get("createdate"));
    	} else {
    		this.getModel().setValue("versionname",null);
    	}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// In list mode the handler returns before super, so neither the base handling nor the
		// version rebinding runs.
		this.isFromListView = this.getFormCustomParam("reportlistcontext") != null;
		if(isFromListView) {
			return;
		}
		
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Editing the version number reloads the matching stored version, so an existing number
		// shows its saved name.
		if("versionnumber".equals(name)) {
			bindVerRptData();
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// In list mode the base class's pre-operation handling is skipped entirely.
		this.isFromListView = this.getFormCustomParam("reportlistcontext") != null;
        if (isFromListView) {
            return;
        }
        
		super.beforeDoOperation(args);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
        this.isFromListView = this.getFormCustomParam("reportlistcontext") != null;
        // A list-mode save happens only when an operation result exists and reports success.
        if(isFromListView && eventArgs.getOperationResult() != null && eventArgs.getOperationResult().isSuccess()) {
            Object value = this.getModel().getValue("versionname");
            ReportVersionDataHandle.saveReportVersions(getContext(),(String)this.getModel().getValue("versionnumber"),value);
        } 
		
		// This success branch runs in both modes.
		if (eventArgs.getOperationResult().isSuccess()) {
			this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportVersionBaseDataPlugin_1", "fi-bcm-formplugin"), 3000);
			// A logging failure is caught and logged, so the notification has already been shown
			// and the view still closes.
			try {
				// The format has eight placeholders, filled in order by saveOpLog. In list mode
				// the seventh is an empty string, and in single-report mode it is the template
				// name.
				saveOpLog(ResManager.loadKDString("保存为版本", "ReportVersionBaseDataPlugin_2", "fi-bcm-formplugin"),ResManager.loadKDString("%1s,%2s,%3s,%4s,%5s,%6s,%7s 保存为版本:%8s", "ReportVersionBaseDataPlugin_3", "fi-bcm-formplugin"));
			} catch (Exception e) {
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
			this.getView().close();
		}
	}
	
	/**
	 * Builds the log text from the parent list's filters and selection in list mode, or from the
	 * form's custom parameters otherwise, then writes it under opKey.
	 */
	private void saveOpLog(String opKey,String op) {
		if(isFromListView) {
            Object scenceDy = this.getView().getParentView().getModel().getValue("scenario");
            Object yearDy = this.getView().getParentView().getModel().getValue("year");
            Object periodDy = this.getView().getParentView().getModel().getValue("period");
            Object cyDy = this.getView().getParentView().getModel().getValue("currency");
            // If any of the four parent filter values is unset, no log is written.
            if (scenceDy == null || yearDy == null || periodDy == null || cyDy == null) {
            	return;
            }

            String scenceNum = ((DynamicObject)scenceDy).getString("number");
            String yearNum = ((DynamicObject)yearDy).getString("number");
            String periodNum = ((DynamicObject)periodDy).getString("number");
            String cyNum = ((DynamicObject)cyDy).getString("number");
			
            // Reads the rows selected in the parent's "billlistap" list and queries their entity
            // and template numbers.
            BillList billListAp = this.getView().getParentView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
            Object[] pkids = selectedRows.getPrimaryKeyValues();
			
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", 
    				"entity.number,template.number,template.name", new QFilter[] { new QFilter("id", QCP.in, pkids) });
			
			// Entity numbers are deduplicated in a Set with no fixed order, while template entries
			// stay in a List that keeps duplicates.
			Set<String> entityNumbers = doc.stream().map(m -> m.getString("entity.number")).collect(Collectors.toSet());
    		// The template number and name are joined with no separator: number T01 and name Sheet
    		// give "T01Sheet".
    		List<String> tempNumbers = doc.stream().map(m -> m.getString("template.number") + m.getString("template.name")).collect(Collectors.toList());

			String appendMessage = ""; 
    		
    		String log = String.format(op,scenceNum,yearNum,periodNum,String.join(",", entityNumbers),cyNum,String.join(",", tempNumbers),appendMessage,this.getModel().getValue("versionname"));
			this.writeLog(opKey, log);
		}else {
			Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
			Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
	    	Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
	    	Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
	    	Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
	    	Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
			
			// Repeats the DC/EC currency resolution from bindVerRptData, so the logged currency
			// matches the one the version is stored under.
			DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
			IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
			String cyNumber = cyNode.getNumber();
	    	long viewCyId;
	    	if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
	    		viewCyId = cy.getLong("id");
	    	} else {
	    		viewCyId = (Long) cyId;
	    	}

			// Each dimension number is looked up by its member id in the model's member tree for
			// that dimension.
			String scenceNum = MemberReader.findMemberById(this.getModelId(), "bcm_scenemembertree", (Long) sceneId).getNumber();
			String yearNum = MemberReader.findMemberById(this.getModelId(), "bcm_fymembertree", (Long) yearId).getNumber();
			String periodNum = MemberReader.findMemberById(this.getModelId(), "bcm_periodmembertree", (Long) periodId).getNumber();
			String orgNum = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", (Long) reportOrgId).getNumber();
			String cyNum = MemberReader.findMemberById(this.getModelId(), "bcm_currencymembertree", (Long) viewCyId).getNumber();
			// The template model is fetched twice, once for the name and once for the number.
			String tempName = ModelDataProvider.getTemplateModel(tmpid).getName();
			String tempNum = ModelDataProvider.getTemplateModel(tmpid).getNumber();
			String log = String.format(op,scenceNum,yearNum,periodNum,orgNum,cyNum,tempNum,tempName,this.getModel().getValue("versionname"));
			this.writeLog(opKey, log);
		}
	}
	
	@Override
    public void afterBindData(EventObject e) {
        // This uses the flag as afterCreateNewData set it, and skips the base binding in list
        // mode.
        if (isFromListView)
            return;
        super.afterBindData(e);
    }
	
	/**
	 * When the parameter is absent, null is returned and not cached, so later calls read the
	 * parameter again.
	 */
	public ReportListContext getContext() {
        if (context != null) {
            return context;
        }
        // The parameter is expected to be a serialized string that ObjectSerialUtil can turn back
        // into a ReportListContext.
        String param = (String) this.getFormCustomParam("reportlistcontext");
        if (param == null) {
            return null;
        }
        context = (ReportListContext) ObjectSerialUtil.deSerializedBytes(param);
        return context;
    }
}
