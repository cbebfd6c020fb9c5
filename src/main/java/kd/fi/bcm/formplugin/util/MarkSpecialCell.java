/*
 * Adds and removes red cell tags on a client spread control for the special areas of a spread:
 * areas with base points or extend info, sequence areas, and extended areas whose columns change.
 * drawMarkPoint reads the SpreadManager snapshot that cacheOldFloat stored under OLDSPREAD, clears
 * the tags of the old areas, then tags the areas of the new SpreadManager. cacheOldFloat therefore
 * has to run before the spread changes, or the old tags cannot be cleared. Sequence and extended
 * areas are redrawn only when the page cache holds "KEY_MODEL_ID". Every client call goes through
 * the view's IClientViewProxy, addressed by the spread key.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 标注特殊区域单元格
 **/
public class MarkSpecialCell {

	/**
	 * Page cache key for the byte-serialized spread snapshot; cacheOldFloat writes it,
	 * drawMarkPoint reads it and removes it when isclean is true.
	 */
	public static final String OLDSPREAD = "oldspread";

	public MarkSpecialCell() {
	}

	/**
	 *
	 * 标注特殊单元格
	 * @param pif
	 * @param mark
	 * @param view
	 * @param spreadkey
	 */
	public static void markSpecialCells(Object pif, boolean mark, IFormView view, String spreadkey) {
		// baseinfo stays null for a PositionInfo that has extend info, and that case is handled
		// later by tagging the whole area range.
		List<BasePointInfo> baseinfo = null;
		PositionInfo positionInfo = null;
		if (pif instanceof PositionInfo) {
			positionInfo = (PositionInfo) pif;
			if (positionInfo.getExtendInfo() == null) {
				baseinfo = positionInfo.getBasePoints();
			}
		} else if (pif instanceof BasePointInfo) {
			baseinfo = Collections.singletonList((BasePointInfo) pif);
		} else {
			throw new KDBizException(ResManager.loadKDString("请传入“PositionInfo”或者“BasePointInfo”类型，如需支持其他类型请自行添加。",
					"MarkSpecialCell_0", "fi-bcm-formplugin"));
		}
		// A PositionInfo with extend info tags its full area range in one call; otherwise the
		// points of every base point's dynamic range are gathered and sent in a single setCellTag
		// call. A null or empty base-point list sends nothing.
		if (positionInfo != null && baseinfo == null) {
			view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
					new Object[] { TemplateExtDataAreaUtil.getRedMarkPointParms(new RangeModel(positionInfo.getAreaRange()), mark) });
		} else if (CollectionUtils.isNotEmpty(baseinfo)) {
			List<Map<String, Object>> markRedPoints = new ArrayList<>(16);
			for (BasePointInfo base : baseinfo) {
				String range = base.getDynaRange();
				// A base point with an empty dynamic range adds no points.
				if (StringUtils.isNotEmpty(range)) {
					markRedPoints.addAll(TemplateExtDataAreaUtil.getRedMarkPointParms(new RangeModel(range), mark));
				}
			}
			view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
					new Object[] { markRedPoints });
		}
	}

	/**
	 *
	 * 将修改前的spread缓存起来
	 * @param pageCache
	 * @param spread 点选标注红点之前的spread
	 */
	public static void cacheOldFloat(IPageCache pageCache, SpreadManager spread) {
		// The snapshot is the spread as it was before the red points were clicked; drawMarkPoint
		// deserializes it to clear the tags it had.
		pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(spread));
	}

	/**
	 *
	 * 处理模板区域选中单元格为红点
	 * @param modelId
	 * @param view
	 * @param sm 重新赋值后的SpreadManager
	 * @param spreadkey
	 * @param isMark 标点为true 取消标点为false
	 */
	public static void dealSpecialCells(long modelId, IFormView view, SpreadManager sm, String spreadkey, boolean isMark) {
		// A single pass sets or clears the basic tag of every area, and during that pass it
		// collects sequence areas and column-changing extended areas for the specialised markers
		// that run afterwards.
		Set<PositionInfo> positionInfos = new HashSet<>(16);
		Set<PositionInfo> extPositionInfos = new HashSet<>(16);

		for (PositionInfo pif : sm.getAreaManager().getPostionInfoSet()) {
			markSpecialCells(pif, isMark, view, spreadkey);

			if (pif.getSequenceInfo() != null) {
				positionInfos.add(pif);
			}

			// Extended areas whose column does not change get only the basic tag from
			// markSpecialCells.
			if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
				extPositionInfos.add(pif);
			}
		}

		//标记流水区域红点
		markSeqAreaCells(positionInfos, isMark, view, spreadkey, sm);
		//标记扩展区域红点
		markExtDataAreaCells(extPositionInfos, isMark, view, spreadkey, sm, modelId, true);
	}

	/**
	 * 重新赋值后SPREAD渲染绘制节点，绘制主从表区域红色标识符
	 * @param pageCache 缓存 key：oldspread value：SpreadManager SpreadManager
	 * @param view 当前视图
	 * @param newspread 重新赋值后的SpreadManager
	 * @param spreadkey
	 * @param isclean 是否清除节点
	 */
	public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey,
			boolean isclean, boolean isFromTemplate) {
		// An empty snapshot means there are no old tags to clear, so only the new spread is drawn.
		String serial = pageCache.get(OLDSPREAD);
		Set<PositionInfo> positionInfos = new HashSet<>(16);
		Set<PositionInfo> extPositionInfos = new HashSet<>(16);
		String modelStr = pageCache.get("KEY_MODEL_ID");
		//先取消老的区域
		if (StringUtils.isNotEmpty(serial)) {
			SpreadManager lastsm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
			for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
				markSpecialCells(pif, false, view, spreadkey);
				// Sequence areas are collected only for template pages, so the report path never
				// touches sequence marks.
				if (isFromTemplate && pif.getSequenceInfo() != null) {
					positionInfos.add(pif);
				}

				if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
					extPositionInfos.add(pif);
				}
			}
			// Without a model id in the cache, only the basic tags are cleared. The old areas are
			// cleared against the new spread, not against lastsm.
			if (StringUtils.isNotEmpty(modelStr)) {
				markSeqAreaCells(positionInfos, false, view, spreadkey, newspread);
				markExtDataAreaCells(extPositionInfos, false, view, spreadkey, newspread, LongUtil.toLong(modelStr), isFromTemplate);
			}
		}
		//再绘制新的区域
		positionInfos.clear();
		// Both sets are emptied before reuse, so old areas are not tagged again with mark set to
		// true.
		extPositionInfos.clear();
		for (PositionInfo pif : newspread.getAreaManager().getPostionInfoSet()) {
			markSpecialCells(pif, true, view, spreadkey);
			if (isFromTemplate && pif.getSequenceInfo() != null) {
				positionInfos.add(pif);
			}

			if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
				extPositionInfos.add(pif);
			}
		}
		if (StringUtils.isNotEmpty(modelStr)) {
			markSeqAreaCells(positionInfos, true, view, spreadkey, newspread);
			markExtDataAreaCells(extPositionInfos, true, view, spreadkey, newspread, LongUtil.toLong(modelStr), isFromTemplate);
		}
		// Both public wrappers pass true, so the snapshot is used once and a later call will not
		// clear the same old areas again.
		if (isclean) {
			pageCache.remove(OLDSPREAD);
		}
	}

	/**
	 *
	 * 标记流水区域红点
	 * @param positionInfos 需要添加标记的区域
	 * @param mark true红点false非红点
	 * @param view 当前视图
	 * @param spreadkey spreadcompont的key
	 * @param newspread SpreadMananger
	 */
	public static void markSeqAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view, String spreadkey,
			SpreadManager newspread) {
		if (positionInfos == null || positionInfos.isEmpty()) return;
		// Batch mode is switched on before TemplateSeqUtil queues its calls, and startToInvoke
		// sends the queued calls afterwards.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view.getService(IClientViewProxy.class), spreadkey);
		invoker.setBatch(true);
		TemplateSeqUtil.markSeqAreaCells(positionInfos, newspread, mark, invoker);
		invoker.startToInvoke();
	}

	/**
	 *
	 * 标记扩展区域红点
	 * @param positionInfos 需要添加标记的区域
	 * @param mark true红点false非红点
	 * @param view 当前视图
	 * @param spreadkey spreadcompont的key
	 * @param newspread SpreadMananger
	 * @param modelId 模型ID
	 * @param isFromTemplate 是否从模板界面调用
	 */
	public static void markExtDataAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view, String spreadkey,
			SpreadManager newspread, long modelId, boolean isFromTemplate) {
		// A null or empty set returns without any client call.
		if (positionInfos == null || positionInfos.isEmpty()) return;
		Tuple<List<Map<String, Object>>, List<Map<String,Object>>, List<Map<String, Object>>> tuple =	TemplateExtDataAreaUtil.markExtDataAreaCells(positionInfos, newspread, mark, modelId, isFromTemplate);
		// A null tuple from TemplateExtDataAreaUtil sends nothing to the client.
		if (tuple != null) {
			// 设置单元格公式
			SpreadClientInvoker.invokeSetFormulaMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p1);
			// 更新单元格数值
			SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p2);
			// 设置单元格标记
			SpreadClientInvoker.invokeMethod(view.getService(IClientViewProxy.class), "setCellTag", spreadkey, tuple.p3);
		}
	}

	/**
	 *
	 * 报表、分析页面 重新赋值后SPREAD渲染绘制节点，绘制主从表区域红色标识符
	 * @param pageCache 缓存 key：oldspread value：SpreadManager SpreadManager
	 * @param view 当前视图
	 * @param newspread 重新赋值后的SpreadManager
	 * @param spreadkey
	 */
	public static void drawMarkPointForReport(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey) {
		// Report and analysis pages pass isFromTemplate as false, so sequence areas are skipped;
		// the snapshot is removed after drawing.
		drawMarkPoint(pageCache, view, newspread, spreadkey, true, false);
	}

	/**
	 *
	 * 模板、模型分析（维护）页面 重新赋值后SPREAD渲染绘制节点，绘制主从表区域红色标识符
	 * @param pageCache 缓存 key：oldspread value：SpreadManager SpreadManager
	 * @param view 当前视图
	 * @param newspread 重新赋值后的SpreadManager
	 * @param spreadkey
	 */
	public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey) {
		// Template pages pass isFromTemplate as true, so sequence areas are redrawn as well; the
		// snapshot is removed after drawing.
		drawMarkPoint(pageCache, view, newspread, spreadkey, true, true);
	}
}
