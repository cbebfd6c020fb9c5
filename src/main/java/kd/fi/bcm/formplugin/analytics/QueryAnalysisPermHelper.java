/*
 * Guards analytics solution lists and related forms by checking the current user's function
 * permissions and per-row edit rights. Function checks map a button key or a fixed item id to a
 * permission item, then call BcmBasePluginUtil.checkPermission, and throw KDBizException when the
 * result is 0. Row checks first load the permission-class write ids into the page cache, then
 * remove from the caller's collection each row the user may not change, and return a joined
 * message. Model managers skip most checks. The cell check packs fixed and cross dimensions into a
 * status query, and reports a message if any result comes back.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.report.cache.NoPluginCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.common.enums.AnalyticsSolutionScopeEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 和查询分析信息表相关的权限校验helper类.
 * */
public class QueryAnalysisPermHelper {
  
  /**
   * Button keys that pick the permission item: save-data and export keep their own items, and
   * other keys fold into query or modify.
   */
  private static final String SAVEDATABTNS = "btn_savedata";// 保存数据
  private static final String QUERYPERM   = "btn_number";  // 查询权限
  private static final String MODIFYPERM = "btn_save";     // 修改权限
  private static final String EXPORTPERM = "btn_export";
  
  /**
   * Every key here maps to the modify item in checkItemPerm; MODIFYPERM is already in the list, so
   * adding it again changes nothing.
   */
  private static final Set<String> readAndWritePermKeys = new HashSet<>(16);
  static {
    readAndWritePermKeys.addAll(Arrays.asList("btn_add", "btn_save", "btn_saveother", "btn_savelog"));
    readAndWritePermKeys.add("btn_delete");
    readAndWritePermKeys.add(MODIFYPERM);
  }
  
  /**
   * Parses the current request's user id, and throws NumberFormatException if it is not numeric.
   */
  static long getUserId() {
    return Long.parseLong(RequestContext.get().getUserId());
  }
  
  /**
   * 删除时的校验
   * */
  public static String beforeDeleteData(IPageCache pageCache, int[] selectRows, DynamicObjectCollection solutionslist, long modelId, List<DynamicObject> dyos){
      // Each selected row index is looked up in solutionslist to collect ids, and duplicate
      // indexes collapse in the set; an index outside the list throws.
      Set<Long> ids = new HashSet<>(solutionslist.size());
      Arrays.stream(selectRows).forEach(row -> ids.add(solutionslist.get(row).getLong("id")));
      // Loads only the fields the modify check reads; if nothing is found, null is returned and
      // dyos stays unchanged.
      final DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_analyticssoluentry", "id,solutionname,scope,createuserid", new QFilter[]{new QFilter("id", "in", ids)});
      if(dynamicObjects.length == 0){
          return null;
      }
      // Loaded rows go into the caller's list, so after beforeModifyData removes the denied rows,
      // the caller holds only the deletable ones.
      Arrays.stream(dynamicObjects).forEach(e -> dyos.add(e));
      return beforeModifyData(pageCache, dyos, modelId,ResManager.loadKDString("删除", "QueryAnalysisPermHelper_3",
          "fi-bcm-formplugin", new Object[0]));
  }
  
  
  /**
   * 修改数据的校验
   * @param pageCache 分析方案列表前端页面缓存
   * @param dynamicObjects 被修改的数据，无权修改的会被移除
   * @return 无权修改时的提示信息
   * */
  public static String beforeModifyData(IPageCache pageCache, Collection<DynamicObject> dynamicObjects, long modelId) {
	  // Delegates with the localized verb for modify as the edit type.
	  return beforeModifyData(pageCache,dynamicObjects,modelId, ResManager.loadKDString("修改", "QueryAnalysisPermHelper_4",
		          "fi-bcm-formplugin", new Object[0]));
  }

