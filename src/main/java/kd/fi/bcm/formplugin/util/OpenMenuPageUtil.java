/*
 * Opens a form as a tab in the main page's sub-tab area, and reuses that tab when it is already
 * open. Both showFormViewByParam overloads set up the caller's FormShowParameter for a new-data
 * tab. They then build the tab's page id from the app-menu id that getMarkIdByFormApp finds for
 * the form, followed by the main view's page id, so a later call for the same form finds the same
 * tab. The overload that takes refreshPage can also push the caller's custom params into the
 * reused tab and rebuild its data before showing it.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;

public class OpenMenuPageUtil {
	
	public static void showFormViewByParam(PageParamModel pageModel){
		IFormView thisView = pageModel.getThisView();
		// markId is "" when no menu of the current app points at this form, so the tab's page id
		// is then just the main view's page id.
		String markId = getMarkIdByFormApp(pageModel.getEntityId(), pageModel.getThisView());
		IFormView mainPageView = thisView.getMainView();
		FormShowParameter param = pageModel.getParam();
		param.setFormId(pageModel.getEntityId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        // Without a main view there is nowhere to look up an existing tab, so the form is opened
        // straight from the current view.
        if (mainPageView == null) {
            thisView.showForm(param);
        } else {
            String menuPageID = markId + mainPageView.getPageId();
            // A view already registered under menuPageID means an earlier call opened this form,
            // so that tab is brought to the front instead of opening a second one.
            if (mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);


                childFormView.activate();
                thisView.sendFormAction(childFormView);
            } else {
                // Fixing the page id to menuPageID lets a later call find this tab through
                // mainPageView.getView.
                param.setPageId(menuPageID);
                IFormView appPageView = thisView.getView(pageModel.getAppPageId());

                appPageView.showForm(param);
                thisView.sendFormAction(appPageView);

            }
        }
	}
	
	/**
	 * With refreshPage false this behaves like the one-argument overload; with true, an already
	 * open tab also gets the new custom params and freshly created data.
	 */
	public static void showFormViewByParam(PageParamModel pageModel, boolean refreshPage){
		IFormView thisView = pageModel.getThisView();
		String markId = getMarkIdByFormApp(pageModel.getEntityId(), pageModel.getThisView());
		IFormView mainPageView = thisView.getMainView();
		FormShowParameter param = pageModel.getParam();
		param.setFormId(pageModel.getEntityId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        if (mainPageView == null) {
            thisView.showForm(param);
        } else {
            String menuPageID = markId + mainPageView.getPageId();
            if (mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                
                if(refreshPage){
                	
                	IDataModel dataModel = childFormView.getModel();
                	// The open tab keeps its own show parameter, so the new custom params are
                	// copied onto it before its data is recreated.
                	addCustomParamter(childFormView, param);
                	// createNewData runs between beginInit and endInit, and updateView afterwards
                	// redraws the tab with the recreated data.
                	dataModel.beginInit();
                	dataModel.createNewData();
                	dataModel.endInit();
                	childFormView.updateView();
                }
                
                childFormView.activate();
                thisView.sendFormAction(childFormView);
            } else {
                param.setPageId(menuPageID);
                IFormView appPageView = thisView.getView(pageModel.getAppPageId());

                appPageView.showForm(param);
                thisView.sendFormAction(appPageView);

            }
        }
	}
	
	/**
	 * Resolves the form metadata id from the entity number and the current app's id from its
	 * number, then scans the app's menus. It returns the id of the first menu whose form id
	 * matches, skipping null menus and menus without a form, or "" when none matches.
	 */
	public static String getMarkIdByFormApp(String entityId, IFormView thisView){
		
		QFilter filter = new QFilter("number","=",entityId);
        String formId = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[] { filter }).getString("id");

        String appNumber = ModelUtil.queryApp(thisView).getAppnum();
        filter=new QFilter("number","=",appNumber);
        String appId = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",  new QFilter[]{filter}).getString("id");
        AppMetadata am = AppMetaServiceHelper.loadAppMetadataById(appId);

        for (AppMenuElement appMenu : am.getAppMenus()) {
            if(appMenu==null) continue;
            if(appMenu.getFormId()==null) continue;
            if(appMenu.getFormId().equals(formId))
                return appMenu.getId();
        }
        return "";
	}
	
	/**
	 * Copies every custom param of param onto the child view's show parameter, so same-named keys
	 * are overwritten and other keys stay as they were.
	 */
	private static void addCustomParamter(IFormView childFormView,FormShowParameter param){
		Map<String, Object> customParams = param.getCustomParams();
		for (Map.Entry<String, Object> customParam : customParams.entrySet()) {
			childFormView.getFormShowParameter().setCustomParam(customParam.getKey(), customParam.getValue());
		}
	}
	
	
}
