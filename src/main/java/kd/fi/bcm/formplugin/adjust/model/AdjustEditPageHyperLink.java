/*
 * Opens an adjustment-offset entry record in the entry editing form, or brings a tab already open
 * for it to the front. A constructor loads or takes the bcm_rptadjust record and fills an
 * AdjustModel from it. The setters for status, parent view and close callback only matter if they
 * are called before show. show derives a page id from the current page, user, record id and
 * linkage flag, then either activates the view with that id or builds form parameters from the
 * record and model and opens a new main tab.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class AdjustEditPageHyperLink {

	private DynamicObject adjust;

	private IFormView curPageView;

	/**
	 * Model filled from the record at construction; its id, model, scenario, year and period feed
	 * the page id and the form parameters in show.
	 */
	private AdjustModel am;

	/**
	 * Status given to the opened form; it stays EDIT unless setOperationStatus is called before
	 * show.
	 */
	private OperationStatus operationStatus = OperationStatus.EDIT;
	private IFormView parentView;
	private CloseCallBack closeCallBack;
	
	public AdjustEditPageHyperLink(long adjustId, IFormView curPageView) {
		this.am = new AdjustModel();
		// Loads the full record by primary key before filling the model, whereas the other
		// constructor uses the given object as is.
		adjust = BusinessDataServiceHelper.loadSingle(adjustId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
		this.am.loadDynaObj2Model(this.adjust);
		this.curPageView = curPageView;
	}

	public AdjustEditPageHyperLink(DynamicObject adjust, IFormView curPageView) {
		this.am = new AdjustModel();
		this.adjust = adjust;
		this.am.loadDynaObj2Model(this.adjust);
		this.curPageView = curPageView;
	}
	
	public static long queryAdjustId(long modelId,long scenarioId,long fyId,long periodId,String adjustNumber) {
		QFilter[] qFilters = new QFilter("model", "=", modelId)
				.and("scenario", "=", scenarioId)
				.and("year", "=", fyId)
				.and("period", "=", periodId)
				.and("number", "=", adjustNumber)
				.toArray();
		// Only the first matching key is fetched, and the cast expects it to be a Long. When
		// nothing matches, 0 is returned, which callers have to treat as not found.
		List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qFilters, null, 1);
		if (CollectionUtils.isNotEmpty(pkIds)) {
			return (Long)pkIds.get(0);
		}
		return 0;
	}

	public void setOperationStatus(OperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public void setParentView(IFormView parentView) {
		this.parentView = parentView;
	}
	
	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	private String getOpenTypeByProcess(String sProcess) {
		String opentype = "";
		// Maps the process code to the open type, ignoring case: IRpt, CS, DADJ and DEJE give rpt;
		// ADJ, CCADJ, CADJ and EJE give adjust; any other value, null included, gives elim. For
		// example cadj yields adjust.
		if ( ("IRpt".equalsIgnoreCase(sProcess))
				|| ("CS".equalsIgnoreCase(sProcess))
				|| ("DADJ".equalsIgnoreCase(sProcess))
				|| ("DEJE".equalsIgnoreCase(sProcess))) {
			opentype = "rpt";
		} else if ( ("ADJ".equalsIgnoreCase(sProcess)) 
				|| ("CCADJ".equalsIgnoreCase(sProcess))
				|| ("CADJ".equalsIgnoreCase(sProcess))
				|| ("EJE".equalsIgnoreCase(sProcess))){
			opentype = "adjust";
		}else {
			opentype = "elim";
		}
		return opentype;
	}

	public void show() {
		IFormView mainPageView = curPageView.getMainView();//主界面视图
		// A parent set through setParentView takes precedence. Otherwise the current page's parent
		// is used, and if that is null too, the form is shown from the current page further down.
		if(parentView==null) {
			parentView = curPageView.getParentView();
		}
		String pageId;
		// 增加分录方式为查看和联动，弹出界面一样，页面ID不一样
		boolean isLinkagePage = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
				|| adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
		// Example: page P, app A, user 7, record 42 from a linkage source gives P + A + 7 +
		// "-42link"; the same record from another source ends in -42source instead.
		pageId = curPageView.getPageId() + curPageView.getFormShowParameter().getAppId()+ RequestContext.get().getCurrUserId() + "-"+ am.getId() + (isLinkagePage ? "link" : "source");

		// A view already open under this id is activated and the action is sent, so the tab comes
		// forward instead of a second one opening.
		if(mainPageView != null && mainPageView.getView(pageId) != null){
			IFormView childFormView = curPageView.getView(pageId);
			childFormView.activate();
			curPageView.sendFormAction(childFormView);
		}else{
			String opentype = getOpenTypeByProcess(this.adjust.getString("process"));
			FormShowParameter param = new FormShowParameter();
			param.setPageId(pageId);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.getOpenStyle().setTargetKey("_submaintab_");
			param.setCustomParam("KEY_MODEL_ID", am.getModelId()+"");
			param.setCustomParam("KEY_SCENARIO_ID", am.getScenarioId());
			param.setCustomParam("opentype", opentype);
			param.setCustomParam("model", am.getModelId());
			param.setCustomParam("modelNumber", MemberReader.findModelNumberById(am.getModelId()));
			param.setCustomParam("OpenSource", "hyperLink");
			param.setCustomParam("selectedNodeId", DynUtils.getBaseId(adjust,"entity")+"");
			param.setCustomParam("process", this.adjust.getString("process"));
			param.setCustomParam("multiplecurrency", this.adjust.getString("multiplecurrency"));
			param.setCustomParam("templatecatalog", this.am != null ? this.am.getTemplatecatalog():null);
			param.setCustomParam("inputMode", "summoney");
			// The flag is put into the model before the model is serialized into adjust_model
			// below, so the opened form receives it.
			am.put("isIncludeLinkage", isLinkagePage);
			if (isLinkagePage) {
				// Only linkage entries also pass the fiscal year number, looked up through the
				// model's year id, and the period id.
				param.setCustomParam("yearNum", MemberReader.findFyMemberById(am.getModelId(),am.getYearId()).getNumber());
				param.setCustomParam("periodId",am.getPeriodId());
			}
			param.setCustomParam("multiplecurrency", this.am != null ? this.am.getMultiplecurrency():null);
			param.setFormId("bcm_adjustoffset_entry");
			// The highest group index for this record, looked up by its id, is handed to the form
			// as maxgroup.
			int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
			param.setCustomParam("maxgroup", maxgroup);
			param.setCustomParam("isLinkPage", isLinkagePage);
			param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
			param.setCaption(isLinkagePage ? ResManager.loadKDString("联动分录", "RptAdjustdListPlugin_10", "fi-bcm-formplugin") :
					ResManager.loadKDString("调整抵销分录", "RptAdjustdListPlugin_11", "fi-bcm-formplugin"));
			if(closeCallBack!=null){
				param.setCloseCallBack(closeCallBack);
			}
			param.setStatus(this.operationStatus);
			// 如果为空，说明是首次打开编辑页面，应该打开在抵销分录的主界面
			if (parentView == null) {
				curPageView.showForm(param);
			} else {
				// 已在抵销分录编辑页面初次编辑的增加分录取得parentView为主界面视图
				parentView.getParentView().showForm(param);
				// The action is sent to the same view that was asked to show the form.
				curPageView.sendFormAction(parentView.getParentView());
			}
		}
	}
	/**
	 * Once show has built a new form, the model returned here also carries the isIncludeLinkage
	 * flag.
	 */
	public AdjustModel getAdjustModel() {
		
		return this.am;
	}
}
