/*
 * Drives a spreadsheet editor for working-paper templates. It keeps a server-side SpreadManager
 * and TemplateModel in the page cache and mirrors each change to the client control
 * "template_spread" through SpreadClientInvoker. On open, afterCreateNewData either seeds default
 * dimensions for a new template or restores the saved sheet, then draws the row-dimension members
 * and locks the header row. The page-layout dialog (openFormPage, actionGetSpreadJson, then the
 * "callBack4DimSetting" close callback) swaps in a new model and redraws the headers and row
 * members. Before- and after-listeners guard data areas and keep area positions in step when rows
 * or columns are added or removed. Saving is two-step: handleSaveEvent asks the client for its
 * JSON, and actionSave then builds the report copy and writes it in one transaction.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.UpgradeWorkPaperTemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.template.DefaultDimSettingEnum;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.analytics.QueryAnalysisPermHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class WorkPaperTemplatePlugin extends AbstractTemplateBasePlugin {

    /**
     * Page-cache key for the JSON list of dimension descriptors built by getPointEntry; once it is
     * set, later calls read it back instead of querying dimensions again.
     */
    private static final String ALL = "allPoint";
    /**
     * Panel values that getPointEntry assigns to each dimension descriptor; only GENERAL entries
     * get default members in setDefaultValue2cache and fillBack2TemplateModel.
     */
    private static final String GENERAL = "general";
    private static final String COL = "col";
    /**
     * ROW is both a panel value and the page-cache key for the serialized list of row-dimension
     * numbers; the layout callback removes that key so the list is rebuilt from the new areas.
     */
    private static final String ROW = "row";
    private static final String btn_save = "btn_save";
    private static final String btn_dimsetting = "btn_dimsetting";
    private static final String type = "type";
    /**
     * Page-cache key for a Base64-serialized map from the current column-list string to the set of
     * header names; fillBackSheet uses it to reject a duplicate header.
     */
    private static final String colBase64headNameMap = "colBase64headNameSet";
    private static final String INSERT_COMPONENT = "insertComponent";
    private static final String INSERT_FORMULA_COL = "insertFormulaCol";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String COL_HEADER = "colHeader";
    /**
     * Flags set by the before-listeners when a typed value or formula lands in a data area; the
     * matching multi-update after-listener shows one tip for the whole batch and clears the flag.
     */
    private static final String CACHE_UPDATE_VALUE_FAIL = "update_value_fail";
    private static final String CACHE_UPDATE_FORMULA_FAIL = "update_formula_fail";
    /**
     * Prefix of user-defined column numbers; fillDataToSpread renumbers them by position, e.g.
     * "col_defined_3", and may append "@" plus the original number.
     */
    private static final String COL_DEFINED = "col_defined_";
    private static final String INSERT_COMPONENT_FORMULA_COL = "insertComponentFormulaCol";
    /**
     * sfr and sfc hold the row and column of the cell whose formula editor was opened, so
     * handleCallBackFormula writes the result there even if the selection has moved.
     */
    private static final String sfr = "sfr";
    private static final String sfc = "sfc";

    /**
     * Default row dimensions for a new template when the model has a change-type dimension;
     * getRowCacheList falls back to account alone otherwise.
     */
    private static final List<String> rownumbers = Arrays.asList("account", "changetype");
    /**
     * Dimension numbers that getPointEntry puts on the column panel, unless they are already row
     * dimensions.
     */
    private static final Set<String> colnumbers = Sets.newHashSet("entity", "process", "audittrail", "currency");

    /**
     * Operation name and status text for the operation log written on the first save of a new
     * template.
     */
    private static String getOperationSave() {
        return ResManager.loadKDString("新增保存", "WorkPaperTemplatePlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "WorkPaperTemplatePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * Registers the spreadsheet listeners after the base initialization has run.
     */
    @Override
    public void initialize() {
        super.initialize();
        initSpreadListener();
    }

    /**
     * Every row or column add or remove first runs operationCheck, which may cancel it. Only if it
     * goes ahead does invokeAddOrRemove sync the client, the area positions and the cache.
     */
    protected void initSpreadListener() {
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), Long.valueOf(getModelId()));// 权限实体过滤
        // 设置剪切板剪切调整弹出框
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // Sets the clipboard option on the worksheet options to 0, which governs the adjust prompt
        // shown when cutting.
        invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 0);
    }

    /**
     * Adds the toolbar listener and the value and formula listeners. The single-cell before-events
     * reject input, while the multi-cell after-events only report that rejection once.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        // 注册单个单元格的录入输入事件处理
        registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            Cell cell = (Cell) event.getSource();
            String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
            if (SpreadAreaUtil.isInArea(pos, getMdDataDomain()) && !TemplateVerification
                    .getCanSetFormulDataArea(getTemplateModel(), getSpreadModel()).contains(cell.getRow())) {
                cell.setValue(null);
                getPageCache().put(CACHE_UPDATE_VALUE_FAIL, "true");
                event.setCancel(true);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread",
                        Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
            }
        });
        // Accepted values go through the row-dimension member lookup. Then a cell that still
        // carries a formula but now has an empty value loses the formula, so no formula is kept
        // behind a blank cell.
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, event -> {
            if (!event.isCancel()) {
                Cell cell = (Cell) event.getSource();
                handleUpdateValueEvent(cell);
                // 单元格重新被赋予公式 value 没有值
                if (cell.hasFormula()) {
                    if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                        cell.setFormula(null);
                    }
                }
            }
        });
        // Runs once per multi-cell update, so one tip covers every rejected cell in the batch;
        // removing the flag keeps it from showing again on the next edit.
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, event -> {
            if (getPageCache().get(CACHE_UPDATE_VALUE_FAIL) != null) {
                getView().showTipNotification(ResManager.loadKDString("数据区域不能录入数值。",
                        "WorkPaperTemplatePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                getPageCache().remove(CACHE_UPDATE_VALUE_FAIL);
            }
        });
        // Formulas get the same rule as values: inside a data area they are refused unless the row
        // is allowed, and the client cell's formula is set to null to undo the entry.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, event -> {
            Cell cell = (Cell) event.getSource();
            String pos = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
            if (SpreadAreaUtil.isInArea(pos, getMdDataDomain()) && !TemplateVerification
                    .getCanSetFormulDataArea(getTemplateModel(), getSpreadModel()).contains(cell.getRow())) {
                event.setCancel(true);
                cell.setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread",
                        Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
                getPageCache().put(CACHE_UPDATE_FORMULA_FAIL, "true");
            }
        });
        registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, event -> {
            if (getPageCache().get(CACHE_UPDATE_FORMULA_FAIL) != null) {
                getView().showTipNotification(ResManager.loadKDString("底稿模板有效数据区域内的单元格不能录入公式。",
                        "WorkPaperTemplatePlugin_34", FI_BCM_FORMPLUGIN, new Object[0]));
                getPageCache().remove(CACHE_UPDATE_FORMULA_FAIL);
            }
        });
    }

    /**
     * 获取底稿模板有效数据区域
     *
     * @return
     */
    private List<String> getMdDataDomain() {
        // Collects each area's range string, such as "C3:F10", for SpreadAreaUtil.isInArea. With
        // no areas the list is empty, so the listeners block nothing.
        Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
        List<String> areaRangs = new ArrayList<>(infos.size());
        if (infos == null || infos.isEmpty()) {
            return areaRangs;
        }
        infos.forEach(e -> areaRangs.add(e.getAreaRange()));
        return areaRangs;
    }

    /**
     * 处理行维度区域内录入维度成员的事件，录入内容按名称或编码查找成员：成功则取出成员填写到单元格，失败则清除数据
     *
     * @param cell
     */
    private void handleUpdateValueEvent(Cell cell) {
        // A null value becomes "", which matches no member, so clearing a row-dimension cell also
        // clears its member.
        String input = cell.getValue() == null ? "" : cell.getValue().toString();
        Pair<Boolean, String> f7AndDimInfo = isF7Cell(cell);
        // Only cells in the row-dimension columns left of the data areas are looked up; any other
        // cell keeps whatever was typed.
        if (!f7AndDimInfo.p1) {
            return;
        }
        // 清除之前的MemberOf UserObject
        cell.clearMembersOfUserObject();
        // 获取行对应的F7 Dim
        String dimNum = f7AndDimInfo.p2;
        // 根据dim 查找对应的Dim Member的Entity
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // 按名称或编码匹配录入内容
        boolean isValidate = buildDimMemberGroup(() -> new QFilter("number", "=", dimNum).and(getQFilterByModelID()),
                () -> new QFilter("name", "=", input).or(new QFilter("number", "=", input))
                        .and(getQFilterByModelID()),
                entity, cell);
        // 验证成功，代表已经将对应的Dim&member 填写到了Cell, 调用更新value，替换名称
        if (!isValidate) {
            // On failure both the client cell and the model cell are blanked, so the user sees the
            // input rejected.
            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
            cell.setValue(null);
        } else {
            // On success the client shows the member's name, so typing a member number is replaced
            // by its name.
            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(),
                    cell.getMemberFromUserObject().get(0).getName())));
        }
    }

    /**
     * Spread是否是F7Cell，该Cell所指向的维度 1：如果 <= 该Area的最大行，且>= ，那就是列 2： 获取到对应的Row-Dim维度
     *
     * @param cell
     * @return
     */
	private Pair<Boolean, String> isF7Cell(Cell cell) {
        // Builds the union of all areas: the smallest start row, the largest end row, and the
        // start column of the first area the set yields. The row-dimension columns are the
        // rowDimSize columns just left of that start column.
        Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
        Recorder<Integer> startRow = new Recorder<>(-1);
        Recorder<Integer> endRow = new Recorder<>(-1);
        Recorder<Integer> startCol = new Recorder<>(-1);
		infos.forEach(e -> {
			String area = e.getAreaRange();
			RangeModel range = new RangeModel(area);
            if (startRow.getRecord() > range.getY_start() || startRow.getRecord() < 0) {
                startRow.setRecord(range.getY_start());
            }
            if (endRow.getRecord() < range.getY_end()) {
                endRow.setRecord(range.getY_end());
            }
            if (startCol.getRecord() < 0) {
                startCol.setRecord(range.getX_start());
            }
		});
        // The start column stays -1 only when there are no areas, so no cell can be a
        // row-dimension cell.
        if (startCol.getRecord() == -1) {
            return Pair.onePair(false, null);
        }
		TemplateModel templateModel = getTemplateModel();// 此处先获取第一个行列维度，
		// 行维度对应的模本dimension的维度列
        int rowDimSize = templateModel.getAreaRangeEntries().get(0).getRowDimEntries().size();
		// Example: the area starts at column 3 with two row dimensions, so firstCol is 1. Columns
		// 1 and 2 within the area rows count as row-dimension cells, and column 2 maps to the
		// second row dimension.
		int firstCol = startCol.getRecord() - rowDimSize;
        boolean isF7 = cell.getRow() <= endRow.getRecord() && cell.getRow() >= startRow.getRecord()
                && cell.getCol() < startCol.getRecord() && cell.getCol() >= firstCol;
		if (!isF7) {
            return Pair.onePair(false, null);
		}
		// 获取对应的成员维度
        String dimNum = templateModel.getAreaRangeEntries().get(0).getRowDimEntries().get(cell.getCol() - firstCol)
                .getDimension().getNumber();
		return Pair.onePair(true, dimNum);
	}

    /**
     * 将具体的成员填写到单元格对应DIM 1：Name -->维度 + 名称 2：Code --> 维度 + 编码
     *
     * @param dimFilter
     * @param membFilter
     * @param entityNum
     * @param cell
     * @return true 代表验证成功并填写成功，否则，代表失败。
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter,
            String entityNum, Cell cell) {
        // Loads the dimension by dimFilter, then the members of that dimension that match
        // membFilter and are not shared storage. The suppliers let the caller pass filters that
        // are only built here.
        boolean isValidate = true;
        // 获取Dimension 实体
        DynamicObject dimDyna = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name",
                new QFilter[] { dimFilter.get() });
        // 获取维度成员实体
        DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
				new QFilter[] { membFilter.get().and(new QFilter("storagetype", "!=",
                        StorageTypeEnum.SHARE.getOIndex())), new QFilter("dimension.id", "=", dimDyna.get("id")) });
        // Zero or several matches both fail: the cell's member user object is cleared and false is
        // returned, so the caller blanks the cell.
        if (membDyna == null || membDyna.length != 1) {
            isValidate = false;
            cell.clearMembersOfUserObject();
        } else {
            // Converts the dimension and the single member to the spread model types and attaches
            // the member to the cell, where later display and save steps read it.
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna);
            IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
            cell.addDim2UserObject(memb);
        }
        return isValidate;
    }

    /**
     * When the cached template is flagged as old, it is upgraded with WorkPaperUpdataService and
     * then reloaded from the stored bcm_templateentity record. A successful upgrade also rebuilds
     * the spread model from RptData and pushes it to the client. Either way the template field is
     * returned.
     */
    @Override
    public TemplateModel getTemplateModel() {
		if (super.getTemplateModel().isOldTemplate()) {
			boolean isSuccess = WorkPaperUpdataService.updateWorkPaperTemplate(template);
			template = ModelDataProvider.getTemplateModel(template.getId());
            DynamicObject templateDy = BusinessDataServiceHelper.loadSingle(template.getId(),
                    "bcm_templateentity");
			template = new TemplateModel();
			template.loadDynaObj2Model(templateDy);
			if (isSuccess) {
				// A successful upgrade with no RptData cannot rebuild the spread model, so the
				// user gets a "data damaged" error instead of an empty sheet.
				if (StringUtils.isEmpty(template.getRptData())) {
					throw new KDBizException(ResManager.loadKDString("数据已损坏。", "WorkPaperTemplatePlugin_4",
                            FI_BCM_FORMPLUGIN, new Object[0]));
				}
				// Rebuilds and caches both models, pushes the JSON to the client, selects the
				// first cell, marks the row-dimension F7 cells, adds the context menu items, and
				// copies the sheet's type into the page cache, as the layout callback also does.
				SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(template.getRptData());// spreadModel
				cacheSpreadModel(spreadManager);
				cacheTemplateModel(template);
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread",
                        template.getSpreadJson());
				setSelectCell(0, 0, 1, 1);
				setF7TypeCellOnSpreadJS(spreadManager, template);// 设置行、列设置
				setViewSpreadJs();
				getPageCache().put(type, (String) spreadManager.getBook().getSheet(0).getUserObject(type));
			}
		}
		return template;
	}

    /**
     * Either prepares a brand-new template or restores a saved one. It then fills the header
     * fields, loads the sheet JSON into the client, draws the row members, locks the header row
     * and adds the context menu items.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TemplateModel template = getTemplateModel();
        SpreadManager spreadManager = getSpreadModel();

        // 区域是空，代表是新建的
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        // No area entries means the template has not been laid out yet. The catalog from the
        // custom parameter and the default general-dimension members are set, and the type starts
        // as EASY.
        if (areas.isEmpty()) {
            // The predicate makes setCatalog2Model leave the catalog null when no catalog record
            // is found.
            Predicate<Object> p = t -> (t == null);
            setCatalog2Model(p, template);
            initTemplate(template);
            cacheTemplateModel();
            getPageCache().put(type, WorkPaperEnum.EASY.getNumber());
            getPageCache().put("isnew", "true");
        } else {
            // A "read" custom parameter means view-only access; the form still opens, but the user
            // is told that saving is not possible.
            if (getFormCustomParam("read") != null) {
				getView().showTipNotification(
                        ResManager.loadKDString("当前只有查询权限无法保存。", "WorkPaperTemplatePlugin_5", FI_BCM_FORMPLUGIN,
                                new Object[0]));
            }
            Sheet sheet = spreadManager.getBook().getSheet(0);
            // 数据单位都存放在sheet上
            getTemplateModel().setDataUnit(sheet.getUserObject("dataunit").toString());
            getPageCache().put(type, (String) sheet.getUserObject(type));
            getPageCache().put("isnew", "false");
        }
        // 将模板基础属性填写到前端
        getModel().setValue("number", template.getNumber());
        // "savednum" remembers the number as loaded; handleSaveEvent checks for a duplicate number
        // only when the user has changed it.
        getPageCache().put("savednum", template.getNumber());
        getModel().setValue("name", template.getName());
        getModel().setValue("permclass", template.getPermClass());
        getModel().setValue("dataunit", Integer.parseInt(template.getDataUnit()));
        getModel().setValue("description", template.getDescription());
        cacheTemplateModel();
        // 初始化Spread --假如模板上未保存Json模板则，用spreadManager的book 进行初始化。反之用模板保存的JSON 初始化
        String json = template.getSpreadJson() != null ? template.getSpreadJson() : spreadManager.getBook().toJSon();
        // A failure to register the custom formula is only logged, so the template still opens
        // without it.
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "template_spread", json);
        buildRowData(template, spreadManager);
        cacheSpreadModel();
        // Locks the header row above the data areas; dealLockSysHead returns at once for a new
        // template without areas.
        dealLockSysHead(true);
        // 插件面板基础事件
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // "moveForwards" and "moveBackwards" are the names of the public methods below, which the
        // client invokes by name when these column-header menu items are clicked.
        spreadEasyInvoker.addContextMenuItem("moveForwards",
                ResManager.loadKDString("左移", "WorkPaperTemplatePlugin_6", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[] { COL_HEADER });
        spreadEasyInvoker.addContextMenuItem("moveBackwards",
                ResManager.loadKDString("右移", "WorkPaperTemplatePlugin_7", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[] { COL_HEADER });
        supportGroupRC(spreadEasyInvoker);
        // New templates get the insert-component menu items only after the layout callback, when
        // there is an area to insert into.
        if (!areas.isEmpty()) {
            setViewSpreadJs();
        }
        registSpreadShortcutKey();
    }

    /**
     * Maps the U key, with the three modifier flags set to true, to a call of upgradeWpHistoryData
     * by name.
     */
    @Override
    protected void registSpreadShortcutKey() {
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "template_spread", "upgradeWpHistoryData", "U",
                true, true, true);
    }

    /**
     * Upgrades the stored working-paper templates of the current model through
     * UpgradeWorkPaperTemplateUtil, then confirms with a success tip.
     */
    public void upgradeWpHistoryData() {
        UpgradeWorkPaperTemplateUtil.upgradeWpTemplate(getModelId());
        getView().showSuccessNotification(
                ResManager.loadKDString("工作底稿历史数据升级成功。", "WorkPaperTemplatePlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * 对数据区域上方的表头行进行锁定或解锁
     * 
     * @param isLock
     */
    private void dealLockSysHead(boolean isLock) {
        // Locks or unlocks the single header row just above the topmost area. It spans from the
        // first row-dimension column to the end column of the area that reaches lowest.
        MultiAreaPositionsManager areaManager = getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = getTemplateModel().getAreaRangeEntries();
        if (areaManager == null || areaManager.getPostionInfoSet() == null || areaRangeEntries == null
                || areaRangeEntries.isEmpty()) {
            return;
        }
        int rowDimSize = areaRangeEntries.get(0).getRowDimEntries().size();
        Pair<Point, Point> pair = getAreaRange(areaManager.getPostionInfoSet());
        Point startPoint = pair.p1;
        Point endPoint = pair.p2;
        if (startPoint == null || endPoint == null) {
            return;
        }
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        // Example: the topmost area starts at (x 3, y 4) and two row dimensions give c = 1. If the
        // lowest area ends at x 6, row 3 is locked from column 1 for six columns.
        int c = startPoint.x - rowDimSize;
        if (isLock) {
            easyInvoker.lockCell(startPoint.y - 1, c, 1, endPoint.x - c + 1);
        } else {
            easyInvoker.unlockCell(startPoint.y - 1, c, 1, endPoint.x - c + 1);
        }
    }

    /**
     * Dispatches the toolbar buttons: save, page layout, the three display modes, basic info, and
     * report-info formula.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        if (btn_save.equals(key)) {
            // 用户功能权限校验--保存
            QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(), getBizAppId(), "bcm_paperlist",
                    getFormCustomParam("read") != null);
            handleSaveEvent();
        } else if (btn_dimsetting.equals(key)) {
            openFormPage();
        } else if (key.matches("btn_name|btn_number|btn_numname")) {
            getModel().setValue("showtype", key);
            changeDisplay();
            cacheSpreadModel();
        } else if ("bar_info".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // 设置要打开的动态表单标识
            formShowParameter.setFormId("bcm_templateentity");
            formShowParameter.setParentPageId(getView().getPageId());
            // 通过设置打开方式为Modal来实现模式对话框效果
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置自定义变量如modelid到子页面
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            TemplateModel templateModel = getTemplateModel();

            // "exist" is sent to the basic-info form as true only when no other template shares
            // this template's group.
            QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
            QFilter filter = new QFilter("group", "=", templateModel.getGroup());
            QFilter[] filters = { filter2, filter };
            boolean flag = QueryServiceHelper.exists("bcm_templateentity", filters);
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("exist", !flag);
            formShowParameter.setCaption(ResManager.loadKDString("基本信息", "WorkPaperTemplatePlugin_10",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
            formShowParameter.setCustomParam("templatetype", TemplateCatalogEnum.MERGE_WP.getNumber());
            // The basic-info form returns an edited template to "callBack4BaseSetting", which
            // re-caches it and refreshes the header fields.
            CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4BaseSetting");
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        } else if ("btn_newrptinfo".equals(key)) {
            showFormula();
        }

    }

    /**
     * Handles the two confirm dialogs: "confirm" opens the page layout, and "save_comfirm" comes
     * from beforeClosed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("confirm")) {
            if (Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                openFormPage();
            }
        } else if (event.getCallBackId().equals("save_comfirm")) {
            // Setting close_window first means a Yes answer closes the form after a successful
            // save. The flag also keeps beforeClosed from asking again when the form closes.
            cacheTrueOrFalseFlag("close_window", true);
            if (Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                // 用户功能权限校验--保存
                QueryAnalysisPermHelper.checkModelFunctionPerm(getModelId(), getBizAppId(), "bcm_paperlist",
                        getFormCustomParam("read") != null);
                handleSaveEvent();
            } else {
                getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (getSpreadModel().hasModified(false) && !isTrueFlagInCache("close_window")) {
            getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "WorkPaperTemplatePlugin_11",
                    FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else {
            super.beforeClosed(e);
        }
    }

    private void handleSaveEvent() {
        // The close flag is read and then reset, so a save that fails validation does not later
        // close the form unexpectedly; it is restored just before the client round trip.
        boolean closeAfterSave = isTrueFlagInCache("close_window");
        cacheTrueOrFalseFlag("close_window", false);
        if (StringUtils.isEmpty((String) getModel().getValue("number"))) {
			getView().showTipNotification(
                    ResManager.loadKDString("请先输入编码。", "WorkPaperTemplatePlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        } else if (StringUtils.isEmpty((String) getModel().getValue("name"))) {
			getView().showTipNotification(
                    ResManager.loadKDString("请先输入名称。", "WorkPaperTemplatePlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 相同Model 下编码重复
        if (getPageCache().get("savednum") != null
                && !getModel().getValue("number").toString().equals(getPageCache().get("savednum"))) {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter = qFilter.and("number", "=", getModel().getValue("number").toString());
            qFilter.and("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType()));
			if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { qFilter })) {
				getView().showTipNotification(
                        ResManager.loadKDString("编码已存在。", "WorkPaperTemplatePlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        // A template whose stored status is "1" is enabled and can only be viewed, so saving stops
        // here.
        if (checkStatus()) {
			getView().showTipNotification(
                    ResManager.loadKDString("已启用的工作底稿模板，只能查看，不允许编辑。", "WorkPaperTemplatePlugin_15",
                            FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // Saving needs at least one area. The client is asked for its current JSON, and the reply
        // calls actionSave through invokeAction, so the save finishes asynchronously.
        if (checkExistArea()) {
            cacheTrueOrFalseFlag("close_window", closeAfterSave);
            Map<String, String> params = new HashMap<String, String>();
            params.put("callback", "invokeAction");
            params.put("invokemethod", "actionSave");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
        } else {
			getView().showTipNotification(
                    ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 检查模板是否已启用
     * 
     * @return true:已启用的模板，false:未启用的模板
     */
    private boolean checkStatus() {
        // Reads the stored status of this template. Any status other than "1", or no record at
        // all, resets the model's status to "0" and re-caches it.
        Long templateId = getTemplateModel().getId();
        Map<Long, DynamicObject> templateStatus = TemplateUtil.getTemplateStatus(new Object[] { templateId });
        if (templateStatus.get(templateId) != null && "1".equals(templateStatus.get(templateId).getString("status"))) {
            return true;
        } else {
            getTemplateModel().setStatus("0");
            cacheTemplateModel(getTemplateModel());
            return false;
        }
    }

    /**
     * 检查是否已有区域,用于保存校验
     * 
     * @return true:已有区域，false:未有区域
     */
    private boolean checkExistArea() {
        // True when the template has at least one area entry, which the save and the insert
        // actions need.
        TemplateModel model = getTemplateModel();
        if (model.getAreaRangeEntries().isEmpty()) {
            return false;
        }
        return true;
    }

    public void actionSave(String spreadJson) {
        // Receives the client JSON and copies the form fields into the template. It then builds
        // the report data on a copy of the spread model and, unless another group already uses the
        // number, replaces the stored template in one transaction.
        TemplateModel template = getTemplateModel();
        // 注意页面数据都是给的是模板数据
        getEffectiveSheet().setSheetName(template.getName());
        template.setIsOldTemplate(false);
        template.setIsOnlyRead(Boolean.TRUE);
        template.setNumber((String) getModel().getValue("number"));
        template.setName((String) getModel().getValue("name"));
        template.setDescription((String) getModel().getValue("description"));
        template.setPermClass(getModel().getValue("permclass"));
        Object dataUnit = getModel().getValue("dataunit");
        // beforeSaveTemplate may rewrite the client JSON before it is stored; the returned string
        // is used from here on.
        spreadJson = beforeSaveTemplate(spreadJson, true, new ArrayList<>(16));
        getEffectiveSheet().putUserObject("dataunit", dataUnit == null ? 0 : Integer.parseInt(dataUnit.toString()));
        String showType = getShowType();
        // The display mode is stored on the sheet with a "btn_row_" prefix, e.g. "btn_number"
        // becomes "btn_row_number"; getShowType strips it again when the form value is empty.
        getEffectiveSheet().putUserObject("wb_showType", showType.replace("btn_", "btn_row_"));
        template.setModifierId(getUserId());
        template.setModifyTime(getCurrentSysTime());
        if (StringUtils.isNotEmpty(spreadJson)) {
            template.setSpreadJson(spreadJson);
        }
        // Data holds the live spread model, while the report JSON and report data come from a
        // copy. The final builder therefore changes only the copy and leaves the editable model as
        // it is.
        template.setData(getSpreadModelSerial());
        SpreadManager spreadCopy = getCopyOfSpread();
        template.setRptSpreadJson(TempFormulaUtil.removeAccFormula(spreadCopy, template.getSpreadJson()));

        FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
        builder.doBuildReport(true, false);
        template.setRptData(getSpreadModelSerial(spreadCopy));
        WorkPaperUtil.syncSmColumnToTemplate(spreadCopy, template);
        // Another template in the same model with the same number but a different group blocks the
        // save; the close flag is reset so the form stays open.
        QFilter filter = new QFilter("model", "=", template.getModelId());
        filter = filter.and("number", "=", template.getNumber());
        filter = filter.and("group", "!=", template.getGroup());
        filter.and("templatetype", "=", String.valueOf(TemplateTypeEnum.MSN.getType()));
        // The current permission class of this template is read before saving, so the permission
        // log can record both the old and the new class.
        QFilter permClassFilter = new QFilter("model", "=", template.getModelId());
        permClassFilter = permClassFilter.and(new QFilter("entityname", "=", "bcm_templateentity"));
        permClassFilter.and(new QFilter("entityid", "=", template.getId()));
        // 查询权限实体
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number",
                new QFilter[] { permClassFilter });
        if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { filter })) {
			getView().showTipNotification(String.format(
                    ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "WorkPaperTemplatePlugin_17", FI_BCM_FORMPLUGIN,
                            new Object[0]),
                    template.getNumber()));
            cacheTrueOrFalseFlag("close_window", false);
        } else {
            template.setTemplateType(TemplateTypeEnum.MSN.getType());
            // Writes the members the user entered in the sheet onto the template model before the
            // template entity is generated.
            ScanSpreadMemberFill2TemplateModel(spreadCopy);
            DynamicObject t = template.genDynamicObject();
			// A template without status is stored with '0'.
			t.set("status",
                    template.getStatus() == null ? Character.valueOf('0') : template.getStatus().getStatuValue());
            // Delete and save run in one transaction, so the record is replaced as a whole; any
            // error marks a rollback and is rethrown, leaving the stored template and permission
            // class unchanged.
            try (TXHandle tx = TX.required("bcm_template_save")) {
                try {
                    BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
                    BusinessDataWriter.save(t.getDataEntityType(), new Object[] { t });
                    PermClassEntityHelper.savePermClass(t);
                    // 更新缓存
                    TemplateServiceHelper.removeTemplateModelCacheByIds(getModelId(), new Object[] { template.getId() });
                } catch (Throwable b) {
                    tx.markRollback();
                    throw b;
                }
            }
            // Marks the book's cells as unchanged, so hasModified turns false and closing
            // afterwards does not ask to save again.
            SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
            // Only the first save of a new template writes the "add and save" operation log;
            // "isnew" is then set to false.
            if ("true".equals(getPageCache().get("isnew"))) {
                getPageCache().put("isnew", "false");
                writeOperationLog(getOperationSave(), template.getNumber(), template.getName(),
                        getOperationStstusSuccess());
            }
			String bizAppId = "cm";// 权限日志在cm中查询，该字段必填写。
			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(),
					(DynamicObject) template.getPermClass(), dynamicObject,
                    DataPermLogMultiLangEnum.DistributeObject_WORK_PAPER_TEMPLATE, log, bizAppId);
            // Re-caches both models and records the saved number, so the next duplicate check
            // compares against it.
            cacheTemplateModel();
			cacheSpreadModel();// 重新缓存
            getPageCache().put("savednum", (String) getModel().getValue("number"));
			getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "WorkPaperTemplatePlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
            // Closes the form only when the save was started from the close confirmation.
            if (isTrueFlagInCache("close_window")) {
                getView().close();
            }
        }
    }

    /**
     * 扫描出用户输入成员最终填写到model 上
     * 
     * @param spreadCopy
     */
    private void ScanSpreadMemberFill2TemplateModel(SpreadManager spreadCopy) {
        // Scans the live spread and template models, not the copy passed in, and records the
        // entered members on the template.
        TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
        service.scan();
    }

    /**
     * Asks the client for its current JSON; the reply calls actionGetSpreadJson, which opens the
     * page-layout dialog with up-to-date content.
     */
    public void openFormPage() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionGetSpreadJson");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * Opens the page-layout dialog with the template, the column list, the type and the selection
     * start. Its result returns to "callBack4DimSetting".
     */
    public void actionGetSpreadJson(String spreadJson) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // 设置要打开的动态表单标识
        formShowParameter.setFormId("bcm_paper_pagesetting");
        formShowParameter.setParentPageId(getView().getPageId());
        // 通过设置打开方式为Modal来实现模式对话框效果
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(
                ResManager.loadKDString("页面布局", "WorkPaperTemplatePlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
        if (StringUtils.isNotEmpty(spreadJson)) {
            getTemplateModel().setSpreadJson(spreadJson);
        }
        // The report JSON is set equal to the current spread JSON, so the dialog works from the
        // layout as it is now.
        getTemplateModel().setRptSpreadJson(getTemplateModel().getSpreadJson());
        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
        formShowParameter.setCustomParam("columns", WorkPaperUtil.getColumnListStr(getSpreadModel()));
        formShowParameter.setCustomParam(type, getPageCache().get(type));
        formShowParameter.setCustomParam("startrow", getSelectorStartRow());
        formShowParameter.setCustomParam("startcol", getSelectorStartCol());
        CloseCallBack callBack = new CloseCallBack(this, "callBack4DimSetting");
        formShowParameter.setCloseCallBack(callBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Grows the client grid so the lowest area fits: rows are appended when the area ends below
     * the sheet's rowCount, and columns when it ends right of columnCount.
     */
    private void autoMaxRowOrCol(TemplateModel template) {
        Pair<Point, Point> areaRange = getAreaRange(template);
        Sheet sheet = getEffectiveSheet();
        // Returns when there is no area or when the server sheet already has more than 2000 rows.
        if (areaRange == null || areaRange.p2 == null
                || (sheet.getMaxRowCount() > 2000 && sheet.getMaxRowCount() > 52)) {
            return;
        }
        JSONObject object = JSONObject.parseObject(JsonSerializerUtil.uncompress(template.getSpreadJson()));
        JSONObject sheets = (JSONObject) object.get("sheets");
        // Reads the row and column counts of the first sheet in the stored JSON, not from the
        // server sheet.
        JSONObject sheetObj = (JSONObject) sheets.values().iterator().next();
        int maxRow = sheetObj.getInteger("rowCount");
        int maxCol = sheetObj.getInteger("columnCount");
        // y + 1 得到真实的行，该坐标代表第index （从0开始）
        if (areaRange.p2.y + 1 > maxRow && sheet.getMaxRowCount() <= 2000) {
            SpreadClientInvoker.appendRows(getClientViewProxy(), "template_spread", maxRow - 1,
                    areaRange.p2.y + 1 - maxRow);
        }
        if (areaRange.p2.x + 1 > maxCol && sheet.getMaxColumnCount() <= 52) {
            LinkedHashMap<String, Object> count = new LinkedHashMap<>(16);
            count.put("count", areaRange.p2.x + 1 - maxCol);
            SpreadClientInvoker.invokeAppendCols(getClientViewProxy(), "template_spread", count);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // The layout dialog returns a tuple of template, spread JSON and type. The order below
            // matters: the steps up to resetSpreadJson read the old areas from the cache, and only
            // after both models are re-cached do the later steps see the new ones.
            case "callBack4DimSetting":
                if (closedCallBackEvent.getReturnData() != null) {
                    @SuppressWarnings("unchecked")
                    Tuple<TemplateModel, String, String> pair = (Tuple<TemplateModel, String, String>) ObjectSerialUtil
                            .deSerializedBytes((String) closedCallBackEvent.getReturnData());
                    TemplateModel template = pair.p1;
					SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(pair.p2);// spreadModelCopy
                    String type = pair.p3;
                    fillData2SpreadModel(template, spreadManager, type);
                    // 设置sheet名称
					spreadManager.getBook().getSheet(0).setSheetName(template.getName());
                    dealLockSysHead(false);
					// Formulas are cleared before the F7 cells are read, so the old areas'
					// formulas are gone from both the model and the client.
					clearFormula();// 必需在清除了MD上再获取F7数据
					clearF7TypeCellOnSpreadJS();// 用户可能修改了行维度的位置，此处用特殊方式处理
					autoMaxRowOrCol(template);// 提前刷新，否则重绘会出现重复用户数据
					resetSpreadJson(spreadManager);// 部分行列区域变化的处理
					buildRowData(template, spreadManager);
					cacheTemplateModel(template);// 此处template是一个新对象必需要重新缓存
					cacheSpreadModel(spreadManager);
                    // Clearing the template and spread fields makes the next getters load the
                    // objects just cached, and removing ROW makes the row-dimension list rebuild
                    // from the new areas.
                    this.template = null;
                    spread = null;
                    getPageCache().remove(ROW);
					setF7TypeCellOnSpreadJS(spreadManager, template);
                    dealLockSysHead(true);
                    setViewSpreadJs();
                    getPageCache().put("type", type);
                }
                break;
            // The single-member F7 returns here; the selected member is written into the cell and
            // the spread model is cached again.
            case "cellF7":
                // 弹出F7的返回内容（维度）
                handleCellF7ReturnValues(closedCallBackEvent);
                cacheSpreadModel();
                break;
            case INSERT_COMPONENT_FORMULA_COL:
                fillBackSheet(closedCallBackEvent);
                break;
            // The basic-info dialog returns an edited template; after caching it, the form fields
            // are refreshed from it.
            case "callBack4BaseSetting":
                cacheReturnTemplateSerial(closedCallBackEvent);
                getModel().setValue("number", getTemplateModel().getNumber());
                getModel().setValue("name", getTemplateModel().getName());
                getModel().setValue("permclass", getTemplateModel().getPermClass());
                getModel().setValue("dataunit", Integer.parseInt(getTemplateModel().getDataUnit()));
                getModel().setValue("description", getTemplateModel().getDescription());
                break;
            case "setFormula":
                if (closedCallBackEvent.getReturnData() != null) {
                    handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重置前端的区域内容：清空旧区域的表头和行维度值，填写新区域的表头，并按区域变化增删行列
     *
     * @param spreadManager
     */
    @SuppressWarnings("unchecked")
	private void resetSpreadJson(SpreadManager spreadManager) {
        // Blanks the old header rows and row-dimension cells on the client and writes the new
        // header rows. It then inserts or deletes client rows and columns by the change in the
        // last row and the last column.
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		AtomicReference<Integer> oldLastRow = new AtomicReference<>();
		AtomicReference<Integer> oldStartCol = new AtomicReference<>();
		AtomicReference<Integer> oldStartRow = new AtomicReference<>();
		if (!postionInfoSet.isEmpty()) {
			// The number of row dimensions of the first area entry sets how many columns left of
			// each old area are cleared.
			int size = getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
			postionInfoSet.forEach(positionInfo -> {
				String startRange = positionInfo.getAreaRange().split(":")[0];
				String endRange = positionInfo.getAreaRange().split(":")[1];
				Point startPoint = ExcelUtils.pos2Point(startRange);
				Point endPoint = ExcelUtils.pos2Point(endRange);
				// 清空区域上方的表头行
				for (int i = startPoint.x; i <= endPoint.x; i++) {
					Map<String, Object> e1 = new HashMap<>(10);
					e1.put("r", startPoint.y - 1);
					e1.put("c", i);
					e1.put("v", null);
					cellValues.add(e1);
				}
				// 清空区域左侧的行维度列，行范围为[startPoint.y - 1, endPoint.y]
				for (int i = startPoint.x - size; i < startPoint.x; i++) {
					for (int j = startPoint.y - 1; j <= endPoint.y; j++) {
						Map<String, Object> e1 = new HashMap<>(10);
						e1.put("r", j);
						e1.put("c", i);
						e1.put("v", null);
						cellValues.add(e1);
					}
				}
				if (oldStartRow.get() == null || oldStartRow.get() > startPoint.y) {
					oldStartRow.set(startPoint.y);
				}
				// Only the first area the set yields fixes the old column mark, which is its end
				// column; the new side uses the same rule.
				if (oldStartCol.get() == null) {
					oldStartCol.set(Math.max(endPoint.x, startPoint.x));
				}
				int lastRow = Math.max(endPoint.y, startPoint.y);
				if (oldLastRow.get() == null || oldLastRow.get() < lastRow) {
					oldLastRow.set(lastRow);
				}
            });
        }
		AtomicReference<Integer> newLastRow = new AtomicReference<>();
		AtomicReference<Integer> newStartCol = new AtomicReference<>();
		AtomicReference<Integer> newStartRow = new AtomicReference<>();

		// 将新的模板上数据填写到前端
		postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty()) {
			postionInfoSet.forEach(positionInfo -> {
				String startRange = positionInfo.getAreaRange().split(":")[0];
				String endRange = positionInfo.getAreaRange().split(":")[1];
				Point startPoint = ExcelUtils.pos2Point(startRange);
				Point endPoint = ExcelUtils.pos2Point(endRange);
				// 将表头行填写到前端
				for (int i = startPoint.x; i <= endPoint.x; i++) {
					Map<String, Object> e1 = new HashMap<>(10);
					e1.put("r", startPoint.y - 1);
					e1.put("c", i);
					e1.put("v", spreadManager.getBook().getSheet(0).getCell(startPoint.y - 1, i).getValue());
					cellValues.add(e1);
				}

				if (newStartRow.get() == null || newStartRow.get() > startPoint.y) {
					newStartRow.set(startPoint.y);
				}
				if (newStartCol.get() == null) {
					newStartCol.set(endPoint.x);
				}
                int lastRow = endPoint.y > startPoint.y ? endPoint.y : startPoint.y;
				if (newLastRow.get() == null || newLastRow.get() < lastRow) {
					newLastRow.set(lastRow);
				}
			});
		}
		boolean isAdd = false;
		// Example: old last row 10 and new last row 14 insert 4 rows at index 10; old 14 and new
		// 10 delete 4 rows starting at index 11.
		if (oldLastRow.get() != null && newLastRow.get() != null) {
			if (oldLastRow.get() - newLastRow.get() == 0) {
				// 无变化，不处理
			} else {
				Map<String, Integer> map = new HashMap<>(10);
				isAdd = oldLastRow.get() < newLastRow.get();
				map.put("index", isAdd ? oldLastRow.get() : (newLastRow.get() + 1));
				map.put("count", Math.abs(oldLastRow.get() - newLastRow.get()));
				frontRowOrColOperation(map, isAdd, true);

			}
		}
		if (oldStartCol.get() != null && newStartCol.get() != null) {
			if (oldStartCol.get() - newStartCol.get() == 0) {
				// 无变化，不处理
			} else {
				Map<String, Integer> map = new HashMap<>(10);
				isAdd = oldStartCol.get() < newStartCol.get();
				map.put("index", isAdd ? oldStartCol.get() : (newStartCol.get() + 1));
				map.put("count", Math.abs(oldStartCol.get() - newStartCol.get()));
				frontRowOrColOperation(map, isAdd, false);
				// When columns were added and the start row changed, the cell on the old header
				// row at the new column mark is also blanked.
				if (isAdd) {
					// 增加列且开始行发生变化时，清空旧表头行上对应的单元格
					if (oldStartRow.get() - newStartRow.get() != 0) {
						Map<String, Object> e = new HashMap<>(10);
						e.put("r", oldStartRow.get() - 1);
						e.put("c", newStartCol.get());
						e.put("v", null);
						cellValues.add(e);
					}
				}
			}
		}
		// All blanks and new headers go to the client in one update, after the row and column
		// operations have been sent.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);
	}

	/**
	 * Wraps the {index, count} map in a one-element "data" list; inserts also carry the direction,
	 * "bottom" for rows and "after" for columns.
	 */
	private void frontRowOrColOperation(Map map, boolean isAdd, boolean isRow) {
		LinkedHashMap<String, Object> linkedHashMap = new LinkedHashMap<>(10);
		linkedHashMap.put("data", Collections.singletonList(map));
		if (isAdd) {
			if (isRow) {
				linkedHashMap.put("dir", "bottom");
				SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), "template_spread", linkedHashMap);
			} else {
				linkedHashMap.put("dir", "after");
				SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), "template_spread", linkedHashMap);
			}
		} else {
			if (isRow) {
				SpreadClientInvoker.invokeDelRow(getClientViewProxy(), "template_spread", linkedHashMap);
			} else {
				SpreadClientInvoker.invokeDelCol(getClientViewProxy(), "template_spread", linkedHashMap);
			}
		}
	}

    /**
     * Caches the template returned by the basic-info dialog and sets it as the template field; a
     * null result or null template changes nothing.
     */
    private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        TemplateModel template = (TemplateModel) getReturnData(closedCallBackEvent);
        if (template != null) {
			cacheTemplateModel(template);
			this.template = template;
        }
    }

    /**
     * 用户可能会修改行维度位置，此处按数据区域范围推算行维度区域并重置其单元格格式
     */
    private void clearF7TypeCellOnSpreadJS() {
        // Resets the client cell format of the row-dimension block, so F7 marks from the old
        // layout are removed when the user has moved the row dimensions.
        MultiAreaPositionsManager areaManager = getSpreadModel().getAreaManager();
        List<AreaRangeEntry> areaRangeEntries = getTemplateModel().getAreaRangeEntries();
        // 不存在区域或者全部的F7类型都被去掉
        if (areaManager == null || areaManager.getPostionInfoSet().isEmpty() || areaRangeEntries.isEmpty()) {
            return;
        }
        // 取第一个有行维度的区域的行维度个数
        int wpRowDimSize = 0;
        for (AreaRangeEntry areaRangeEntry : areaRangeEntries) {
            List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
            if (!rowDimEntries.isEmpty()) {
                wpRowDimSize = rowDimEntries.size();
                break;
            }
        }
        Set<PositionInfo> postionInfoSet = areaManager.getPostionInfoSet();
        // 清空F7状态, 取行区域的范围
        Pair<Point, Point> pair = getAreaRange(postionInfoSet);
        // Example: the topmost area starts at (x 2, y 2), the lowest ends at y 10, and there are
        // two row dimensions, so the reset covers r 2, c 0, 9 rows and 2 columns.
        setCellFormat(pair.p1.y, pair.p1.x - wpRowDimSize, pair.p2.y - pair.p1.y + 1, wpRowDimSize);
    }

    /**
     * Sends one reset-cell range, given by start row, start column, row count and column count, to
     * the client.
     */
    private void setCellFormat(int r, int c, int rc, int cc) {
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> rangeMap = new HashMap<>();
        rangeMap.put(SpreadProperties.ResetCellMethod.R.k(), r);
        rangeMap.put(SpreadProperties.ResetCellMethod.C.k(), c);
        rangeMap.put(SpreadProperties.ResetCellMethod.RC.k(), rc);
        rangeMap.put(SpreadProperties.ResetCellMethod.CC.k(), cc);
        rangeList.add(rangeMap);
        Map<String, Object> features = new HashMap<>();
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        SpreadClientInvoker.invokeResetCellMethod(getClientViewProxy(), "template_spread", features);
    }

	/**
	 * 获取所有区域的起点（最小行）和终点（最大行）
	 *
	 * @param postionInfoSet
	 * @return
	 */
	private Pair<Point, Point> getAreaRange(Set<PositionInfo> postionInfoSet) {
		// The start point is the start of the area beginning highest, and the end point is the end
		// of the area ending lowest; their x values come from those same areas. An empty set
		// returns two nulls.
		Point startPoint = null;
		Point endPoint = null;
		for (PositionInfo ps : postionInfoSet) {
			String areaRange = ps.getAreaRange();
            String[] split = areaRange.split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            } else {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            }
        }
        return Pair.onePair(startPoint, endPoint);
    }

    /**
     * 在客户端将各区域左侧的行维度列设置为F7类型单元格
     *
     * @param sm
     * @param template
     */
	private void setF7TypeCellOnSpreadJS(SpreadManager sm, TemplateModel template) {
		// For every area of the given spread model, marks one column per row dimension of the
		// overlapping template area as F7 cells, at offsets 1 to n left of the area start, over
		// the area's rows.
		sm.getAreaManager().forEach(area -> {
			String[] areaRange = area.getKey().getAreaRange().split(":");
			int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
			int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
			// area rowentries size
			AreaRangeEntry entry = getOverlapAreaRange(area.getKey().getAreaRange(), template);
			if (entry != null) {
				for (int i = 0; i < entry.getRowDimEntries().size(); i++) {
					constructF7TypeFeature(1, startXY, endXY, i + 1);
				}
			}
		});
	}

    /**
     * Returns the first template area whose range overlaps the given range, or null, in which case
     * no F7 columns are set for that area.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea, TemplateModel template) {
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 将区域起始列左侧第offset列设置为F7类型单元格
     *
     * @param selectType
     * @param startXY
     * @param endXY
     * @param offset
     */
    private void constructF7TypeFeature(int selectType, int[] startXY, int[] endXY, int offset) {
        // 请求参数 features:{cell:[{r:1,c:1},{r:2,c:2}],selecttype:0/1(和excel选择模式一致)}
        Map<String, Object> features = new HashMap<>(16);
        // Builds one client call per column, listing every row from the area's start row to its
        // end row at column start minus offset; selectType is passed through unchanged.
        List<Map<String, Object>> items = new ArrayList<>(10);
		for (int r = startXY[1]; r <= endXY[1]; r++) {
			Map<String, Object> feature = new HashMap<String, Object>(16);
			feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), r);
			feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), startXY[0] - offset);
			items.add(feature);
		}
		features.put(SpreadProperties.SetF7TypeCellMethod.CELL.k(), items);
		features.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), "template_spread", features);
	}

    @Override
    public void spreadF7Click(int r, int c) {
        super.spreadF7Click(r, c);
        // 获取单元格对应的维度编码
        String dimNum = findEntityNum(r, c);
        if (dimNum == null) {
			getView().showTipNotification(ResManager.loadKDString("不可编辑拖拽方式生成的单元格。",
                    "WorkPaperTemplatePlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        QFilter numberFilter = new QFilter("number", "=", dimNum);
        // The dimension is loaded within the current model, because the same number can exist in
        // other models.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel",
                new QFilter[] { getQFilterByModelID(), numberFilter });
        // 利用F7控件提供的DimID 去查找对应下的选中内容
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(),
                getModelId(), dimObj.getLong("id"), "cellF7", null, true);
        // Naming this class as the callback class sends the "cellF7" close event back to
        // closedCallBack here.
        f7.setCallBackClassName(this.getClass().getName());
        // 设置是否显示会计期间或会计年度类型的成员下的树形式
        f7.setDisplayAllFyOrPeriodMemb(true);
        f7.click();
    }

    /**
     * Writes the layout into the new spread model: row-dimension names and column headers on the
     * row above the first area, then one row per combination of row-dimension members.
     */
    private void fillData2SpreadModel(TemplateModel template, SpreadManager spreadManager, String type) {

        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int rowDimAmount = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int areaRowSum = 0;
        for (AreaRangeEntry areaRangeEntry : template.getAreaRangeEntries()) {
            int areaRowAmount = SpreadAreaUtil.calcAreaRowAmount(areaRangeEntry.getAreaRange());
            areaRowSum += areaRowAmount;
        }
        Sheet sheet = spreadManager.getBook().getSheet(0);
        sheet.putUserObject("type", type);
        int startCellRowIdx = xy[1] - 1;
        // Example: the first area starts at column 3 with two row dimensions, so the row-dimension
        // names go to columns 1 and 2 of the header row.
        int startCellColIdx = xy[0] - rowDimAmount;
        for (int i = 0; i < rowDimAmount; i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + startCellColIdx);// 填写左对齐
            cell.setValue(template.getAreaRangeEntries().get(0).getRowDimEntries().get(i).getDimension().getName());// 设置名称
        }
        // 填写列 -- 需要处理借贷的列
        List<Column> headerList = WorkPaperUtil.getColumnList(spreadManager);
        List<Column> headerListCopy = new ArrayList<Column>();
        for (int i = 0; i < headerList.size(); i++) {
            Column column = headerList.get(i);
            // A loan column becomes two headers: the original object is relabelled as the debit
            // column and a copy as the credit column, placed one after the other.
            if (column.getLoanShow()) {
                String headerName = column.getHeaderName();
                column.setHeaderName(String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21",
                        FI_BCM_FORMPLUGIN, new Object[0]), headerName));// 借方
                headerListCopy.add(column);
                Column column1 = new Column(column.getNumber(), headerName, column.getColIndex(),
                        column.getDisplayChild(), column.getFormula(), column.getLoanShow());
                column1.setHeaderName(String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22",
                        FI_BCM_FORMPLUGIN, new Object[0]), headerName));// 贷方
                headerListCopy.add(column1);
            } else {
                headerListCopy.add(column);
            }
        }
        for (int i = 0; i < headerListCopy.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + rowDimAmount + startCellColIdx);
            String headerName = headerListCopy.get(i).getHeaderName();
            cell.setValue(headerName);
        }
        // 区域
        List<AreaRangeEntry> areaRangeEntries = template.getAreaRangeEntries();
        int areaLenth = 0;
        for (AreaRangeEntry areaRangeEntry : areaRangeEntries) {
            List<List<Member>> matrix = new ArrayList<List<Member>>(10);
            // 获取行维度
            for (RowDimensionEntry rowDimensionEntry : areaRangeEntry.getRowDimEntries()) {
                List<Member> list = WorkPaperUtil.analyzRowEntryMember(rowDimensionEntry, template.getModelId());
                matrix.add(list);
            }

            // 拼接行维度
            List<List<Member>> result = Lists.cartesianProduct(matrix);
            for (int i = 0; i < result.size(); i++) {
                List<Member> row = result.get(i);
                for (int j = 0; j < row.size(); j++) {
                    // Rows run on from the header row across areas: the second area's rows start
                    // after all rows written for the first.
                    int r = i + 1 + startCellRowIdx + areaLenth;// 1 是列绘制在第一行、 i 是自己的行、startCellRowIdx:底层行、
                    int c = j + startCellColIdx;
                    Cell cell = sheet.getCell(r, c);
                    Member member = row.get(j);
                    cell.addDim2UserObject(getEasyIDimMember(member));
                    cell.setValue(member.getName());
                }
            }
            areaLenth += result.size();
        }
    }

    /**
     * Builds a lightweight dimension and member carrying only name and number, with null ids and
     * parent, for the cell user object.
     */
    private IDimMember getEasyIDimMember(Member member) {
        IDimension dimension = new Dimension(member.getDimension().getName(), member.getDimension().getNumber(), null);
        return new DimMember(member.getName(), member.getNumber(), null, dimension);
    }

    /**
     * Sets the catalog named by the "catalog" custom parameter. When no record is found, the
     * predicate leaves the catalog null. The template is always re-serialized into the page cache.
     */
    private void setCatalog2Model(Predicate<Object> p, TemplateModel template) {
        if (null != getFormCustomParam("catalog")) {
			QFilter filter = new QFilter("id", "=", getFormCustomParam("catalog"));
			DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog", "id,name",
					new QFilter[] { filter });
            template.setTemplateCatalog(defaultIfNull(p, log, null, value -> {
                TemplateCatalog catalog = new TemplateCatalog();
                DynamicObject v = (DynamicObject) value;
                catalog.setId(v.getLong("id"));
                catalog.setName(v.getString("name"));
                return catalog;
            }));
        }
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    /**
     * Returns defaultValue when the predicate accepts obj, and otherwise maps obj with f.
     */
    private <R> R defaultIfNull(Predicate<Object> p, Object obj, R defaultValue, Function<Object, R> f) {
        return p.test(obj) ? defaultValue : f.apply(obj);
    }

    /*
     * 初始化模板的维度默认值
     */
    private void initTemplate(TemplateModel template) {
        // Gives every general-panel dimension its default member and writes those settings into
        // the template; the viewpoint entries are then emptied.
        setDefaultValue2cache(this, template);
        // 将一般维度的设置填写到模板上
        fillBack2TemplateModel(this, template);
        template.getViewPointDimensionEntries().clear();// 方案无视图
    }

    /**
     * 为一般维度设置默认成员
     */
    private void setDefaultValue2cache(AbstractTemplateBasePlugin page, TemplateModel tem) {

        // Only general-panel dimensions get defaults. A DefaultDimSettingEnum match supplies the
        // member number; otherwise multigaap takes PRCGAAP, datasort takes Actual, and any other
        // dimension takes its short number plus "None".
        List<Map<String, String>> list = getPointEntry(page, tem);
        for (Map<String, String> map : list) {
            DefaultDimSettingEnum dimSetting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get("entity"),
                    page.getBizAppId());
            if (GENERAL.equals(map.get("panel"))) {
                if (dimSetting != null) {
                    String number = dimSetting.getNumber();
                    // ICNone and MCNone are given a range of 10 instead of the enum's own range.
                    if ("ICNone".equals(number) || "MCNone".equals(number)) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), number, 10, page,
                                tem);
                    } else {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), number,
                                dimSetting.getRange(), page, tem);
                    }
                } else {
                    if ("multigaap".equals(map.get("sign"))) {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), "PRCGAAP", 10, page,
                                tem);
                    } else if ("datasort".equals(map.get("sign"))) {
						TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"), "Actual", 10, page,
                                tem);
                    } else {
                        TemplateDimSettingUtil.initDefaultValue(map.get("sign"), map.get("entity"),
                                map.get("shortnumber") + "None", 10, page, tem);
                    }
                }
            }
        }
    }

    /**
     * Passes only the general-panel descriptors to TemplateDimSettingUtil, which writes their
     * settings into the template model.
     */
    public static void fillBack2TemplateModel(AbstractTemplateBasePlugin page, TemplateModel tem) {
        TemplateModel template = tem;
        List<Map<String, String>> general = new ArrayList<>();
        List<Map<String, String>> allponit = getPointEntry(page, template);
        for (Map<String, String> map : allponit) {
            // 一般维度
            if (GENERAL.equals(map.get("panel"))) {
                general.add(map);
            }
        }
        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template, general, page);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getRowCacheList(IPageCache pageCache, TemplateModel template) {
        List<String> result = new ArrayList<>();
		// 初始化缓存为空，按照预设值填充
		if (pageCache.get(ROW) == null) {
            List<AreaRangeEntry> areas = template.getAreaRangeEntries();
			// Without areas the defaults apply: account and changetype only when the model id is
			// not 0 and the model has a change-type dimension, otherwise account alone.
			if (areas.isEmpty()) {
                if (template.getModelId() != 0 && MemberReader.isExistChangeTypeDimension(template.getModelId())) {
                    result = rownumbers;
                } else {
                    result = Collections.singletonList("account");
                }
            } else {
                List<RowDimensionEntry> rowDims = areas.get(0).getRowDimEntries();
                for (RowDimensionEntry e : rowDims) {
                    result.add(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
                }
            }
            pageCache.put(ROW, ObjectSerialUtil.toByteSerialized(result));
        } else {
            result = (List<String>) ObjectSerialUtil.deSerializedBytes(pageCache.get(ROW));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin page, TemplateModel tem) {
        IPageCache pageCache = page.getPageCache();
        if (pageCache.get(ALL) == null) {
            long modelid = tem.getModelId();
            List<Map<String, String>> allPoint = new ArrayList<>(10);
            List<String> row = getRowCacheList(pageCache, tem);
            DynamicObjectCollection dims = QueryDimensionServiceHelper.getDimensionBaseInfos(modelid);
			Map<String, Map<String, String>> rowPointMap = Maps.newHashMap();
			for (DynamicObject dot : dims) {
                Map<String, String> map = new HashMap<>(16);
				String number = dot.getString("number").toLowerCase(Locale.ENGLISH);
				map.put("name", dot.getString("name"));
                map.put("entity", dot.getString("membermodel"));
                map.put("sign", number);
                map.put("seq", String.valueOf(dot.getInt("dseq")));
				map.put("number", dot.getString("number"));
				map.put("shortnumber", dot.getString("shortnumber"));
				// A dimension listed as a row dimension goes to the row panel and is held back, so
				// it can be added in row order after the loop.
				if (row.contains(number)) {
					map.put("panel", ROW);
					rowPointMap.put(number, map);
                } else {
                    if (colnumbers.contains(number)) {
                        map.put("panel", COL);
                    } else {
                        map.put("panel", GENERAL);
                    }
                    allPoint.add(map);
                }
            }
			// 返回值需要按行维度顺序追加行维度
            for (String rowNumber : row) {
                allPoint.add(rowPointMap.get(rowNumber));
            }
            pageCache.put(ALL, SerializationUtils.toJsonString(allPoint));
            return allPoint;
        } else {
            return (List<Map<String, String>>) SerializationUtils.fromJsonString(pageCache.get(ALL), List.class);
        }
    }

	/**
	 * function: F7 选择之后返回数据
	 *
	 * @param closedCallBackEvent
	 */
	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
		// 未选择内容清空缓存对象并取消
        if (closedCallBackEvent.getReturnData() == null) {
            // No selection means the F7 was closed without choosing; only the cached selection
            // marker is dropped.
            getPageCache().remove("f7select");
            return;
        }
        // Reads the selected cell's row and column before removing the F7 selection cache, because
        // findEntityNum and the writes below need them.
        int row = getF7SelectRow();
        int col = getF7SelectCol();
        String entityNum = findEntityNum(row, col);
        removeF7SelectCache();
        Object result = closedCallBackEvent.getReturnData();
        //  单行状态下无法多选数据
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
        result = rows;
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<>();
            Sheet sheet = getEffectiveSheet();
            // 代表用户取消选择、清空之前的数据
            if (coll.size() == 0) {
                sheet.getCell(row, col).clearMembersOfUserObject();
                invokeJsupdateCellValues(row, col);
            } else {
                // The dimension and the member are queried by the member id, in the member entity
                // that matches the row's dimension number.
                DynamicObject dynaObj = QueryServiceHelper.queryOne(
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum),
                        "dimension.id,dimension.name,dimension.number",
                        new QFilter[] { new QFilter("id", "=", coll.get(0).getPrimaryKeyValue()) });
                IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
                dynaObj = QueryServiceHelper.queryOne(
                        DimensionServiceHelper.getDimMembEntityNumByDimNum(entityNum), "id,name,number",
                        new QFilter[] { new QFilter("id", "=", coll.get(0).getPrimaryKeyValue()) });
                IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
                members.add(member);
                if (!members.isEmpty()) {
                    // Replaces any earlier member on the cell with the chosen one and shows its
                    // name on the client.
                    sheet.getCell(row, col).clearMembersOfUserObject();
                    sheet.getCell(row, col).addDims2UserObject(members);
                    invokeJsupdateCellValues(row, col);

                }
                if (dynaObj != null) {
                    List<Map<String, Object>> cellValues = new ArrayList<>();
                    // Rewrites the cell in the current display mode, so number or number-plus-name
                    // modes override the name shown just before.
                    buildSingleCellData(cellValues, sheet.getCell(row, col), member.getName(), member.getNumber());
                    SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread",
                            Lists.newArrayList(cellValues));
                }
            }
        }
    }

    @Override
    protected void invokeJsupdateCellValues(int r, int c) {
        String msg = getEffectiveSheet().getCell(r, c).getMemberFromUserObject().get(0).getName();
        getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * 通过行找到对应的区域，再按列相对区域起始列的位置取出对应的行维度编码
     */
	private String findEntityNum(int r, int c) {
		// 通过行找到对应的区域范围
		AreaRangeEntry area = null;
        // Takes the first area whose row range contains r.
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            Point start = ExcelUtils.pos2Point(e.getAreaRange().split(":")[0]);
            Point end = ExcelUtils.pos2Point(e.getAreaRange().split(":")[1]);
            if (start.y <= r && r <= end.y) {
                area = e;
                break;
            }
        }
		try {
			if (area == null) {
				return null;
			}
            int col = ExcelUtils.pos2X(area.getStartPosition());
            List<String> dimNums = new ArrayList<String>();
            area.getRowDimEntries().forEach(e1 -> {
                dimNums.add(e1.getDimension().getNumber());
            });
            // Counts back from the area's start column. With two row dimensions and the area at
            // column 3, c 2 gives the second dimension and c 1 the first; any other column falls
            // out of range and returns null.
            return dimNums.get(dimNums.size() - (col - c));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 增删行列前的校验：数据区域和行维区域不允许增删列
     * 
     * @param notifyEvent
     */
    private void operationCheck(NotifyEvent notifyEvent) {
        // Caches the old float state, then checks requests with operation code 1 against the areas
        // and the column list. A rejected request is cancelled with a tip.
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
		if ((info.getOperation() == 1) && !WorkPaperUtil.dealAddorDelColumn(info,
				getTemplateModel().getAreaRangeEntries(), WorkPaperUtil.getColumnList(getSpreadModel()), true)) {
            notifyEvent.setCancel(true);
			getView().showTipNotification(ResManager.loadKDString("数据区域和行维区域不允许增删列。",
                    "WorkPaperTemplatePlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 增删行列后同步前端、区域位置和缓存
     *
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        // Runs after an accepted add or remove. The header column list is adjusted first, then the
        // operation is sent to the client, the area positions are shifted and the floats are
        // formatted again. Formulas are then fetched from the client, and headers relabelled after
        // column changes.
        MarkSpecialCell.cacheOldFloat(getPageCache(), getSpreadModel());
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("status", true);
        map.put("data", info.getOperationdata());
        adjustHeadList(info);
        getView().getService(IClientViewProxy.class).invokeControlMethod("template_spread",
                info.getMethod().getMethod(), new Object[] { map });
        adjustPosition(info);
        // 格式化浮动区域
        TemplateFloatUtil.setRightFloatModel(getSpreadModel(), getTemplateModel());
        updateFrontFormulaToData();
		if ("deleteCol".equals(info.getMethod().getMethod()) || "insertCol".equals(info.getMethod().getMethod())) {
            WorkPaperUtil.setColHeaderName(getClientViewProxy(), "template_spread", getSpreadModel(), getTemplateModel());
        }
        cacheTemplateModel();
        cacheSpreadModel();
    }

    /**
     * Asks the client for every formula on sheet 0; the reply calls updateFormula through
     * invokeAction.
     */
    private void updateFrontFormulaToData() {
        Map<String, String> params = new HashMap<>();
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "template_spread", params);
	}

    /**
     * Expects a compressed JSON array of {r, c, f}. Each formula is set on sheet 0 and the model
     * is re-cached; a non-string or empty reply changes nothing.
     */
    public void updateFormula(Object formulaJson) {
        if (formulaJson instanceof String) {
            if (StringUtils.isNotEmpty(formulaJson.toString())) {
                JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
                Sheet sheet = getSpreadModel().getBook().getSheet(0);
                for (int i = 0; i < objArray.size(); i++) {
                    JSONObject json = objArray.getJSONObject(i);
					int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
					int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
					String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                    sheet.getCell(r, c).setFormula(f);
                }
                cacheSpreadModel();
            }
        }
    }

    private void adjustPosition(AskExcuteInfo info) {// 调整位置信息，spread 行列变化后，底层区域定位缓存调整
        // Deletes shift the areas by -1 and inserts by +1, once for each item of the operation
        // data.
        boolean deleteOrAdd = info.getMethod() == RowColExcuteEnum.DELETECOL
                || info.getMethod() == RowColExcuteEnum.DELETEROW;
        info.getOperationdata().forEach(dealdata -> {
            AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, info.getOperation(), deleteOrAdd ? -1 : +1);
            getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
                // The range before the shift is captured because findAreaByArea looks up the
                // template area by that old range before the new range and start are copied onto
                // it.
                String adjustBeforePos = pos.getAreaRange();
                pos.adjustRange(adjust);
                String startPosition = pos.getStartPosition();
                String areaRange = pos.getAreaRange();
                AreaRangeEntry result = getTemplateModel().findAreaByArea(adjustBeforePos);
                if (result != null) {
                    result.setAreaRange(areaRange);
                    result.setStartPosition(startPosition);
                }
            });
        });
    }

    /**
     * Invoked by the client from the "moveForwards" column-header menu item; moves the selected
     * columns one place left.
     */
    public void moveForwards() {
        moveColnumn2SpreadModel(-1);
    }

    /**
     * Invoked by the client from the "moveBackwards" menu item; moves the selected columns one
     * place right.
     */
    public void moveBackwards() {
        moveColnumn2SpreadModel(1);
    }

    /**
     * @param moveStep 移动步长：-1为左移、1为右移。
     */
    private void moveColnumn2SpreadModel(int moveStep) {
        // Moving is refused while any loan column exists: a loan column takes two sheet columns
        // but only one header entry, so positions would not line up.
        if (isExistLoanCol()) {
			getView().showTipNotification(
                    ResManager.loadKDString("存在借贷列，需在页面布局中调整组件顺序。", "WorkPaperTemplatePlugin_24", FI_BCM_FORMPLUGIN,
                            new Object[0]));
            return;
        }

        SpreadManager spreadManager = getSpreadModel();
        TemplateModel template = getTemplateModel();

		if (template.getAreaRangeEntries() == null || template.getAreaRangeEntries().isEmpty()) {
            return;
        }
        // 判断一下最新的选择
        if (!isInRange()) {
            return;
        }
        int selectorStartCol = getSpreadSelector().getStartCol();
        int selectorEndCol = getSpreadSelector().getEndCol();
        int selectorStartRow = getSpreadSelector().getStartRow();
        int selectorEndRow = getSpreadSelector().getEndRow();
        // 获取列的对象
        List<Column> headerList = WorkPaperUtil.getColumnList(spreadManager);
        boolean isMoved = false;

        isMoved = moveCol(moveStep, selectorStartCol, selectorEndCol, headerList);
        // After a successful move, the selection follows the columns by one place and keeps its
        // size.
        if (isMoved) {
            int rowCount = selectorEndRow - selectorStartRow + 1;
            int colRount = selectorEndCol - selectorStartCol + 1;
            // 设置客户端选中的行列
            setSelectCell(selectorStartRow, selectorStartCol + moveStep, rowCount, colRount);
        }
        // reset column index
        reSizeColsIndex(headerList);

        // do cache update,将新的列数据放进spread上,和前端页面上
        setCacheAndUpdateClientCell(headerList);
    }

    /**
     * True when any column of the spread model is shown as a loan (debit and credit) column.
     */
    private boolean isExistLoanCol() {
        List<Column> columnList = WorkPaperUtil.getColumnList(getSpreadModel());
        for (Column column : columnList) {
            if (column.getLoanShow()) {
                return true;
            }
        }
        return false;
    }

    // 更新被选择的位置选择情况
    private void setSelectCell(int rowIndex, int colIndex, int rowCount, int colRount) {
        // Sets the client selection and caches a selector with inclusive ends; for example (2, 3,
        // 1, 2) covers row 2 and columns 3 to 4.
        Map<String, Object> params = new HashMap<String, Object>(16);
		params.put(SpreadProperties.FieldInsertMethod.R.k(), rowIndex);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), colIndex);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), rowCount);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), colRount);
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
		// 重新设置mdSpreadModel.selector
		SpreadSelector selector = new SpreadSelector(rowIndex, colIndex, rowIndex + rowCount - 1,
				colIndex + colRount - 1);
		getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
    }

    /**
     * Moves the selected header entries within the column list and rewrites the header cells on
     * the server sheet. Positions are relative to the first area's start column.
     */
    private boolean moveCol(int moveStep, int selectorStartCol, int selectorEndCol, List<Column> headerList) {
        SpreadManager spreadManager = getSpreadModel();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        TemplateModel template = getTemplateModel();

		if (template.getAreaRangeEntries() == null || template.getAreaRangeEntries().isEmpty()) {
            return false;
        }
        boolean isMoved = false;
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int rowDimAmount = template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        int startCellRowIdx = xy[1] - 1;
        int startCellColIdx = xy[0] - rowDimAmount;
        int size = headerList.size();
        int relativeStartIndex = -1;
        int relativeEndIndex = -1;
        if (moveStep > 0) {
            relativeStartIndex = selectorStartCol - xy[0];
            relativeEndIndex = selectorEndCol - xy[0];
            // 向右移动
            isMoved = moveItemForList(moveStep, relativeStartIndex, relativeEndIndex, headerList);
            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        } else if (moveStep < 0) {
            // 向左移动：先倒序排列，按右移处理
            Collections.reverse(headerList);
            // 倒序后的起始点
            relativeStartIndex = size - (selectorEndCol - xy[0]) - 1;
            // 倒序后的结束点
            relativeEndIndex = size - (selectorStartCol - xy[0]) - 1;
            isMoved = moveItemForList(-moveStep, relativeStartIndex, relativeEndIndex, headerList);
            // 恢复原顺序
            Collections.reverse(headerList);
            resetHeadName2Form(sheet, rowDimAmount, startCellRowIdx, startCellColIdx, headerList);
        }
        return isMoved;
    }

    // 选中区域是否都在列区域内
    private boolean isInRange() {
        // Checks the selection against every area; an empty area set returns true.
        SpreadManager spreadManager = getSpreadModel();
        int selectorStartCol = getSpreadSelector().getStartCol();
        int selectorEndCol = getSpreadSelector().getEndCol();

        int startcol = -1;
        int endcol = -1;
        for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
            String[] area = ps.getAreaRange().split(":");

            startcol = ExcelUtils.pos2X(area[0]);
            endcol = ExcelUtils.pos2X(area[1]);
            if (startcol != -1 && endcol != -1
                    && (selectorStartCol < startcol || selectorStartCol > endcol || selectorEndCol < startcol
                            || selectorEndCol > endcol)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the column list on the spread model, re-caches it, and sends the sheet's client
     * values so the client shows the new headers.
     */
    private void setCacheAndUpdateClientCell(List<Column> headerList) {
        SpreadManager spreadManager = getSpreadModel();
		WorkPaperUtil.saveColumnList(spreadManager, headerList);// 保存新的列到spread上
        Sheet sheet = spreadManager.getBook().getSheet(0);
		cacheSpreadModel(spreadManager);// 重新缓存
		List<Map<String, Object>> cellValues = sheet.createClientValuesConfig();
		// 将新的头名称填写到模板上去
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);
		}
	}
	
	/**
	 * Numbers the columns consecutively from the first area's start column, so list order decides
	 * each column's index.
	 */
	private void reSizeColsIndex(List<Column> headerList) {
		TemplateModel template = getTemplateModel();
		if (template == null || template.getAreaRangeEntries() == null || template.getAreaRangeEntries().isEmpty()) {
			return;
		}
		String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
		int[] xy = ExcelUtils.pos2XY(firstStartPosition);
		// 设置一下index
		for (int i = 0; i < headerList.size(); i++) {
			headerList.get(i).setColIndex(xy[0] + i);
		}
	}

    /**
     * Moves the block startCol..endCol right by moveStep. It returns false when the block would
     * run past the end. For example, [a,b,c,d] with 1..2 moved by one becomes [a,d,b,c].
     */
    private boolean moveItemForList(int moveStep, int startCol, int endCol, List<Column> headerList) {
        if (endCol + moveStep + 1 > headerList.size()) {
            return false;
        }
        List<Column> tmpList = new ArrayList<>(headerList.subList(endCol + 1, endCol + moveStep + 1));
        // 将中间的元素移到后面
		for (int i = endCol + moveStep; i >= startCol + moveStep; i--) {
			headerList.set(i, headerList.get(i - moveStep));
		}
        // 将tmpList元素赋值到headerList 前面的值
        int tmpIndex = 0;
        // 起始点
        for (int i = startCol; i <= startCol + moveStep - 1; i++) {
            headerList.set(i, tmpList.get(tmpIndex));
            tmpIndex++;
        }
        return true;
    }

    // 重置Sheet的头部名称显示
    private void resetHeadName2Form(Sheet sheet, int rowDimAmount, int startCellRowIdx, int startCellColIdx,
            List<Column> headerList) {
        // Writes the header names on the header row, starting right of the row-dimension columns;
        // an empty list writes nothing.
        if (headerList == null || headerList.isEmpty()) {
            return;
        }
        for (int i = 0; i < headerList.size(); i++) {
            Cell cell = sheet.getCell(startCellRowIdx, i + rowDimAmount + startCellColIdx);
            cell.setValue(headerList.get(i).getHeaderName());
        }
    }

    /**
     * Lets WorkPaperUtil fit the column list to the add or remove, then caches both models before
     * the client applies the operation.
     */
    private void adjustHeadList(AskExcuteInfo info) {
        WorkPaperUtil.adjustHeaderColumn(info, getTemplateModel(), getSpreadModel());
        cacheSpreadModel();
        cacheTemplateModel();
    }

    /**
     * 1：隐藏底层模板【插入列】 2：新建两个insertcomp\insertformulaCol [组件]、[公式列]
     *
     */
    private void setViewSpreadJs() {
        // Hides the built-in column-insert menu items, so columns can be inserted only as a
        // component or a formula column, which keeps the column list in step.
        List<Map<String, Object>> MenuItems = new ArrayList<Map<String, Object>>(10);
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
				SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), "insertColMany",
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        // 插件面板基础事件
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem(INSERT_COMPONENT,
                ResManager.loadKDString("插入组件", "WorkPaperTemplatePlugin_25", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[] { COL_HEADER });
        spreadEasyInvoker.addContextMenuItem(INSERT_FORMULA_COL,
                ResManager.loadKDString("插入公式列", "WorkPaperTemplatePlugin_26", FI_BCM_FORMPLUGIN, new Object[0]),
                new String[] { COL_HEADER });
    }

    /**
     * Opens the column-dimension dialog to insert a component at the selected column. The
     * selection must lie in the first area's columns and must not fall on a credit half.
     */
    public void insertComponent() {
        if (isEmptyAreaRange()) {
			getView().showTipNotification(
                    ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 必需在列区域里面
		if (!inAreaRange(getSelectorStartCol(), getTemplateModel().getAreaRangeEntries().get(0))) {
			getView().showTipNotification(
                    ResManager.loadKDString("请在列维区域中插入。", "WorkPaperTemplatePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (!isDebitCol()) {
            getView().showTipNotification(ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。",
                    "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Column> column_List = WorkPaperUtil.getColumnList(getSpreadModel());
        List<Column4Cache> columnList = getColList(column_List);
        List<WorkPaperTypeEnum> elements = WorkPaperUtil.filterPreWorkEnum(columnList);
        parameter.setCustomParam(type, getPageCache().get(type));
        // "sign" proposes a new user-defined column number based on the current column count.
        parameter.setCustomParam("sign", getAddColKey(column_List, column_List.size()));// 设置标记

		parameter.setCustomParam(INSERT_COMPONENT, INSERT_COMPONENT);
        parameter.setCustomParam("cloumn_elements", ObjectSerialUtil.toByteSerialized(elements));// 封装映射成员信息
		parameter.setCustomParam("collist", ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("isAddCol", true);
        parameter.setCustomParam("colIndex", column_List.size());
        // 设置模型信息
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
        CloseCallBack closeCallBack = new CloseCallBack(this, INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Tries "col_defined_" plus the column count and counts up until unused; with 3 columns and
     * col_defined_3 taken, it returns col_defined_4.
     */
    private String getAddColKey(List<Column> column_List, int colnum) {
		String key = COL_DEFINED + colnum;
        if (column_List.stream().anyMatch(column -> column.getNumber().equals(key))) {
            colnum += 1;
            return getAddColKey(column_List, colnum);
        } else {
            return key;
        }
    }

    /**
     * Same as insertComponent but for a formula column; "insert_type" records that a formula
     * column was requested.
     */
    public void insertFormulaCol() {
        if (isEmptyAreaRange()) {
			getView().showTipNotification(
                    ResManager.loadKDString("请先进行页面布局。", "WorkPaperTemplatePlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        // 必需在列区域里面
		if (!inAreaRange(getSelectorStartCol(), getTemplateModel().getAreaRangeEntries().get(0))) {
			getView().showTipNotification(
                    ResManager.loadKDString("请在列维区域中插入。", "WorkPaperTemplatePlugin_27", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        if (!isDebitCol()) {
            getView().showTipNotification(ResManager.loadKDString("存在借贷列，选择借方插入或选择贷方后一列插入，不能在借贷列中间插入。",
                    "WorkPaperTemplatePlugin_28", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        String type = getPageCache().get("type");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Column> column_List = WorkPaperUtil.getColumnList(getSpreadModel());
        List<Column4Cache> columnList = getColList(column_List);
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("collist", ObjectSerialUtil.toByteSerialized(columnList));
        parameter.setCustomParam("sign", getAddColKey(column_List, column_List.size()));// 设置标记
		parameter.setCustomParam("colIndex", column_List.size());
		parameter.setCustomParam("InsertFormulaCol", "InsertFormulaCol");
        parameter.setCustomParam("isAddCol", true);
        CloseCallBack closeCallBack = new CloseCallBack(this, INSERT_COMPONENT_FORMULA_COL);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
        getPageCache().put("insert_type", "formulaCol");
    }

    /**
     * Converts the columns for the dialog, numbered 0 up in list order. Missing process, audit
     * trail or currency members become null numbers.
     */
    private List<Column4Cache> getColList(List<Column> list) {
        List<Column4Cache> columnList = new ArrayList<>(list.size());
        int colnum = 0;
        for (Column col : list) {
            Column4Cache column = new Column4Cache(col.getNumber(), col.getHeaderName(), colnum, col.getDisplayChild(),
                    "", col.getProcess().p2 == null ? null : col.getProcess().p2.getNumber(),
                    col.getAuditTrial().p2 == null ? null : col.getAuditTrial().p2.getNumber(),
                    col.getCurrency().p2 == null ? null : col.getCurrency().p2.getNumber(), col.getFormula(),
                    col.getLoanShow());
            column.setUseDefault(col.isUseDefault());
            colnum++;
            columnList.add(column);
        }
        return columnList;
    }

    /**
     * True when the selected column lies between the area's start and end columns, both inclusive.
     */
    private boolean inAreaRange(int selectColIndex, AreaRangeEntry areaRangeEntry) {
        String areaRange = areaRangeEntry.getAreaRange();
        String[] splitArr = areaRange.split(":");
        int startcol = ExcelUtils.pos2X(splitArr[0]);
        int endcol = ExcelUtils.pos2X(splitArr[1]);
        if (!(selectColIndex >= startcol && selectColIndex <= endcol)) {
            return false;
        }
        return true;
    }

    /**
     * True when the template has no areas yet.
     */
    private boolean isEmptyAreaRange() {
        return getTemplateModel().getAreaRangeEntries().isEmpty();
    }

    /**
     * 注意点：取消时候返回值
     *
     * @param closedCallBackEvent
     */
    @SuppressWarnings("unchecked")
    private void fillBackSheet(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the dialog's result. A null result, a missing column or an empty header ends
        // without changes. Otherwise header cells are inserted at the selection, the new column is
        // merged into the list, and formulas, caches and the header lock are refreshed.
        TemplateModel template = getTemplateModel();
        SpreadManager spreadManager = getSpreadModel();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // 新增列或者新增公式列 pair: p1 = type ;p2 = column
        Pair<String, Column4Cache> pair = (Pair<String, Column4Cache>) ObjectSerialUtil
                .deSerializedBytes(returnData.toString());
        Column4Cache col4Cache = pair.p2;
        if (col4Cache == null) {
            return;
        }
        String header = col4Cache.getHeaderName();
        if (StringUtils.isEmpty(header)) {
            return;
        }
        // The column-list string taken before the insert is the key of the cached header-name map
        // used for the duplicate check.
        String columnSerializeBase64 = WorkPaperUtil.getColumnListStr(spreadManager);
        PositionInfo positionInfo = spreadManager.getAreaManager().getPostionInfoSet().iterator().next();
        Point start = ExcelUtils.pos2Point(positionInfo.getStartPosition());
        int row = start.y - 1;
        // 在列集合(MD)上展现
        spreadManager.getBook().getSheet(0).insertColumn(getSelectorStartCol());
        // A loan column inserts two server columns, labelled as the debit and credit parts of the
        // header.
        if (col4Cache.getLoanShow()) {
            // 增加一列
            spreadManager.getBook().getSheet(0).insertColumn(getSelectorStartCol() + 1);
			spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol()).setValue(
					String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21", FI_BCM_FORMPLUGIN,
                            new Object[0]), header));
            // 借方
			spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol() + 1).setValue(
					String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22", FI_BCM_FORMPLUGIN,
                            new Object[0]), header));
            // 贷方
        } else {
            spreadManager.getBook().getSheet(0).getCell(row, getSelectorStartCol()).setValue(header);
        }
        // 列名称重复校验
        Map<String, Set<String>> headNameMap = getCacheHeadNameMap();
        if (headNameMap != null) {
            Set<String> headNameSet = headNameMap.get(columnSerializeBase64);
            if (headNameSet.contains(header)) {
				getView().showTipNotification(
                        ResManager.loadKDString("列名称已经存在，不允许重复添加", "WorkPaperTemplatePlugin_29", FI_BCM_FORMPLUGIN,
                                new Object[0]));
                return;
            }
        }
        // 将最新的列的填写到
        fillDataToSpread(col4Cache, template, spreadManager, getPageCache().get(type));
        updateFrontFormulaToData();
        cacheTemplateModel(template);
        cacheSpreadModel(spreadManager);
		dealLockSysHead(true);
    }

    /**
     * function: 获取基于组件列头填写的头标识 1：不重复 2：已经重复，重新获取组件头名称
     *
     * @return
     */
    @SuppressWarnings("unchecked")
    private Map<String, Set<String>> getCacheHeadNameMap() {
        // Returns the header names of the current column list. The cache is reused only while its
        // key matches the current column-list string and is rebuilt otherwise. An empty column
        // list drops the cache and returns null.
        Map<String, Set<String>> headNameMap = null;
        SpreadManager spreadManager = getSpreadModel();
        String columnSerializeBase64 = WorkPaperUtil.getColumnListStr(spreadManager);
        if (StringUtils.isEmpty(columnSerializeBase64)) {
            if (getPageCache().get(colBase64headNameMap) != null) {
                getPageCache().remove(colBase64headNameMap);
            }
            return headNameMap;
        }
        String colMapBase64 = getPageCache().get(colBase64headNameMap);
        if (StringUtils.isEmpty(colMapBase64)) {
            headNameMap = initheadNameMap(columnSerializeBase64);
        } else {
            headNameMap = (Map<String, Set<String>>) SerializationUtils.deSerializeFromBase64(colMapBase64);
            // 1：重新保存 2：重新从MD上获取
            if (!headNameMap.isEmpty()) {
                if (!headNameMap.containsKey(columnSerializeBase64)) {
                    headNameMap.clear();
                    headNameMap = initheadNameMap(columnSerializeBase64);
                }
            } else {
                headNameMap = initheadNameMap(columnSerializeBase64);
            }
        }
        return headNameMap;
    }

    /**
     * Builds and caches a one-entry map of the current header names; with no columns it returns
     * null.
     */
    private Map<String, Set<String>> initheadNameMap(String columnSerializeBase64) {
        Map<String, Set<String>> headNameMap = new HashMap<String, Set<String>>(16);
        SpreadManager spreadManager = getSpreadModel();
        List<Column> headerList = WorkPaperUtil.getColumnList(spreadManager);
        Set<String> haderNameSet = new HashSet<String>(headerList.size());
        headNameMap.put(columnSerializeBase64, haderNameSet);
        if (headerList.isEmpty()) {
            return null;
        }
        for (Column column : headerList) {
            haderNameSet.add(column.getHeaderName());
        }
        getPageCache().put(colBase64headNameMap, SerializationUtils.serializeToBase64(headNameMap));
        return headNameMap;
    }

    /**
     * Merges the new column into the column list at the selected sheet column. User-defined
     * columns are renumbered by position, formulas that refer to them are rewritten, then the list
     * is saved and the client and area positions are updated.
     */
    private void fillDataToSpread(Column4Cache col4Cache, TemplateModel template, SpreadManager spreadManager,
            String type) {
        // 找到对应的开始列的位置,最后将该置填写进去
        String firstStartPosition = template.getAreaRangeEntries().get(0).getStartPosition();
        int[] xy = ExcelUtils.pos2XY(firstStartPosition);
        int startCellRowIdx = xy[1] - 1;
        int startCellColIdx = xy[0];

        int insertIndex = getSelectorStartCol();
        // 获取原列
        List<Column> headerList = WorkPaperUtil.getColumnList(spreadManager);
        List<Column> new_headerList = new ArrayList<Column>(headerList.size() + 1);// 新列
        String header = col4Cache.getHeaderName();// 获取头
        // 系统类型的列按名称取对应的编码
        WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum.getEnumByName(header);
        String number = (typeEnum == null) ? col4Cache.getNumber() : typeEnum.getNumber();
        String formula = col4Cache.getFormula();
        AreaRangeEntry firstArea = template.getAreaRangeEntries().get(0);
        ColDimensionEntryExt colDimensionEntryExt = WorkPaperUtil.getColDimensionEntryExt(getModelId(), firstArea,
                col4Cache, insertIndex);
        // 将数据填写到头部
        Column column = new Column(number, header, insertIndex, col4Cache.getDisplayChild(), formula,
                col4Cache.getLoanShow());
        // 设定核心字段
        Iterator<Pair<kd.fi.bcm.business.template.model.Dimension, Member>> iterator = colDimensionEntryExt
                .getDimMembers().iterator();
        // The column dimension entry yields four pairs, taken in this order: organization,
        // process, audit trail and currency.
        column.setOrg(iterator.next());
        column.setProcess(iterator.next());
        column.setAuditTrial(iterator.next());
        column.setCurrency(iterator.next());
        column.setUseDefault(col4Cache.isUseDefault());
        // 记录自定义列编号的新旧对应关系
        Map<String, String> numberMap = Maps.newHashMap();
        int x = startCellColIdx;
        int index = 0;
        // x tracks the sheet column of each existing column. A loan column advances x by two, and
        // the new column goes before the column found at insertIndex.
        for (Column col : headerList) {
            if (x != insertIndex) {
                col.setColIndex(x);
                new_headerList.add(col);
            } else {
                // 自定义类型时设置常规组件的自定义编号
                if (WorkPaperEnum.USERDEFINED.getNumber().equals(type) && !column.getNumber().startsWith(COL_DEFINED)) {
                    String oldnNmber = column.getNumber();
                    column.setNumber(COL_DEFINED + index + "@" + oldnNmber);
                }
                new_headerList.add(column);
                if (column.getNumber().startsWith(COL_DEFINED) && !column.getNumber().contains("@")) {
                    String oldnNmber = column.getNumber();
                    column.setNumber(COL_DEFINED + index);
                    numberMap.put(oldnNmber, column.getNumber());
                }
                x++;
                col.setColIndex(x);
                new_headerList.add(col);
                index++; // 已经添加插入的列
            }
            // Existing custom columns are renumbered to their new index, keeping any "@" suffix.
            // numberMap records old base to new base for the formula rewrite.
            if (col.getNumber().startsWith(COL_DEFINED)) {
                String preNumber = col.getNumber();
                String lastNumber = "";
                if (preNumber.contains("@")) {
                    lastNumber = preNumber.substring(preNumber.indexOf("@"));
                    preNumber = preNumber.split("@")[0];
                }
                col.setNumber(COL_DEFINED + index + lastNumber);
                numberMap.put(preNumber, COL_DEFINED + index);
            }
            x++;
            if (col.getLoanShow()) {
                x++;
            }
            index++; // 要更新序列标识
        }
        for (int i = 0; i < new_headerList.size(); i++) {
            new_headerList.get(i).setColIndex(startCellColIdx + i);
        }
        for (Column col : new_headerList) {
            String oldFormula = col.getFormula();
            // Rewrites the custom column numbers in formulas through numberMap; a result that
            // still contains "@" is post-processed by WorkPaperUtil.setFormula.
            if (oldFormula != null && oldFormula.contains(COL_DEFINED)) {
                StringBuilder sb = new StringBuilder();
                WorkPaperUtil.replaceFormulaNumber(sb, oldFormula, numberMap);
                String newFormula = sb.toString();
                if (sb.length() > 0 && newFormula.contains("@")) {
                    sb.setLength(0);
                    WorkPaperUtil.setFormula(sb, newFormula);
                    newFormula = sb.toString();
                }
                col.setFormula(newFormula);
            }
        }
        // 重新缓存
        WorkPaperUtil.saveColumnList(spreadManager, new_headerList);
        upgradeData(spreadManager, startCellRowIdx, insertIndex, column.getHeaderName(), column.getLoanShow());
        adjustPositionAfterInsertCol(insertIndex, column.getLoanShow());
    }

	/**
	 * Splits each loan column into debit ("0") and credit ("1") entries and returns false when the
	 * selected column is a credit half, so nothing is inserted between the two halves.
	 */
	private boolean isDebitCol() {
		String firstStartPosition = getTemplateModel().getAreaRangeEntries().get(0).getStartPosition();
		int[] xy = ExcelUtils.pos2XY(firstStartPosition);
		int startCellColIdx = xy[0];
		int insertIndex = getSelectorStartCol();
		List<Column> columnList = WorkPaperUtil.getColumnList(getSpreadModel());
		// Example: columns A and B, with B a loan column, and the area starting at 3; selecting
		// column 5 gives index 2, B's credit half, so the insert is refused.
		int index = insertIndex - startCellColIdx;
		List<Column> newColumnList = new ArrayList<>();
        for (Column column : columnList) {
            if (column.getLoanShow()) {
                // 借贷列拆成借方、贷方两列，通过debitCredit区分
                Column column1 = new Column(column.getNumber(), column.getHeaderName(), column.getColIndex(),
                        column.getDisplayChild(), column.getFormula(), column.getLoanShow());
                Column column2 = new Column(column.getNumber(), column.getHeaderName(), column.getColIndex(),
                        column.getDisplayChild(), column.getFormula(), column.getLoanShow());
                column1.setDebitCredit("0");// 借方为0
                column2.setDebitCredit("1");// 贷方为1
                newColumnList.add(column1);
                newColumnList.add(column2);
            } else {
                newColumnList.add(column);
            }
        }
        if( newColumnList.get(index).getLoanShow() && "1".equals(newColumnList.get(index).getDebitCredit())){
            return false;
        }
        return true;
	}

    /**
     * 新增列时在客户端插入列并写入列头名称，借贷列写入借方、贷方两列
     *
     * @param spreadManager
     * @param insertRowIndex 插入的行号
     * @param insertColIndex 插入的列号
     * @param columnName
     * @param loanShow
     */
    private void upgradeData(SpreadManager spreadManager, int insertRowIndex, int insertColIndex, String columnName,
            Boolean loanShow) {
        // 获取插入的列号
        List<Integer> insertCols = new ArrayList<>(10);
        // A loan column inserts two client columns, at insertColIndex and the next one.
        insertCols.add(insertColIndex);
        if (loanShow) {
            insertCols.add(insertColIndex + 1);
        }
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
        map.put("data", insertCols);
        // 在同步的时候将客户端新增加列
        SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), "template_spread", map);
        // 再次给客户端的cell 赋值
        List<Map<String, Object>> cellValues = new ArrayList<>(10);
        if (loanShow) {
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex,
                    String.format(ResManager.loadKDString("%s借方", "WorkPaperTemplatePlugin_21",
                            "fi-bcm-formplugin", new Object[0]), columnName)));// 借方
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex + 1,
                    String.format(ResManager.loadKDString("%s贷方", "WorkPaperTemplatePlugin_22",
                            "fi-bcm-formplugin", new Object[0]), columnName)));// 贷方
        } else {
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(insertRowIndex, insertColIndex, columnName));
        }
        // 将新的头名称填写到模板上去
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", cellValues);

    }

    /**
     * 必需先调整之后再刷新缓存，否则最后的位置将会填写错误
     *
     * @param colIndex
     * @param loanShow
     */
    private void adjustPositionAfterInsertCol(int colIndex, Boolean loanShow) {
        // Shifts every area right by one column, or two for a loan column, from colIndex and
        // copies the new range and start onto the matching template area.
        AdjustRangeEvent adjust;
        if (loanShow) {
            adjust = new AdjustRangeEvent(colIndex, 1, 2);
        } else {
            adjust = new AdjustRangeEvent(colIndex, 1, 1);
        }
        getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos -> {
            String adjustBeforePos = pos.getAreaRange();
            pos.adjustRange(adjust);
            AreaRangeEntry result = getTemplateModel().findAreaByArea(adjustBeforePos);
            if (result != null) {
                result.setAreaRange(pos.getAreaRange());
                result.setStartPosition(pos.getStartPosition());
            }
        });
    }

    /**
     * 按当前显示方式刷新行维度成员的显示
     */
    private void changeDisplay() {
        // Redraws the row-dimension headers and members in the display mode just chosen.
        TemplateModel template = getTemplateModel();
        // 刷新spreadJs
        buildRowData(template, getSpreadModel());
    }

    /**
     * 按显示方式（名称、编码、编码+名称）设置单元格的显示内容
     * 
     * @param cellValues
     * @param cell
     * @param name
     * @param number
     */
    private void buildSingleCellData(List<Map<String, Object>> cellValues, Cell cell, String name, String number) {
        // Chooses the text by display mode: btn_name shows the name, btn_number the number, and
        // btn_numname both, so number A01 and name Cash show "A01 Cash". It writes both the cell
        // and the client update list.
        String showType = getShowType();
        int rowNum = cell.getRow();
        int colNum = cell.getCol();
        String displayContent = name;
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = number;
        } else if ("btn_numname".equalsIgnoreCase(showType)) {
            displayContent = number + " " + name;
        }
        cell.setValue(displayContent);
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));

    }

    private String getShowType() {
        // An empty form value takes the sheet's stored mode, with "btn_row_" turned back into
        // "btn_", or else btn_numname. It is written back to the form so later calls skip this.
        String showType = getModel().getValue("showtype").toString();
        if (showType.isEmpty()) {
            showType = (String) getEffectiveSheet().getUserObject("wb_showType");
            if (showType != null) {
                showType = showType.replace("btn_row_", "btn_");
            } else {
                showType = "btn_numname";
            }
            getModel().setValue("showtype", showType);
        }
        return showType;
    }

    /*
     * 在数据区域左侧填写行维度名称及各行的维度成员
     */
    private void buildRowData(TemplateModel template, SpreadManager spreadManager) {

        // For each row-dimension column, working leftward from the area start, writes the
        // dimension name on the header row and redisplays every member cell of that column. All
        // changes go to the client in one update.
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        Sheet sheet = spreadManager.getBook().getSheet(0);
        // 不存在区域就不绘制左侧的行数据
        if (!areas.isEmpty()) {
            Pair<Point, Point> areaRange = getAreaRange(template);
            if (areaRange == null) {
                return;
            }
            Point spoint = areaRange.p1;
            List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>();
            // 批量填写行上面的维度名称
            List<RowDimensionEntry> rowDims = areas.get(0).getRowDimEntries();
            int rsz = rowDims.size();
            for (int i = 0; i < rsz; i++) {
                // 填写每一个维度的名称 、编码
                Cell headcell = sheet.getCell(spoint.y - 1, spoint.x - i - 1);
                // i counts from the column next to the area, so with two dimensions at start x 3,
                // column 2 gets the second dimension and column 1 the first.
                kd.fi.bcm.business.template.model.Dimension dimension = rowDims.get(rsz - i - 1).getDimension();
                String dname = dimension.getName();
                String dnumber = dimension.getNumber();
                buildSingleCellData(cellValues, headcell, dname, dnumber);
                List<Cell> cols = sheet.getCol(spoint.x - i - 1);
                cols.forEach(cell -> {
                    List<IDimMember> uobj = cell.getMemberFromUserObject();
                    // 代表此单元格不存在维度成员信息，跳过
                    if (uobj == null || uobj.isEmpty()) {
                        return;
                    } else {
                        IDimMember member = uobj.get(0);
                        // 存在名称和编码的情况下
                        if (uobj.size() == 2) {
                            uobj.remove(member);
                        }
                        // 成员名称为空时按编码找回名称
                        String name = member.getName();
                        String number = member.getNumber();
                        // A member stored without a name has it looked up by dimension and member
                        // number in the current model and kept on the member.
                        if (name == null || StringUtils.isEmpty(name)) {
                            name = MemberReader
                                    .findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dnumber, number)
                                    .getName();
                            member.setName(name);
                        }
                        buildSingleCellData(cellValues, cell, name, number);
                    }
                });
            }
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread",
                    Lists.newArrayList(cellValues));
        }
    }

    // Area 区域坐标
    private Pair<Point, Point> getAreaRange(TemplateModel tmplate) {
        // Same rule as the position-set version, but read from the template's area entries; no
        // areas returns null.
        List<AreaRangeEntry> areas = tmplate.getAreaRangeEntries();
        Point startPoint = null;
        Point endPoint = null;
        if (areas.isEmpty()) {
            return null;
        }
        for (AreaRangeEntry area : areas) {
            String[] split = area.getAreaRange().split(":");
            Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
            Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
            if (startPoint == null || endPoint == null) {
                startPoint = currentStartPoint;
                endPoint = currentEndPoint;
            } else {
                if (startPoint.y > currentStartPoint.y) {
                    startPoint = currentStartPoint;
                }
                if (endPoint.y < currentEndPoint.y) {
                    endPoint = currentEndPoint;
                }
            }
        }
        return Pair.onePair(startPoint, endPoint);
    }

    @Override
    public void showFormulaPanel(int row, int col) {
		getView().showTipNotification(
                ResManager.loadKDString("不支持公式编辑。", "WorkPaperTemplatePlugin_30", FI_BCM_FORMPLUGIN, new Object[0]));
    }

    /**
     * 添加公式
     */
    public void showFormula() {
        // Opens the report-info formula editor for the selected cell. Inside the area region, only
        // rows allowed by getCanSetFormulDataArea may get one.
        int row = getSelectorStartRow();
        int col = getSelectorStartCol();
        if (checkPosition(row, col)) {
            if (!TemplateVerification.getCanSetFormulDataArea(getTemplateModel(), getSpreadModel()).contains(row)) {
                getView().showTipNotification(ResManager.loadKDString("数据区域不能录入报表信息。",
                        "WorkPaperTemplatePlugin_31", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
        }
        if (getEffectiveSheet() == null || row < 0 || col < 0) {
            return;
        }
        Cell cell = getEffectiveSheet().getCell(row, col);
        String formula = cell.getFormula();
        if (StringUtils.isEmpty(formula)) {
            openFormula(null, formula);
        } else {
            try {
                // Control characters are stripped before parsing; a formula that still cannot be
                // parsed raises a business error.
                formula = formula.replaceAll("\\p{C}", "");
                Expression e = ExcelFormulaPaserHelper.parse(formula);
                openFormula(e, formula);
            } catch (Exception ee) {
				throw new KDBizException(
                        ResManager.loadKDString("公式解析错误。", "WorkPaperTemplatePlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }
        // The cell position is remembered so the editor's result is written to this cell even if
        // the selection changes.
        getPageCache().put(sfr, String.valueOf(row));
        getPageCache().put(sfc, String.valueOf(col));
    }

    /**
     * 判断单元格是否在行维度区域与数据区域（含表头行）的范围内
     *
     * @param row
     * @param col
     * @return
     */
    private boolean checkPosition(int row, int col) {
        // The region runs from the header row and first row-dimension column of the topmost area
        // to the end of the lowest area; for a start at (2, 2) with two dimensions it begins at
        // column 0, row 1.
        String pos = ExcelUtils.xy2Pos(col, row);
        MultiAreaPositionsManager areaManager = getSpreadModel().getAreaManager();
        TemplateModel templateModel = getTemplateModel();

        if (areaManager == null || areaManager.getPostionInfoSet().isEmpty()
                || templateModel.getAreaRangeEntries().isEmpty()) {
            return false;
        }

        int wpRowDimSize = 0;
        for (AreaRangeEntry areaRangeEntry : templateModel.getAreaRangeEntries()) {
            List<RowDimensionEntry> rowDimEntries = areaRangeEntry.getRowDimEntries();
            if (!rowDimEntries.isEmpty()) {
                wpRowDimSize = rowDimEntries.size();
                break;
            }
        }
        Pair<Point, Point> pair = getAreaRange(areaManager.getPostionInfoSet());
        String startStr = ExcelUtils.xy2Pos(pair.p1.x - wpRowDimSize, pair.p1.y - 1);
        String endStr = ExcelUtils.xy2Pos(pair.p2.x, pair.p2.y);
        return SpreadAreaUtil.isInArea(pos, startStr + ":" + endStr);
    }

    /**
     * Without an expression the newrptinfo editor opens. A function opens its editor only when its
     * name, ignoring case, is in FormulaConfig; other formulas open nothing.
     */
    private void openFormula(Expression e, String formula) {
        if (e == null) {
            openFormulaEdit(formula, "newrptinfo");
        } else if ((Object) e instanceof FunctionExpr) {
			String selectedNodeNumber = ((FunctionExpr) (Object) e).getFuncionName().toLowerCase(Locale.ENGLISH);
			// 判断公式是否存在
			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(
					f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
			if (exitformula) {
				openFormulaEdit(formula, selectedNodeNumber);
			}
        }
    }

    /**
     * The guide page is chosen from the formula's definition. An existing formula is passed in
     * lower case, and the result returns to "setFormula".
     */
    private void openFormulaEdit(String formula, String selectedNodeNumber) {
        FormShowParameter parameter = new FormShowParameter();
        ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter,
                getModelId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // UI编辑
        parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("accttype", selectedNodeNumber);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		if ((formula != null) && !BCMStringUtil.trim(formula).isEmpty()) {
			parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
		}
        parameter.setCaption(ResManager.loadKDString("报表信息编辑", "WorkPaperTemplatePlugin_33", FI_BCM_FORMPLUGIN, new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void handleCallBackFormula(String returndata) {
        // Uses the remembered sfr/sfc cell when present, or the current selection otherwise.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (getPageCache().get(sfr) != null) {
            int row = Integer.parseInt(getPageCache().get(sfr));
            int col = Integer.parseInt(getPageCache().get(sfc));
            cell = getEffectiveSheet().getCell(row, col);
        }
        cell.setFormula(returndata);
        // 将信息填写到前端
        Map<String, Object> formula = new HashMap<String, Object>(4);
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		// isUndo is passed as true with the client formula call.
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(formula));
		cacheSpreadModel();
    }

    /**
     * Registers only the newrptinfo formula on the client, with its argument count, return type 1
     * and a description of its name and parameters.
     */
    private void registerFormula() {

        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
			if ("newrptinfo".equalsIgnoreCase(f.getNumber())) {
				Map<String, Object> formula = new HashMap<String, Object>(4);
				formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
				formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
				formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
				Map<String, Object> description = new HashMap<String, Object>(2);
				description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
				description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
				formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
				SpreadClientInvoker.invokeRegisterCustomFormulaMethod(getClientViewProxy(), "template_spread",
						Lists.newArrayList(formula));
			}
		}
	}

    /**
     * Removes every formula on sheet 0 from the model and sends null formulas for those cells to
     * the client in one call.
     */
    private void clearFormula() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(16);
        // 清空模型和前端的公式
        getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.getFormula() != null) {
                Map<String, Object> formula = new HashMap<String, Object>(4);
                formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
				list.add(formula);
				cell.setFormula(null);
			}
        });
		SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", list);
	}

}
