/*
 * Validates an analytics solution and the sheet built from it before querying or saving.
 * checkRowColDimHasMember reads the solution from the page cache and shows a tip for the first row
 * or column dimension that resolves to no members. checkCompleteDimMem keeps a "saveDataFlag"
 * cache entry up to date. That entry is a serialized pair of index lists, rows first and columns
 * second, for header positions with incomplete members, and checkDimCompleteBeforeSaveData blocks
 * saving while it exists. checkSolutionIsChange compares a serialized solution with a stored one.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;

public class AnalyticsCheckService {

	/**
	 * The field is volatile so the double-checked locking in getCheckService publishes a fully
	 * constructed instance to other threads.
	 */
	private volatile static AnalyticsCheckService analyticsCheckService = null;

	private AnalyticsCheckService() {
	}

	public static AnalyticsCheckService getCheckService() {
		if (analyticsCheckService == null) {
			synchronized (AnalyticsCheckService.class) {
				// The second null check inside the lock stops two threads that both passed the
				// first check from creating two instances.
				if (analyticsCheckService == null) {
					analyticsCheckService = new AnalyticsCheckService();
				}
			}
		}

		return analyticsCheckService;
	}

	/**
	 * 检查行列维度是否都能找到成员，返回bool
	 *
	 * @return boolean
	 */
	public boolean checkRowColDimHasMember(IFormView view, IPageCache pageCache, long modelId) {
		String serialFromCache = AnalyticsSolutionService.getAnalyticsSolutionService()
				.getAnalyticsSolutionSerialFromCache(pageCache);
		// When no solution is cached, nothing is checked and the method returns true.
		if (!StringUtil.isEmptyString(serialFromCache)) {
			DynamicObject solution = (DynamicObject) ObjectSerialUtil.deSerializedBytes(serialFromCache);
			AnalyticsDimMemService analyticsDimMemService = AnalyticsDimMemService.getAnalyticsDimMemService();

			// 核对行维度是否存在
			DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
			// The returned array holds one member list per entry of rowDimList, in the same order,
			// so index i names the matching dimension in the message.
			List<IDNumberTreeNode>[] rowDimAndMember = analyticsDimMemService.getAllDimMemberInfo(rowDimList,
					"rowdimid", "rowmenberid", modelId, pageCache, view);
			for (int i = 0; i < rowDimAndMember.length; i++) {
				if (rowDimAndMember[i].isEmpty()) {
					view.showTipNotification(String.format(
							ResManager.loadKDString("维度：%s，没找到成员，请重新设置。", "AnalyticsCheckService_2",
									"fi-bcm-formplugin", new Object[0]),
							rowDimList.get(i).getDynamicObject("rowdimid").getString("name")));
					// The method stops at the first empty dimension, so the column dimensions are
					// not checked after a row failure.
					return false;
				}
			}

			// 核对列维度是否存在
			DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
			List<IDNumberTreeNode>[] colDimAndMember = analyticsDimMemService.getAllDimMemberInfo(colDimList,
					"columndimid", "columnmenberid", modelId, pageCache, view);
			for (int i = 0; i < colDimAndMember.length; i++) {
				if (colDimAndMember[i].isEmpty()) {
					view.showTipNotification(String.format(
							ResManager.loadKDString("维度：%s，没找到成员，请重新设置。", "AnalyticsCheckService_2",
									"fi-bcm-formplugin", new Object[0]),
							colDimList.get(i).getDynamicObject("columndimid").getString("name")));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * 检查行或列表头成员是否完整，并更新缓存中未录入完整的行列索引
	 * 
	 * @param pageCache pageCache
	 * @param currSheet 当前sheet
	 * @param rowOrCol  行标识
	 * @param rowIndex  行
	 * @param colIndex  列
	 */
	public void checkCompleteDimMem(IPageCache pageCache, Sheet currSheet, boolean rowOrCol, int rowIndex, int colIndex) {
		Header header = currSheet.getHeader(rowOrCol);
		List<String> dimList = header.getDimNums();
		// The header object comes from rowIndex for a row header and from colIndex for a column
		// header.
		HeadObject obj = header.get(rowOrCol ? rowIndex : colIndex, false);

		String s = pageCache.get("saveDataFlag");
		List<Integer> list = new ArrayList<>(16);
		List<Integer> otherList = new ArrayList<>(16);

		// If there is no flag yet, both lists start empty.
		if (StringUtils.isNotEmpty(s)) {
			Pair<List<Integer>, List<Integer>> pair = (Pair<List<Integer>, List<Integer>>) ObjectSerialUtil
					.deSerializedBytes(s);
			// p1 always holds rows and p2 columns. list is the side being edited and otherList is
			// the other side, and they are swapped back into place when stored.
			list = rowOrCol ? pair.p1 : pair.p2;
			otherList = rowOrCol ? pair.p2 : pair.p1;
		}

		// The index must be a boxed Integer so that remove deletes by value. For example, with
		// list [5, 7] and target 7 the result is [5], whereas remove(int 7) would treat 7 as a
		// position.
		Integer targetIndex = rowOrCol ? rowIndex : colIndex;
		if (MDQADataQueryHelper.isNotCompleteDimMem(obj, dimList)) {
			if (!list.contains(targetIndex)) {
				list.add(targetIndex);
			}
		} else {
			list.remove(targetIndex);
		}

		// The key is dropped once both lists are empty. This is why the save check can treat the
		// key's absence as every header being complete.
		if (list.isEmpty() && otherList.isEmpty()) {
			pageCache.remove("saveDataFlag");
		} else {
			pageCache.put("saveDataFlag",
					ObjectSerialUtil.toByteSerialized(Pair.onePair(rowOrCol ? list : otherList, rowOrCol ? otherList : list)));
		}

	}

	/**
	 * 保存数据前检查维度成员完整性
	 */
	public boolean checkDimCompleteBeforeSaveData(IFormView view, IPageCache pageCache) {
		String s = pageCache.get("saveDataFlag");
		// A stored value means at least one list is non-empty, because checkCompleteDimMem removes
		// the key otherwise.
		if (s != null) {
			Pair<List<Integer>, List<Integer>> pair = (Pair<List<Integer>, List<Integer>>) ObjectSerialUtil
					.deSerializedBytes(s);
			List<Integer> notCompRowList = pair.p1;
			List<Integer> notCompColList = pair.p2;
			StringBuilder sb = new StringBuilder();
			if (CollectionUtils.isNotEmpty(notCompRowList)) {
				// %s prints the whole list, for example "[2, 5]", in a single message.
				sb.append(
						String.format(ResManager.loadKDString("第%s行维度没有录入完整", "MDQADataQueryHelper_0", "fi-bcm-formplugin"),
								notCompRowList));
			}
			if (CollectionUtils.isNotEmpty(notCompColList)) {
				// The separator is added whenever columns are incomplete, so it leads the message
				// when no rows are listed.
				sb.append("，");
				sb.append(
						String.format(ResManager.loadKDString("第%s列维度没有录入完整", "MDQADataQueryHelper_1", "fi-bcm-formplugin"),
								notCompColList));
			}
			view.showErrorNotification(sb.toString());
			return false;
		}
		return true;
	}

	/**
	 * 核对方案在界面操作过程中是否被修改过
	 * 
	 * @return boolean
	 */
	public boolean checkSolutionIsChange(String serial, DynamicObject bo) {
		// 行列维度数量或成员发生变更即视为方案变化；
		// 页面维度中实体、年、期间三个维度的成员也要和分析方案保持一致
		DynamicObject newSolution = (DynamicObject) ObjectSerialUtil.deSerializedBytes(serial);

		DynamicObjectCollection newRowDimList = newSolution.getDynamicObjectCollection("rowdim");
		DynamicObjectCollection newColDimList = newSolution.getDynamicObjectCollection("coldim");

		DynamicObjectCollection oldRowDimList = bo.getDynamicObjectCollection("rowdim");
		DynamicObjectCollection oldColDimList = bo.getDynamicObjectCollection("coldim");

		DynamicObjectCollection newpageDimList = newSolution.getDynamicObjectCollection("pagedim");
		DynamicObjectCollection oldpageDimList = bo.getDynamicObjectCollection("pagedim");

		// A different number of row or column dimensions counts as a change without comparing any
		// members.
		if (newRowDimList.size() != oldRowDimList.size() || newColDimList.size() != oldColDimList.size()) {
			return true;
		} else {
			int rowSize = newRowDimList.size();
			for (int i = 0; i < rowSize; i++) {
				// Members are compared position by position, so the same members in a new order
				// also count as a change.
				if (!newRowDimList.get(i).getString("rowmenberid")
						.equals(oldRowDimList.get(i).getString("rowmenberid"))) {
					return true;
				}
			}
			int colSize = newColDimList.size();
			for (int i = 0; i < colSize; i++) {
				if (!newColDimList.get(i).getString("columnmenberid")
						.equals(oldColDimList.get(i).getString("columnmenberid"))) {
					return true;
				}
			}
			List<String> checkChangeDim = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
					DimTypesEnum.PERIOD.getNumber());
			int pagesize = newpageDimList.size();
			// Only entity, year and period page dimensions are compared, each against the old page
			// entry at the same position.
			for (int i = 0; i < pagesize; i++) {
				String dimnum = newpageDimList.get(i).getDynamicObject("dimid").getString("number");
				if (checkChangeDim.contains(dimnum)) {
					if (!newpageDimList.get(i).getString("menberid").equals(oldpageDimList.get(i).getString("menberid"))) {
						return true;
					}
				}
			}
			return false;
		}
	}

}
