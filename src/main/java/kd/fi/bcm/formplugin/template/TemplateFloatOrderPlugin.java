/*
 * Runs the dialog where a user sets up sorting for a template's floating area. Each entry row
 * holds an order-by index, a sort order, a TOP count and a show-duplicate-members-once flag. On
 * new data the order-by combo is built from the select-area and data-area positions held in form
 * custom params, and saved rows are restored from the serialized "sorttopsetting" param. Edits are
 * checked as they happen in propertyChanged. On confirm, actionConfirm checks every row again and
 * returns a Pair of the select area and the row maps to the parent, then closes the page.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

public class TemplateFloatOrderPlugin extends AbstractTemplateBasePlugin implements SubPage {

	private static final String SELECTAREA = "selectarea";
	private static final String DATAAREA = "dataarea";
	private static final String ORDERBY = "orderby";
	private static final String SORTORDER = "sortorder";
	private static final String TOP = "top";
	private static final String MEMSHOWONE = "memshowone";
	private static final String ENTRYENTITY = "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setDropDownList();
		initData();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners("btn-confirm");
	}

	/**
	 * 值改变-校验TOP、排序方式及重复成员单次显示设置
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Each rule uses the first selected grid row as the edited row. An order-by index below
		// the select-area position count points at a floating member; any higher index points at a
		// data-area dimension.
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		EntryGrid eg = this.getControl(ENTRYENTITY);

		// A TOP other than 0 is reset to 0 unless the order-by points into the data area.
		if (TOP.equals(key) && e.getChangeSet()[0].getNewValue() != null && StringUtils.isNotEmpty(e.getChangeSet()[0].getNewValue().toString())) {
			Integer top = this.getTop(e.getChangeSet()[0].getNewValue());

			if (!this.checkCanSetTop() && top != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("TOP只能在数据区域内设置，请重新设置。", "TemplateFloatOrderPlugin_4", "fi-bcm-formplugin", new Object[0]));
				this.getModel().setValue(TOP, 0, eg.getSelectRows()[0]);
			}
		}

		// Sort order 2 (member order) is reset to 0 when the order-by points into the data area.
		if (SORTORDER.equals(key) && e.getChangeSet()[0].getNewValue() != null && StringUtils.isNotEmpty(e.getChangeSet()[0].getNewValue().toString())) {
			Integer sortorder = this.getSortOrder(e.getChangeSet()[0].getNewValue());

			if (!this.checkCanSetMemberSort()) {
				if (sortorder == 2) {
					this.getView().showTipNotification(ResManager.loadKDString("成员顺序仅适用于“浮动成员”列。", "TemplateFloatOrderPlugin_6", "fi-bcm-formplugin", new Object[0]));
					this.getModel().setValue(SORTORDER, 0, eg.getSelectRows()[0]);
				}
			}
		}

		// Changing the order-by resets the sort order to 0 when it moves into the data area.
		// Show-once is enabled only if the new index is in the "memshowone" custom param list;
		// otherwise it is also cleared to false.
		if (ORDERBY.equals(key)) {
			if (!this.checkCanSetMemberSort()) {
				this.getModel().setValue(SORTORDER, 0, eg.getSelectRows()[0]);
			}
			if (e.getChangeSet()[0].getNewValue() != null && StringUtils.isNotEmpty(e.getChangeSet()[0].getNewValue().toString())) {
				List<Integer> showOneList = this.getFormCustomParam(MEMSHOWONE, new ArrayList<>());
				boolean flag = showOneList.contains(this.getOrderBy(e.getChangeSet()[0].getNewValue()));
				if (!flag) {
					this.getModel().setValue(MEMSHOWONE, false, eg.getSelectRows()[0]);
				}

				this.getView().setEnable(flag, eg.getSelectRows()[0], new String[] { MEMSHOWONE });
			}
		}
	}

	/**
	 * 判断排序依据是否是数据区域的维度 如果是数据区域，那么可以设置top
	 */
	private boolean checkCanSetTop() {
		// Example: the select area gives 2 positions and the data area gives 3, so the combo
		// values are 0 to 4. Order-by 3 gives 2 <= 3, which means it is in the data area and TOP
		// is allowed.
		List<String> list = this.getSelectRowFloatRowOrCol(this.getFloatArea(SELECTAREA));

		EntryGrid eg = this.getControl(ENTRYENTITY);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		int selectRow = eg.getSelectRows()[0];
		DynamicObject dynamicObject = entryEntity.get(selectRow);

		if (dynamicObject != null) {
			return list.size() <= this.getOrderBy(dynamicObject.getString(ORDERBY));
		}

		return false;
	}

	/**
	 * 判断排序依据是否是数据区域的维度 如果不是数据区域，那么可以设置成员顺序
	 */
	private boolean checkCanSetMemberSort() {

		// This is the exact opposite of checkCanSetTop. With 2 select-area positions, order-by 0
		// or 1 allows member order, while 2 and above do not.
		List<String> list = this.getSelectRowFloatRowOrCol(this.getFloatArea(SELECTAREA));

		EntryGrid eg = this.getControl(ENTRYENTITY);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		int selectRow = eg.getSelectRows()[0];
		DynamicObject dynamicObject = entryEntity.get(selectRow);

		if (dynamicObject != null) {
			return list.size() > this.getOrderBy(dynamicObject.getString(ORDERBY));
		}

		return false;
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btn-confirm".equals(key)) {
			actionConfirm();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		EntryGrid entry = this.getControl(ENTRYENTITY);
		switch (itemKey) {
		case "bar-add":
			addEntryRow();
			break;
		case "bar-del":
			int[] selectRows = entry.getSelectRows();
			if (selectRows.length < 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "TemplateFloatSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
			} else {
				this.getModel().deleteEntryRows(ENTRYENTITY, selectRows);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Validation stops at the first failing row, shows a tip and keeps the dialog open. Order-by
	 * values must be unique, and at most one row may have a non-zero TOP. That TOP must sit in the
	 * data area. Blank TOP values are stored as 0.
	 */
	private void actionConfirm() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

		List<Map<String, Object>> settingOrder = new ArrayList<Map<String, Object>>(10);
		AtomicBoolean flag = new AtomicBoolean(true);
		List<Object> list = new ArrayList<Object>(10);
		List<String> selectAreaRowOrCol = this.getSelectRowFloatRowOrCol(this.getFloatArea(SELECTAREA));
		boolean isAllowTop = true;
		List<Integer> showOneList = this.getFormCustomParam(MEMSHOWONE, new ArrayList<>());
		List<Integer> floatList = this.getFormCustomParam("floatdimnums", new ArrayList<>());

		List<Integer> setShowOneList = new ArrayList<Integer>(16);

		for (DynamicObject object : entryEntity) {
			Map<String, Object> map = new HashMap<String, Object>(10);
			Object o = object.get(ORDERBY);
			Integer orderBy = this.getOrderBy(o);
			map.put(ORDERBY, orderBy);
			// The duplicate check compares the raw combo values, before they are parsed.
			if (list.contains(o)) {
				this.getView().showTipNotification(ResManager.loadKDString("排序依据设置重复，请重新设置。", "TemplateFloatOrderPlugin_2", "fi-bcm-formplugin", new Object[0]));
				flag.set(false);
				break;
			} else {
				list.add(o);
			}
			map.put(SORTORDER, object.get(SORTORDER));
			Integer top = this.getTop(object.get(TOP));
			if (top == null) {
				top = 0;
			}
			if (!isAllowTop && top != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("TOP只能设置一次，请重新设置。", "TemplateFloatOrderPlugin_3", "fi-bcm-formplugin", new Object[0]));
				flag.set(false);
				break;
			}
			if (selectAreaRowOrCol.size() > orderBy && top != 0) {
				this.getView().showTipNotification(ResManager.loadKDString("TOP只能在数据区域内设置，请重新设置。", "TemplateFloatOrderPlugin_4", "fi-bcm-formplugin", new Object[0]));
				flag.set(false);
				break;
			}
			// After the first non-zero TOP, any later row with a non-zero TOP fails the "only
			// once" check above.
			if (top != 0) {
				isAllowTop = false;
			}
			map.put(TOP, top);
			boolean isShowOne = object.getBoolean(MEMSHOWONE);
			map.put(MEMSHOWONE, isShowOne);
			if (isShowOne) {
				setShowOneList.add(orderBy);
			}
			settingOrder.add(map);
		}
		// Saving is refused if every index in "floatdimnums" has show-once turned on. Because
		// containsAll of an empty list is true, an empty "floatdimnums" list also leads to this
		// refusal.
		if (flag.get() && setShowOneList.containsAll(floatList)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不允许所有的浮动维度行列都开启重复成员单次显示设置。", "TemplateFloatOrderPlugin_8", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		if (flag.get()) {
			returnDataToParent(Pair.onePair(this.getFloatArea(SELECTAREA), settingOrder));
			this.getView().close();
			return;
		}

	}

	/**
	 * Parses the value as an integer and returns 0 for null or text that is not a number. So a
	 * blank order-by is treated as the first combo position.
	 */
	private Integer getOrderBy(Object obj) {
		try {
			return Integer.parseInt(obj.toString());
		} catch (Exception e) {
			return 0;
		}

	}

	private Integer getSortOrder(Object obj) {
		try {
			return Integer.parseInt(obj.toString());
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * Unlike getOrderBy, this returns null when parsing fails, so callers can tell a blank TOP
	 * apart from 0.
	 */
	private Integer getTop(Object object) {
		try {
			return Integer.parseInt(object.toString());
		} catch (Exception e) {
			return null;
		}

	}

	@SuppressWarnings("unchecked")
	private void initData() {
		if (this.getFormCustomParam("sorttopsetting") != null) {
			List<Map<String, Object>> topSettingOrder = (List<Map<String, Object>>) ObjectSerialUtil
					.deSerializedBytes(this.<String>getFormCustomParam("sorttopsetting"));

			if (topSettingOrder == null || topSettingOrder.isEmpty()) {
				return;
			}

			List<Integer> showOneList = this.getFormCustomParam(MEMSHOWONE, new ArrayList<>());

			int[] rows = this.getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, topSettingOrder.size());

			for (int i = 0; i < topSettingOrder.size(); i++) {
				Map<String, Object> map = topSettingOrder.get(i);
				this.getModel().setValue(ORDERBY, map.get(ORDERBY), rows[i]);
				this.getModel().setValue(SORTORDER, map.get(SORTORDER), rows[i]);
				this.getModel().setValue(TOP, (Integer.parseInt(map.get(TOP).toString()) == 0 ? 0 : map.get(TOP)), rows[i]);

				this.getModel().setValue(MEMSHOWONE, (map.get(MEMSHOWONE) == null ? false : map.get(MEMSHOWONE)), rows[i]);

				if (!showOneList.contains((this.getOrderBy(map.get(ORDERBY))))) {
					this.getView().setEnable(false, i, new String[] { MEMSHOWONE });
				}
			}

			this.getView().updateView(ENTRYENTITY);
		}
	}

	/**
	 * 设置下拉列表选项
	 */
	private void setDropDownList() {

		// Select-area positions come first and data-area positions are appended after them. This
		// ordering is what the index comparisons in the check methods depend on. Example:
		// positions ["1","2"] and ["3"] give the options "1列"→"0", "2列"→"1" and "3列"→"2".
		List<String> list = this.getSelectRowFloatRowOrCol(this.getFloatArea(SELECTAREA));
		list.addAll(this.getSelectRowFloatRowOrCol(this.getFloatArea(DATAAREA)));

		ComboEdit comboEdit = this.getControl(ORDERBY);
		List<ComboItem> items = new ArrayList<>(10);
		List<String[]> keysAndValues = new ArrayList<>(list.size());
		for (int i = 0; i < list.size(); i++) {
			keysAndValues.add(new String[] { this.buildComboShowName(list.get(i)), String.valueOf(i) });
		}

		// Each label/value pair is passed to a DynamicEnum built over items, and items then become
		// the combo options.
		keysAndValues.forEach(new DynamicEnum(items));
		comboEdit.setComboItems(items);
	}

	/**
	 * 获取成员数量
	 */
	private Integer getDropDownListSize() {

		// Counts the positions in the same way setDropDownList does, so this equals the number of
		// order-by options.
		List<String> list = this.getSelectRowFloatRowOrCol(this.getFloatArea(SELECTAREA));
		list.addAll(this.getSelectRowFloatRowOrCol(this.getFloatArea(DATAAREA)));
		return list.size();

	}

	/**
	 * Shows a tip and returns null when the custom param is missing or empty.
	 */
	private String getFloatArea(String type) {
		if (this.getFormCustomParam(type) == null || StringUtils.isEmpty(this.getFormCustomParam(type))) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("从缓存中获取%s失败，请退出页面后重试。", "TemplateFloatOrderPlugin_5", "fi-bcm-formplugin", new Object[0]), type));
			return null;
		}
		return this.getFormCustomParam(type);
	}

	/**
	 * 是否选中浮动列（即浮动行列类型）
	 */
	private Boolean isFloatCol() {

		String floattype = this.getFormCustomParam("floattype");
		return "col".equals(floattype);
	}

	/**
	 * 事件-新增分录行
	 */
	private void addEntryRow() {
		// The row count is capped at the number of order-by options, because confirm rejects any
		// order-by used twice. A new row starts at order-by 0 with no sort, a TOP of 0 and
		// show-once off. Show-once is then disabled on each row whose order-by is not in the
		// "memshowone" list.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
		int row = entryEntity.size();
		Integer size = this.getDropDownListSize();
		if (size == row) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("当前最多新增%s行，没有可新增的数据。", "TemplateFloatOrderPlugin_1", "fi-bcm-formplugin", new Object[0]), size));
			return;
		}

		DynamicObject rowObj = new DynamicObject(entryEntity.getDynamicObjectType());
		List<Integer> showOneList = this.getFormCustomParam(MEMSHOWONE, new ArrayList<>());
		rowObj.set(ORDERBY, 0);
		rowObj.set(SORTORDER, 0);
		rowObj.set(TOP, 0);
		rowObj.set(MEMSHOWONE, false);
		this.getView().getModel().beginInit();
		this.getView().getModel().createNewEntryRow(ENTRYENTITY, row, rowObj);
		this.getView().getModel().endInit();
		this.getView().updateView(ENTRYENTITY, row);
		if (!showOneList.contains(0)) {
			this.getView().setEnable(false, row, new String[] { MEMSHOWONE });
		}
		for (int i = 0; i < entryEntity.size(); i++) {

			if (!(showOneList.contains((this.getOrderBy(entryEntity.get(i).get(ORDERBY)))))) {
				this.getView().setEnable(false, i, new String[] { MEMSHOWONE });
			}
		}
	}

	/**
	 * 构造下拉列表显示名称，仅在本界面使用
	 *
	 * @param in 维度position（如：1）
	 * @return 显示名称（如1列）
	 */
	private String buildComboShowName(String in) {
		// When the floating member runs along columns, its positions are rows and get the 行
		// suffix; otherwise they get 列.
		String name = !isFloatCol() ? ResManager.loadKDString("列", "TemplateFloatSettingPlugin_12", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("行", "TemplateFloatSettingPlugin_11", "fi-bcm-formplugin", new Object[0]);
		return in + name;
	}

	/**
	 * 根据浮动成员的行列类型获取浮动成员所在的行/列位置
	 * 
	 * @param selectarea 浮动成员所属区域
	 * @return 浮动成员所在的行/列位置列表
	 */
	@SuppressWarnings("unchecked")
	private List<String> getSelectRowFloatRowOrCol(String selectarea) {
		// Column floating reads row positions from the area, and row floating reads column
		// positions.
		List<String> list = new ArrayList<>(10);
		if (isFloatCol()) {
			list = SpreadAreaUtil.getRow(selectarea);
		} else {
			list = SpreadAreaUtil.getCol(selectarea);
		}
		return list;
	}

}