	public static String beforeModifyData(IPageCache pageCache,
			Collection<DynamicObject> dynamicObjects, long modelId, String editType) {
		// Returns null for managers or empty input, while a checked collection with no denials
		// returns an empty string, so callers should test for emptiness.
		if (MemberPermHelper.isModelManager(modelId) || CollectionUtils.isEmpty(dynamicObjects)) {
			return null;
		}
		// Write ids must be cached for this entity and model before the next line reads them.
		PermClassCache.cacheNewPermission(pageCache,"bcm_analyticssoluentry",Long.toString(modelId));
		List<Long> writeIds = PermClassCache.getPermissionMap(pageCache, "bcm_analyticssoluentry", DataTypeEnum.WRITEIN);
		long userId = getUserId();
		Iterator<DynamicObject> iterator = dynamicObjects.iterator();
		StringBuilder tips = new StringBuilder();
		while (iterator.hasNext()) {
			DynamicObject e = iterator.next();
			// scope is stored as a string; a non-numeric value throws NumberFormatException.
			int scope = Integer.parseInt(e.getString("scope"));
			boolean flag;
			boolean isPermClass = true;
			// Permission-class solutions need their id in writeIds; any other scope is editable
			// only by the user who created it.
			if (AnalyticsSolutionScopeEnum.PERM_CLASS.getKey() == scope) {
				flag = writeIds.contains(e.getLong("id"));
			} else {
				flag = userId == e.getLong("createuserid");
				isPermClass = false;
			}
			if (!flag) {
				// Denied rows are removed through the iterator, changing the caller's collection
				// in place, so that collection must support removal.
				iterator.remove();
				// Messages are joined with a full-width semicolon, and one full stop is added at
				// the end, e.g. two denied rows give "A；B。".
				if (StringUtils.isNotEmpty(tips)) {
					tips.append("；");
				}
				// The localized pattern takes the edit verb as %1$s and the solution name as %2$s.
				tips.append(String.format(
					isPermClass
						? ResManager.loadKDString("无权限类权限不可%1$s方案【%2$s】",
								 "QueryAnalysisPermHelper_1", "fi-bcm-formplugin", new Object[0])
						: ResManager.loadKDString("非方案创建人不可%1$s方案【%2$s】", 
								"QueryAnalysisPermHelper_2", "fi-bcm-formplugin", new Object[0]),
						editType,
					e.getString("solutionname")));
			}
		}
		if (StringUtils.isNotEmpty(tips)) {
			tips.append("。");
		}
		return tips.toString();
	}

  /**
   *  菜单权限校验
   */
  public static void checkMenuPerm(long modelId, String curAppId) {
    // Any exception from checkItemPerm, including lookup failures, is replaced by a single message
    // about missing query permission.
    try {
      checkItemPerm(modelId, QUERYPERM, curAppId);
    }catch (Exception e) {
      throw new KDBizException(ResManager.loadKDString("您没有当前体系的多维查询分析查询功能权限。", "QueryAnalysisPermHelper_0",
          "fi-bcm-formplugin", new Object[0]));
    }
  }
  
