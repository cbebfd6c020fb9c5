/*
 * Acts as the BCM application home page: it suppresses the parent's default data creation and,
 * once the page data exists, runs three steps in order: the adjustment-list permission sync, the
 * one-time menu upgrade notice, and member preloading. The permission and notice steps are not
 * guarded, so an exception in either one skips the later steps; only the preload catches its own
 * failures. When tabs in the main sub-tab control close, each closed tab key is passed to the
 * report unlock helper. Before the navigation renders, the menu array is trimmed in place
 * according to the Hw-app flag and the old-task global parameter.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.preload.DataPreLoadServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.compress.utils.Sets;

/**
 * BCM应用首页插件
 */
public class BcmAppHomePlugin extends BizAppHomePlugin{

	/**
	 * Shared by all instances; used here only to record preload failures.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BcmAppHomePlugin.class);

	@Override
	public void createNewData(BizDataEventArgs e) {
		// 不执行父类的默认数据创建
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		updataAdjustPerm();
		showMenuDescription();
		preLoadData();
	}

	/**
	 * Catches Throwable, including Errors, so a preload failure is only logged and the home page
	 * still opens.
	 */
	private void preLoadData() {
		try {
			DataPreLoadServiceHelper.preLoadMembersByConfig();
		} catch (Throwable e) {
			log.error("preLoadMember error:", e);
		}
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl("_submaintab_");
		// Forms without this tab control register no close listener, so nothing is unlocked for
		// them.
		if(tab != null){
			// One close event can carry several tab keys, and each one is unlocked separately.
			tab.addTabCloseListener(tce -> tce.getTabKeys().forEach(BcmDLockUtil::unLockOpenReport));
		}
	}

	/**
	 * The helper returns non-empty text only the first time a user reaches the current menu
	 * version for the "bcm" app type, and it records that visit, so this modal normally opens once
	 * per user.
	 */
	private void showMenuDescription() {
		Long userId = getUserId();
		String showMenuUpgradeDescription = BcmMenuUpgradeHelper.getMenuUpgradeDescription(userId,"bcm");
		if (!StringUtil.isEmptyString(showMenuUpgradeDescription)) {
			FormShowParameter showParameter = new FormShowParameter();			
			showParameter.setFormId("bcm_menutext");
			showParameter.setCustomParam("textField", showMenuUpgradeDescription);
			showParameter.setCustomParam("apptype", "bcm");
			//设置弹框属性
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			//打开弹框
			getView().showForm(showParameter);	
		}
	}
	
	@Override
	public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
		// Filtering must come before the parent call because filterMenu removes entries from this
		// same array, which the parent then renders.
		filterMenu(menuArray);
		super.renderNavigation(menuArray, qingArray);
	}
	/**
	 * If the user has no dimension objects for the permission item on the adjustment list, the
	 * three entry forms are queried in turn and the first non-empty result wins. Example: list
	 * returns none, djust returns none, merge returns [101, 102]; offset is never queried, and the
	 * list permission is assigned directly for dimension object 101.
	 */
	private void updataAdjustPerm(){
		// The app's metadata id, rather than the raw app id from the show parameter, is the key
		// used both in the permission queries and in the assignment map.
		String id = AppMetadataCache.getAppInfo(getView().getFormShowParameter().getAppId()).getId();
		 HasPermDimObjResult adjustPermResult = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjust_list", "47150e89000000ac");
		 if(adjustPermResult.getHasPermDimObjs() == null || adjustPermResult.getHasPermDimObjs().size() == 0){
			 HasPermDimObjResult entryPermResult = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_djust", "47150e89000000ac");
			 if(entryPermResult.getHasPermDimObjs() == null || entryPermResult.getHasPermDimObjs().size() == 0){
				 entryPermResult = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_merge", "47150e89000000ac");
				 if(entryPermResult.getHasPermDimObjs() == null || entryPermResult.getHasPermDimObjs().size() == 0){
					 entryPermResult = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_offset", "47150e89000000ac");
				 }
			 }
			 // Reached only when the list permission is empty; if all three entry forms are also
			 // empty, no permission is changed.
			 if(entryPermResult.getHasPermDimObjs() == null || entryPermResult.getHasPermDimObjs().size() == 0 ){
				 return;
			 }else{
				 List<Long> permDimIds = entryPermResult.getHasPermDimObjs();
				 Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16) ;
				 Map<String, List<String>> map =new HashMap<>(16);
				 List<String> list = new ArrayList<>(10);
				 list.add("47150e89000000ac");
				 map.put("bcm_rptadjust_list", list);
				 appEntityPermItemMap.put(id, map);
				 // Only the first dimension object id from the winning entry form is used for the
				 // assignment.
				 PermissionServiceHelper.userDirectAssignPerm(getUserId(),  "DIM_BCM_MODEL", permDimIds.get(0),  appEntityPermItemMap, true);
			 }
		 }
		}
	
	public long getUserId() {
		// The request context holds the user id as a string; Long.parseLong throws
		// NumberFormatException if that string is not numeric.
		return Long.parseLong(RequestContext.get().getUserId());
	}



	/**
	 * Builds the form ids and menu ids to hide, then removes matching entries from the caller's
	 * array. Example: when the app is not a Hw app and the old-task flag is false, entries with
	 * formid bcm_dynamicreportlist, bcm_form_list or bcm_tasklist are removed, and so is any entry
	 * whose id is in hideMenuIdSet.
	 */
	private void filterMenu(JSONArray menus) {

		boolean isHwApp = ConfigServiceHelper.isHwApp();
		Set<String> hideMenuSet = new HashSet<>();
		if (!isHwApp) {
			hideMenuSet.add("bcm_dynamicreportlist");
			hideMenuSet.add("bcm_form_list");
		}
		// 旧任务菜单是否显示由全局参数控制
		boolean showOldTaskMenu = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_OLDTASK.getNumber());
		// When old task menus are shown, this set is empty, so the id check below never removes
		// anything.
		Set<String> hideMenuIdSet = !showOldTaskMenu ? Sets.newHashSet("WWFNVF0X3GE") : Collections.emptySet();
		if (!showOldTaskMenu) {
			hideMenuSet.add("bcm_tasklist");
		}
		// Removing through the ListIterator avoids a ConcurrentModificationException; every
		// element is assumed to be a JSONObject for the cast to succeed.
		for (ListIterator<Object> it = menus.listIterator(); it.hasNext();) {
			JSONObject jsonObject = (JSONObject)it.next();
			String formId = jsonObject.getString("formid");
			// The formid test runs first; the id test only sees entries whose formid is not
			// hidden.
			if (hideMenuSet.contains(formId)) {
				it.remove();
			} else if (hideMenuIdSet.contains(jsonObject.getString("id"))) {
				it.remove();
			}
		}
	}
}
