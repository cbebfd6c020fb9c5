/*
 * Drives a dialog that edits the sequence-number (行次) setting of one data area in a spreadsheet
 * template held in the shared spread model. On new data it lists the model's positioned areas
 * sorted by top row, gives them ordinal keys "1".."n" in the "dataarea" combo, and caches a
 * key-to-range map that every later handler decodes to find the chosen range. The single entry row
 * holds the sequence range, numbering mode, start value, continuation source, prefix, suffix and
 * fixed value. Confirming, or switching to another area, validates the row, writes it into that
 * area's SequenceInfo, recomputes sequences and re-caches the model. Closing is intercepted to
 * offer saving when the row differs from the stored setting.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 行次设置
 */
public class TemplateSeqSettingPlugin extends AbstractTemplateBasePlugin implements BeforeF7SelectListener,SubPage{
	
	/**
	 * Key of the entry grid; it holds at most one row, because adding is disabled once a row
	 * exists.
	 */
	private static final String ENTRYENTITY = "entryentity";
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners("btn_cancel", "btn_confirm","fromarea");
		this.addItemClickListeners("advcontoolbarap");
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Needs the "ps" custom parameter from the opener to pick the initial area.
		initSequenceInfo();
	}
	
	/**
	 * 初始化行次信息到界面
	 */
	private void initSequenceInfo() {
        Map<String, String> map = new HashMap<>(16);
        String pssch = (String) getView().getFormShowParameter().getCustomParam("ps");
        // The "ps" parameter is a serialized PositionInfo for the area the dialog was opened on;
        // it selects the initial combo entry and supplies the setting shown first.
        PositionInfo ps = (PositionInfo) deSerializedBytes(pssch);
		ComboEdit comboEdit = (ComboEdit) getControl("dataarea");
		List<ComboItem> items = new ArrayList<>(10);
		// Sorting by each range's first row makes combo keys follow vertical order, e.g. areas
		// starting on rows 3 and 10 get keys "1" and "2".
		List<PositionInfo> positionInfoList = getSpreadModel().getAreaManager().getPostionInfoSet().stream().sorted(Comparator.comparing(o -> (new RangeModel(o.getAreaRange()).getY_start()))).collect(Collectors.toList());

		int i = 1;
		int val = 1;
        List<String[]> keysAndValues = new ArrayList<>(10);
        for (PositionInfo e : positionInfoList) {
			String[] keysAndValue = new String[2];

			keysAndValue[0] = e.getAreaRange();
			keysAndValue[1] = String.valueOf(i);
			// Reverse lookup from combo key to range string, since the combo value is only the
			// ordinal key.
			map.put(keysAndValue[1], keysAndValue[0]);
			keysAndValues.add(keysAndValue);
			// Matched by range string; if nothing matches, the combo stays on key 1.
			if (ps.getAreaRange().equals(e.getAreaRange())) {
				val = i;
			}
			i++;
		}
		// The [range, key] pairs are passed through a DynamicEnum built over items, which then
		// becomes the combo's item list.
		keysAndValues.forEach(new DynamicEnum(items));
		comboEdit.setComboItems(items);

		// Stored as JSON because the page cache holds strings; checkCanDelete, click, save,
		// isExitChange and the property handlers parse it back.
		getPageCache().put("dataareamap", SerializationUtils.toJsonString(map));
		getModel().setValue("dataarea", val);
		// Cleared first so that loading leaves zero or one row.
		getModel().deleteEntryData(ENTRYENTITY);
		loadSequenceInfoToPage(ps.getSequenceInfo());
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar-add":
			// Only one row is allowed, so add is locked after creating it; continuation on row 0
			// starts locked.
			getModel().createNewEntryRow(ENTRYENTITY);
			getView().setEnable(false,"bar-add");
			getView().setEnable(false,0,"fromarea");
			break;
		case "bar-del":
			if (checkCanDelete()) {
				// Always row 0, since the grid has at most one row and checkCanDelete requires
				// exactly one selected.
				getModel().deleteEntryRow(ENTRYENTITY, 0);
				getView().setEnable(true,"bar-add");
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Refuses deletion unless exactly one row is selected and no area's setting continues from
	 * this area, matched by the referenced setting's data area against the current range; the tip
	 * names the referencing area.
	 */
	private boolean checkCanDelete() {
		EntryGrid entryGrid = getControl(ENTRYENTITY);
		if (entryGrid.getSelectRows().length != 1) {
			getView().showTipNotification(ResManager.loadKDString("请选中一条记录。", "TemplateSeqSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		String dataareaKey = (String) getModel().getValue("dataarea");
		Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
		String dataarea = dataareamap.get(dataareaKey);
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getSequenceInfo() != null
					&& positionInfo.getSequenceInfo().getFromarea() != null
					&& positionInfo.getSequenceInfo().getFromarea().getDataArea().equals(dataarea)) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("该行次范围已被数据区域%s的行次设置引用，无法删除。", "TemplateSeqSettingPlugin_5", "fi-bcm-formplugin", new Object[0]), positionInfo.getSequenceInfo().getDataArea()));
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		// Resolved before the switch because the "fromarea" button needs the current range.
		String dataareaKey = (String) getModel().getValue("dataarea");
		Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
		String dataarea = dataareamap.get(dataareaKey);
		switch (key) {
		case "btn_confirm":
			// Validates and stores; if valid, it also notifies the parent page and closes.
			save(false);
			break;
		case "btn_cancel":
			getView().close();
		    break;
		case "fromarea":
	    	openSeqAreaList(dataarea);
	        break;
		default:
			break;
		}
	}
	
	/**
	 * 打开行次区域列表
	 * @param dataarea 点击的数据区域
	 */
	private void openSeqAreaList(String dataarea) {
        // Gathers every existing SequenceInfo, including this area's own; the chosen sequence
        // range comes back through closedCallBack under action "formArea".
        List<SequenceInfo> list = Lists.newArrayListWithExpectedSize(16);
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getSequenceInfo() != null) {
				list.add(positionInfo.getSequenceInfo());
			}
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_template_seqarea_list");
		parameter.setCustomParam("data", toByteSerialized(list));
		parameter.setCustomParam("dataarea", dataarea);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "formArea");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}
	
	/**
	 * Returns (true, null) when the row is valid or when there is no row, since an empty grid
	 * means the area's setting is being removed; otherwise (false, message). Checks run in order:
	 * non-blank range, cell syntax, colon form, single row or column, position relative to the
	 * data area, overlap with floating ranges, mode-dependent fields, then prefix and suffix
	 * characters.
	 */
	private Pair<Boolean, String> checkSeqInfoValid(String dataarea) {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		if(entryEntity.isEmpty()) {
			return Pair.onePair(true, null);
		}
		String seqarea = (String) getModel().getValue("area");
		// Trimmed so surrounding blanks neither fail the empty check nor reach the range parser.
		seqarea = seqarea.trim();
		if (StringUtil.isEmptyString(seqarea)) {
			return Pair.onePair(false, ResManager.loadKDString("请选择有效的行次范围。", "TemplateSeqSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
		// May throw rather than return a message when the cell text is not accepted.
		TemplateFloatUtil.checkCell(seqarea);
        String[] seqSplit = seqarea.split(":");
		// A single cell such as "B3" is rejected; a range such as "B3:B10" is required.
		if (seqSplit.length < 2) {
			return Pair.onePair(false, ResManager.loadKDString("请选择有效的行次范围。", "TemplateSeqSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
		}
        RangeModel seqRange = new RangeModel(seqarea);
		// A range passes when it spans one row or one column: "A1:C1" passes, "A1:C3" fails.
		if(seqRange.getY_start() != seqRange.getY_end() && seqRange.getX_start() != seqRange.getX_end()) {
			return Pair.onePair(false, ResManager.loadKDString("行次范围必须是单列/单行。", "TemplateSeqSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}

        RangeModel dataRange = new RangeModel(dataarea);
		// 获取列次方向
		int direct = TemplateSeqUtil.getDirect(seqarea, dataarea);
		// Direction 1 means the sequence sits above or below the data area, so columns must match
		// and it must be one row: for data area B5:D20, "B4:D4" passes but "B4:C4" fails the
		// column check.
		if (direct == 1) {
			if (seqRange.getX_start() != dataRange.getX_start() || seqRange.getX_end() != dataRange.getX_end()) {
				return Pair.onePair(false, ResManager.loadKDString("行次范围必须与所选数据区域的列范围一致。", "TemplateSeqSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			if (seqRange.getY_start() != seqRange.getY_end()) {
				return Pair.onePair(false, ResManager.loadKDString("行次范围设置在数据区域上下方时，只能为单行区域。", "TemplateSeqSettingPlugin_12", "fi-bcm-formplugin", new Object[0]));
			}
		} else if(direct == 2) {
			if (seqRange.getY_start() != dataRange.getY_start() || seqRange.getY_end() != dataRange.getY_end()) {
				return Pair.onePair(false, ResManager.loadKDString("行次范围必须与所选数据区域的行范围一致。", "TemplateSeqSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
			}
			if (seqRange.getX_start() != seqRange.getX_end()) {
				return Pair.onePair(false, ResManager.loadKDString("行次范围设置在数据区域左右侧时，只能为单列区域。", "TemplateSeqSettingPlugin_13", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			// Any other direction value is reported as overlapping the data area.
			return Pair.onePair(false, ResManager.loadKDString("行次范围与数据区域重合。", "TemplateSeqSettingPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
		// Only the floating (base point) ranges of the selected data area are checked for overlap.
		for (PositionInfo positionInfo :getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getAreaRange().equals(dataarea)) {
				for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
					if (ExcelUtils.isOverlap(basePoint.getDynaRange(), seqarea)) {
						return Pair.onePair(false, ResManager.loadKDString("行次范围与浮动区域重合。", "TemplateSeqSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
					}
				}
			}
		}
		boolean isFix = (boolean)this.getModel().getValue("isfixedvalue");
		Boolean isrecount = (Boolean) getModel().getValue("isrecount");
		String fromarea = (String) getModel().getValue("fromarea");
		String fixValue = (String) getModel().getValue("fixvalue");
		// A continuation source is required only when the setting is neither recounting nor fixed.
		if (!isrecount && StringUtil.isEmptyString(fromarea) && !isFix) {
			return Pair.onePair(false, ResManager.loadKDString("不重新计数时，延续自范围为必填项。", "TemplateSeqSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
		}
		if (isFix && StringUtil.isEmptyString(fixValue)) {
			return Pair.onePair(false, ResManager.loadKDString("固定值内容为空，请设置。", "TemplateSeqSettingPlugin_14", "fi-bcm-formplugin", new Object[0]));
		}
		// Recount needs a start value; zero is allowed, negatives are not.
		if (isrecount) {
			if (getModel().getValue("initvalue") == null) {
				return Pair.onePair(false, ResManager.loadKDString("重新计数时，起始值为必填项。", "TemplateSeqSettingPlugin_9", "fi-bcm-formplugin", new Object[0]));
			}
			int initvalue = (int) getModel().getValue("initvalue");
			if (initvalue < 0) {
				return Pair.onePair(false, ResManager.loadKDString("起始值必须为非负整数。", "TemplateSeqSettingPlugin_10", "fi-bcm-formplugin", new Object[0]));
			}
		}
		// Allows only ASCII letters, dot, underscore, hyphen and plus: "No." passes, "A1" or "a b"
		// fails.
		String regex="^[a-zA-Z._\\-+]+$";
        Pattern pattern= Pattern.compile(regex);
        String prefix  = (String) getModel().getValue("prefix");
        String suffix = (String) getModel().getValue("suffix");
        if(!StringUtil.isEmptyString(prefix)){
			Matcher matcher=pattern.matcher(prefix);
			if(!matcher.matches()){
				return Pair.onePair(false, ResManager.loadKDString("自定义前缀和自定义后缀只允许输入字母、下划线、英文加号和减号、英文句号。", "TemplateSeqSettingPlugin_11", "fi-bcm-formplugin", new Object[0]));
			}

		}
		if(!StringUtil.isEmptyString(suffix)){
			Matcher matcher=pattern.matcher(suffix);
			if(!matcher.matches()){
				return Pair.onePair(false, ResManager.loadKDString("自定义前缀和自定义后缀只允许输入字母、下划线、英文加号和减号、英文句号。", "TemplateSeqSettingPlugin_11", "fi-bcm-formplugin", new Object[0]));
			}
		}
		return Pair.onePair(true, null);
	}
	
	/**
	 * Must only be called after checkSeqInfoValid succeeds for the same range.
	 */
	private void saveSeqSetting(String dataarea) {
		// Runs before the write because isExitChange compares the row with the stored
		// SequenceInfo, which would match once updated; the flag marks the template modified on
		// sheet 0.
		if(isExitChange()) {
			getSpreadModel().getBook().getSheet(0).putUserObject("templateisModified", true);
		}
        SequenceInfo sequenceInfo = null;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		boolean isNew = false;
		// Looks up the area by range string; it may be absent.
		Optional<PositionInfo> infoOptional = getSpreadModel().getAreaManager().getPostionInfoSet().stream().filter(e -> (e.getAreaRange().equals(dataarea))).findAny();

		if (!entryEntity.isEmpty()) {
			String seqarea = (String) getModel().getValue("area");
			seqarea = seqarea.trim();
			boolean isrecount = (boolean) getModel().getValue("isrecount");
			// Yields 0 when the start field is empty, as in continuation mode where
			// doRecountPageRuler clears it.
			int initvalue = getIntValue("initvalue");
			String prefix = (String) getModel().getValue("prefix");
			String suffix = (String) getModel().getValue("suffix");
			String fromareaStr = (String) getModel().getValue("fromarea");
			SequenceInfo fromArea = null;
			if(!StringUtil.isEmptyString(fromareaStr)) {
				// Resolves the chosen sequence range to the SequenceInfo object that owns it; null
				// when none matches.
				fromArea = findSeqInfoByArea(fromareaStr);
			}
			int direct = TemplateSeqUtil.getDirect(seqarea, dataarea);

			// An existing SequenceInfo is edited in place; a new one is created only when the area
			// has none.
			if (!infoOptional.isPresent() || infoOptional.get().getSequenceInfo() == null) {
				isNew = true;
				sequenceInfo = new SequenceInfo(dataarea);
			} else {
				sequenceInfo = infoOptional.get().getSequenceInfo();
			}
			sequenceInfo.initAllValue(seqarea, isrecount, initvalue, fromArea, prefix, suffix, direct, (String) getModel().getValue("fixvalue"));
		}

		// Attaches a newly created setting, or a null one when the grid is empty, which removes
		// the area's setting; an edited existing object needs no relinking.
		if ((isNew || sequenceInfo == null) && infoOptional.isPresent()) {
			infoOptional.get().setSequenceInfo(sequenceInfo);
		}
		// 更新行次信息
		TemplateSeqUtil.updateSequenceInfo(getSpreadModel());
		// 缓存更改值
		cacheSpreadModel(getSpreadModel());
	}
	
	/**
	 * 用地址找序列
	 * @param fromareaStr	序列地址
	 * @return	找到的序列
	 */
	private SequenceInfo findSeqInfoByArea(String fromareaStr) {
		// Returns the first setting in the set's iteration order whose sequence range equals the
		// text, or null.
		for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getSequenceInfo() != null && positionInfo.getSequenceInfo().getSeqArea().equals(fromareaStr)) {
				return positionInfo.getSequenceInfo();
			}
		}
		return null;
	}

	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		switch (actionId) {
		case "formArea":
			// Null return data, from closing the list without a choice, leaves the field
			// unchanged.
			if (event.getReturnData() != null) {
				getModel().setValue("fromarea", event.getReturnData(), 0);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 修改行次设置
	 */
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propName = e.getProperty().getName();
		// Switching areas first stores the current area's row without closing; if it is invalid,
		// only a tip is shown.
		if("dataarea".equals(propName)) {
			save(true);
		}else if("isfixedvalue".equals(propName)) {
			EntryGrid eg = this.getControl(ENTRYENTITY);
			// Acts only while a row is selected.
			if (eg.getSelectRows().length == 0) {
				return;
			}
			// Guards only a switch to fixed value: the area may not become fixed while another
			// area's setting continues from it, and the exception blocks the change.
			if(e.getChangeSet()[0].getNewValue() != null && e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue() && Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString())) {
				String seqArea = (String) this.getModel().getValue("dataarea");
				if(StringUtils.isEmpty(seqArea)) {
					return;
				}
				Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
				String dataarea = dataareamap.get(seqArea);
				for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
					if (positionInfo.getSequenceInfo() != null && positionInfo.getSequenceInfo().getFromarea() != null && positionInfo.getSequenceInfo().getFromarea().getDataArea().equals(dataarea)) {
						throw new KDBizException(String.format(ResManager.loadKDString("%1$s数据区域的行次设置，是%2$s数据区域行次设置的延续引用，不允许设置为固定值。", "TemplateSeqSettingPlugin_15", "fi-bcm-formplugin", new Object[0]), dataarea,
								positionInfo.getSequenceInfo().getDataArea()));
					}
				}
			}
		}
	}
	
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(key.equals("dataarea")) {
			// Decodes the new key, clears the row and re-enables add, then reloads the stored
			// setting of the matching area, if any.
			String dataareaKey = e.getChangeSet()[0].getNewValue().toString();
			Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
			String dataarea = dataareamap.get(dataareaKey);

			// 清空现有数据
			getModel().deleteEntryData(ENTRYENTITY);
			getView().setEnable(true,"bar-add");
			for (PositionInfo ps : getSpreadModel().getAreaManager().getPostionInfoSet()) {
				if (ps.getAreaRange().equals(dataarea)) {
					loadSequenceInfoToPage(ps.getSequenceInfo());
				}
			}
		}
		else if(key.equals("isrecount")) {
			// A null new value counts as recount.
			boolean isRecount = true;
			if(e.getChangeSet()[0].getNewValue() != null) {
				isRecount = (Boolean)e.getChangeSet()[0].getNewValue();
			}
			doRecountPageRuler(isRecount);
		}else if("isfixedvalue".equals(key)) {
			if(e.getChangeSet()[0].getNewValue() != null && e.getChangeSet()[0].getNewValue() != e.getChangeSet()[0].getOldValue() && Boolean.parseBoolean(e.getChangeSet()[0].getNewValue().toString())) {
				// Fixed value and recount are exclusive, so turning fixed on turns recount off.
				this.getModel().setValue("isrecount",false,0);
			}
		}
	}

    /**
     * 选中行次区域，显示行次到界面上
     */
	private void loadSequenceInfoToPage(SequenceInfo seqInfo) {
		// A null setting leaves the grid empty with add enabled; fixed-value settings fill only
		// range and fixed value, skipping start, continuation, prefix and suffix.
		if (seqInfo != null) {

			getModel().createNewEntryRow(ENTRYENTITY);
			getModel().setValue("area", seqInfo.getSeqArea(), 0);
			getView().setEnable(false,"bar-add");
			if(seqInfo.isFixValue()) {
				getModel().setValue("isfixedvalue", true, 0);
				getModel().setValue("fixvalue", seqInfo.getFixValue(), 0);
				getModel().setValue("isrecount", false, 0);
			}else {
				getModel().setValue("isrecount", seqInfo.isRecount(), 0);
				getModel().setValue("initvalue", seqInfo.getInitvalue(), 0);
				if(seqInfo.getFromarea() != null) {
					getModel().setValue("fromarea", seqInfo.getFromarea().getSeqArea(), 0);
				}
				getModel().setValue("prefix", seqInfo.getPrefix(), 0);
				getModel().setValue("suffix", seqInfo.getSuffix(), 0);
				// 设置锁定
				doRecountPageRuler(seqInfo.isRecount());
			}
		}
	}
	
	/**
	 * Keeps exactly one of continuation source and start value editable and clears the other:
	 * recount uses a start value, otherwise numbering continues from another range.
	 */
	private void doRecountPageRuler(boolean isRecount) {
		if (isRecount) {
			getModel().setValue("fromarea", null, 0);
			getView().setEnable(Boolean.FALSE, 0, "fromarea");
			getView().setEnable(Boolean.TRUE, 0, "initvalue");
		}else {
			getModel().setValue("initvalue", null, 0);
			getView().setEnable(Boolean.TRUE, 0, "fromarea");
			getView().setEnable(Boolean.FALSE, 0, "initvalue");
		}
	}
    
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		// Yes runs save, which closes only when valid; No sets "isFromSave" so beforeClosed lets
		// the close pass.
		if("close_save_comfirm".equals(key)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                save(false);
            } else {
                getPageCache().put("isFromSave", "true");
                getView().close();
            }
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// "isFromSave" is set by a successful save or a No answer; otherwise, when the row differs
		// from the stored setting, the close is cancelled and the user is asked.
		if (getPageCache().get("isFromSave") == null && isExitChange()) {
			getView().showConfirm(ResManager.loadKDString("界面数据发生了变化，是否进行保存？", "TemplateEditPlugin_9", "fi-bcm-formplugin",
					new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("close_save_comfirm", this));
			e.setCancel(true);
		}else {
			// Removed on pass-through so the flag does not skip the check on a later close.
			getPageCache().remove("isFromSave");
		}
	}
	
	/**
	 * Compares the row with the selected area's stored SequenceInfo field by field, returning at
	 * the first difference; an empty row counts as a change only if a stored setting exists.
	 */
	private boolean isExitChange() {
		String dataareaKey = (String) getModel().getValue("dataarea");
		Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
		String dataarea = dataareamap.get(dataareaKey);
		Optional<PositionInfo> optional = getSpreadModel().getAreaManager().getPostionInfoSet().stream().filter(e -> (e.getAreaRange().equals(dataarea))).findAny();
		SequenceInfo oldSequenceInfo = null;
		
		if (optional.isPresent()) {
			oldSequenceInfo = optional.get().getSequenceInfo();
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		if (!entryEntity.isEmpty()) {
			if(oldSequenceInfo == null) {
				return true;
			}
			boolean isFix = (boolean) getModel().getValue("isfixedvalue");
			if ( isFix != oldSequenceInfo.isFixValue()) {
				return true;
			}
			boolean	isrecount = (boolean) getModel().getValue("isrecount");
			String seqarea = getStringValue("area");
			seqarea = seqarea.trim();
			if(!StringUtils.equals(oldSequenceInfo.getSeqArea(),seqarea)) {
				return true;
			}
			// In fixed mode only the range and fixed value matter.
			if(isFix) {
				String fixValue = getStringValue("fixvalue").trim();
				return !fixValue.equals(oldSequenceInfo.getFixValue());
			}

			if (oldSequenceInfo.isRecount() != isrecount) {
				return true;
			}
            // A missing stored start value counts as 0, matching getIntValue on an empty field, so
            // both empty compare equal.
            int initValue = Objects.isNull(oldSequenceInfo.getInitvalue()) ? 0: oldSequenceInfo.getInitvalue();
			if(initValue != getIntValue("initvalue")) {
				return true;
			}
			if(!isrecount) {
				String fromareaStr = getStringValue("fromarea");
                String oldFromarea = null;
				if(oldSequenceInfo.getFromarea() != null) {
					oldFromarea = oldSequenceInfo.getFromarea().getSeqArea();
				}
				if(!StringUtils.equals(oldFromarea,fromareaStr)) {
					return true;
				}
			}
            // Null or empty stored prefix and suffix become "", matching getStringValue on an
            // empty field.
            String prefix = StringUtils.isNotEmpty(oldSequenceInfo.getPrefix()) ? oldSequenceInfo.getPrefix() : "";
			if( !StringUtils.equals(prefix,getStringValue("prefix"))) {
				return true;
			}
            String suffix = StringUtils.isNotEmpty(oldSequenceInfo.getSuffix()) ? oldSequenceInfo.getSuffix() : "";
			if(!StringUtils.equals(suffix,getStringValue("suffix"))) {
				return true;
			}
			// 获取列次方向
			int direct = TemplateSeqUtil.getDirect(seqarea, oldSequenceInfo.getDataArea());
            return oldSequenceInfo.getDirect() != direct;
		}else {
			return !Objects.isNull(oldSequenceInfo);
		}
	}
	
	/**
	 * Any value that is not an Integer, including null, gives 0.
	 */
	private int getIntValue(String key) {
		Object value = getModel().getValue(key);
		if(value instanceof Integer) {
			return (int)value;
		} else {
			return 0;
		}
	}
	
	/**
	 * Null gives "" so callers can compare and trim without null checks.
	 */
	private String getStringValue(String key) {
        Object value = getModel().getValue(key);
		if (Objects.isNull(value)) {
			return "";
		}
		return value.toString();
	}
	
	/**
	 * isFromProChange is true when called on an area switch: it stores without notifying or
	 * closing.
	 */
	private void save(boolean isFromProChange) {
		// 获取数据区域
		String dataareaKey = (String) getModel().getValue("dataarea");
		Map<String, String> dataareamap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("dataareamap"), Map.class);
		String dataarea = dataareamap.get(dataareaKey);

		Pair<Boolean, String> result = checkSeqInfoValid(dataarea);
		if (result.p1) {
			saveSeqSetting(dataarea);
			if(!isFromProChange) {
				getPageCache().put("isFromSave", "true");
				// On confirm, sends a "changeSeq" command carrying the spread model to the parent
				// page, then closes with "isFromSave" set so beforeClosed does not ask again.
				CommandParam com = new CommandParam("bcm_template_seqsetting", null, "changeSeq", getSpreadModel());
				sendMsg(getView(), com);
				getView().close();
			}
		} else {
			getView().showTipNotification(result.p2);
		}
	}
}