  /**
   * 校验权限
   * @param key 权限项key
   */
  public static void checkItemPerm(long modelId, String key, String curAppId) {
    if(MemberPermHelper.isModelManager(modelId)) {
      return;
    }
    
    String itemKey = key;
    // Add, delete and save keys share the modify item, save-data and export keep their own key,
    // and every other key falls back to the query item, e.g. "btn_delete" becomes "btn_save" and
    // "btn_refresh" becomes "btn_number".
    if(readAndWritePermKeys.contains(key)) { // 把所有的增删改权限都关联到按钮「修改」
      itemKey = MODIFYPERM;
    }else if(!SAVEDATABTNS.equals(key) && !EXPORTPERM.equals(key)){
      itemKey = QUERYPERM;
    }
    // A result of 0 means denied; any other value passes.
    int permResult = BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(curAppId).getId(), "bcm_analyticssolutiondata", getPermItemId(itemKey));
    if(permResult == 0){
      throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin",
          new Object[0]));
    }
  }
  

  private static String getPermItemId(String key) {
    // The result is cached per thread and key, so the permission model is read once per key on
    // each thread.
    return ThreadCache.get("QueryAnalysisPermHelper_getPermItemId_" + key, () -> {
      String s;
      Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
      Map<String, String> map = permitem.get("bcm_analyticssolutiondata");
      s = map.get(key);
      if (StringUtils.isNotEmpty(s)) {
        // Only the part after the first "@" is used, e.g. "a@b" gives "b"; a value without "@" is
        // kept whole, and a missing value gives "".
        String[] perm = s.split("@");
        if (perm.length >= 2) {
          s = perm[1];
        }
      }
      return StringUtils.isEmpty(s) ? "" : s;
    });
  }

  /**
   * Returns true if the user lacks the modify item or the solution fails the row check; a fresh
   * NoPluginCache stands in for the list page cache, and the solution is wrapped in a new list.
   */
  public static boolean isNoPermEdit(long modelId, DynamicObject solution, String curAppId) {
    try{
        checkItemPerm(modelId, MODIFYPERM, curAppId);
    }catch (Exception e){
        return true;
    }
    return StringUtils.isNotEmpty(beforeModifyData(new NoPluginCache(), Lists.newArrayList(solution), modelId));
  }
  
  
  // 查询权限服务调用，这里对权限服务的入参(commandInfo)进行封装
  public static String checkPermForAnalysisHelper(QueryStatusCommandInfo commandInfo, Map<String, String> commonMemberMap,Map<String, Map<String, String>> selectedCellsInfoMap, boolean isNeedAddCurrency) {
    //资源权限校验
    List<String> fixDims = new ArrayList<>(16);
    // Common members become fixed dimensions, except that dims in DCQueryHelper.dcdims are skipped
    // when isNeedAddCurrency is true.
    if(!commonMemberMap.isEmpty()) {
      commonMemberMap.forEach((k, v)->{
        if(!isNeedAddCurrency ||  !DCQueryHelper.dcdims.contains(k)) {
          commandInfo.addFixDimension(k, v);// k是dim_number
          fixDims.add(k);
        }
      });
    }
    
    List<String> crossDims = new ArrayList<>(16);
    if(!selectedCellsInfoMap.isEmpty()) { // 目前只会是选中一个单元格的情况，因为选中多个单元格的情况下显示的只会是选中单元格最边角的哪个单元格
      // Cross dimensions come only from the first cell's map, minus the fixed dims, and that map's
      // key order sets the member order.
      Map<String, String> map = selectedCellsInfoMap.entrySet().iterator().next().getValue();
      map.forEach((k, v) -> {
        if(!fixDims.contains(k)) { 
          crossDims.add(k);    // 一个固定维度不要加到交叉维度中去以表面被权限排除掉;若代替交叉维度， 会影响权限校验中的单体维度权限成员的重叠-取值过滤
        }
      });
      commandInfo.setCrossDimensions(crossDims); 
    }
    // For each cell, members are read in crossDims order, and a cell lacking a dim adds null at
    // that position; if selectedCellsInfoMap is empty, no cross dims or members are set.
    selectedCellsInfoMap.forEach((k, v) -> {   // 这里交叉维度只取的是第一个dimnumber集合的key, 所以必然存在某些单元格存在值成员不在权限内却未被过滤掉
      List<String> rowOrColDimNumber = new ArrayList<>(v.size());
      crossDims.forEach(s -> {
        rowOrColDimNumber.add(v.get(s));
      });
      commandInfo.addCrossMembers(rowOrColDimNumber);
    });
    // Only the no-permission status is queried, so any non-empty result means at least one cell is
    // denied; "" is returned when all cells pass.
    commandInfo.setBizStatusQueryTypes(Collections.singletonList(BizStatusAccessFactory.StatusCodeEnum.NoPermControl.getCode()));
    BizStatusContext statusContext = new BizStatusContext(commandInfo);
    Map<String, StatusResult> resultMap = BizStatusServer.queryStatus(statusContext);
    String message = "";
    if(!resultMap.isEmpty()) {
      message = ResManager.loadKDString("所选单元格中存在无权单元格，请重新框选单元格。", "AbstractMultiReportPlugin_2023",
          "fi-bcm-formplugin", new Object[0]);
    }
    return message;
  }
  
  /**
   * 校验体系功能权限，任一权限项有权即通过
   * 权限项：4715a0df000000ac；工作底稿列表另加 4730fc9f000020ae（生成工作底稿）、47156aff000000ac（多维查询）
   * @param isOnlyRead（对于使用模板详情的用户的权限：是否只读 ）
   * */
  public static void checkModelFunctionPerm(long modelId, String appId, String entityName, boolean isOnlyRead) {
      // Managers skip the item check but still reach the read-only check below.
      if(!MemberPermHelper.isModelManager(modelId)) {
          Set<String> permItemIds = new HashSet<>(16);
          permItemIds.add("4715a0df000000ac");
          if("bcm_paperlist".equals(entityName)) {
              permItemIds.add("4730fc9f000020ae");  // 生成工作底稿 这个按钮权限是专属于工作底稿列表/模板分组列表
              permItemIds.add("47156aff000000ac");  // 多维查询
          }
          // The check passes if any item id returns non-zero: three ids are tried for
          // bcm_paperlist, and one for any other entity.
          if(!permItemIds.stream().anyMatch(e ->BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(appId).getId(), entityName, e) != 0)) {
              throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MultiViewTemplateProcess_14", "fi-bcm-formplugin",
                      new Object[0]));
          }
      }
      if(isOnlyRead) {
          throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
      }
  }
  
  /**
   * 校验导出、预览或生成工作底稿的功能权限
   * 权限项：1G2FW/G3YIL8（报表列表，导出），1VV514IHEN5T（报表列表，其余），2F9VF7T8OT52（工作底稿列表）
   * */
  public static void checkModelFunctionPermForExport(long modelId, String appId, boolean isExport, boolean isWorkPaper) {
      if(!MemberPermHelper.isModelManager(modelId)) {
          String permItemId;
          String entityName;
          // isWorkPaper takes precedence over isExport, and report-list preview or generation uses
          // the remaining item.
          if(isWorkPaper) {	
          	permItemId  = "2F9VF7T8OT52";
          	entityName = "bcm_workpaper_list";
          } else if(isExport) {
          	permItemId = "1G2FW/G3YIL8";
          	entityName = "bcm_report_list";
          }
          else {
          	permItemId = "1VV514IHEN5T";
          	entityName = "bcm_report_list";
          }
          if(BcmBasePluginUtil.checkPermission(getUserId(), modelId, AppMetadataCache.getAppInfo(appId).getId(), entityName, permItemId) == 0) {
              throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "MultiViewTemplateProcess_14", "fi-bcm-formplugin",
                      new Object[0]));
          }
      }
  }
}
