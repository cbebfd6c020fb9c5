/*
 * Drives a dialog that lays out a working-paper template as three dynamic panels: general
 * dimensions, row dimensions repeated per row group, and columns. Users pick dimension members in
 * modal selector forms, add or remove row groups and columns, and drag elements within or between
 * panels. Nearly all state lives in the page cache as serialized values keyed by element sign: the
 * row dimension order, the last row-group index, per-type column lists, the column
 * sign-to-header-to-number mapping and a column counter. Every layout change rebuilds the element
 * styles, re-renders the page and then re-applies drag and drop. On confirm, the selections are
 * checked and turned into area ranges, row members and column definitions on the template model.
 * The model, the spread JSON and the type go back to the parent form.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.LabelElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * 底稿模板页面布局插件
 */
public class TemplatePageSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    private static final String DIMS = "dims";
    private static final String GENERAL = "general";
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String PANEL = "panel";

    /**
     * Cache key for a combined dimension entry; it is dropped whenever the row dimension list
     * changes so that it is rebuilt later.
     */
    private static final String ALL = "allPoint";
    /**
     * Cache key of the JSON map from "bcm_"-prefixed dimension number to dimension name, filled by
     * getRowEntry.
     */
    private static final String ALL_NAME = "map";
    /**
     * Cache key of the JSON map from "bcm_"-prefixed dimension number to its dimension sequence,
     * and also the map field read from point entries in openMultiF7.
     */
    private static final String ALL_SEQ = "seq";
    /**
     * Cache key for the once-computed list of "bcm_"-prefixed row-capable dimension numbers.
     */
    private static final String ROWCACHE = "rowcache";
    /**
     * Cache key holding the zero-based index of the last row group, so there are ROWNUM + 1
     * groups; 0 means a single group.
     */
    private static final String ROWNUM = "rownum";
    /**
     * Cache key for the column counter that addCol uses to build a new column sign and that
     * deleteColElement treats as the current column count.
     */
    private static final String COLNUM = "colnum";
    /**
     * Suffixed with the type; stores how many columns were added beyond the saved count, as
     * computed in resetColValue.
     */
    private static final String COLADDNUM = "coladdnum";
    /**
     * Count of columns that came from the saved template, or from the type's defaults when there
     * are no areas; resetColValue subtracts it to get COLADDNUM.
     */
    private static final String COLSAVEDNUM = "colsavednum";
    /**
     * Every column element sign starts with this prefix; click, closedCallBack, propertyChanged
     * and the drop handler all route on it.
     */
    private static final String COLPREFIX = "col_";
    /**
     * Sign prefix for columns the user defined, for example "col_defined_3".
     */
    private static final String DEFINED = "defined_";
    /**
     * Sign prefix for columns that use the type's default definition, for example "col_pre_0".
     */
    private static final String PRE = "pre_";
    /**
     * Dimensions that belong to columns: they are never offered as row dimensions and never made
     * draggable in the general panel.
     */
    private static final Set<String> colnumbers = Sets.newHashSet("entity", "process", "audittrail", "currency");

    /**
     * Suffixed with the type, for example COL_CACHE_KEY + type; holds the serialized List of
     * Column4Cache for that type, so each type keeps its own column list.
     */
    private static final String COL_CACHE_KEY = "col_cache_key";
    private static final String TYPE = "type";
    /**
     * The type the dialog was opened with; saved template columns apply only while the current
     * type equals it.
     */
    private static final String SAVEDTYPE = "savedtype";
    /**
     * Cache key of the serialized list of Tuples (element sign, header name, column number), kept
     * in the same order as the column panel and the column cache.
     */
    private static final String CODEMAPPINGCONTROL = "codemappingcontrol";

    /**
     * Cache key of a map from row dimension sign to (display name, member entity), used to rebuild
     * row elements after drag operations.
     */
    private static final String ROWNAME = "rowname";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";

    private static final String MODEL = "model";
    private static final String ROW_PANEL = "rowpanel";
    private static final String SCOPE = "scope";
    private static final String GENERAL_PANEL = "generalpanel";

    /**
     * Rebinds the control mapping of an already built dynamic page on each request, so controls
     * created earlier can still be resolved.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (getPage(this.getView()) != null)
            getPage(this.getView()).bindCtrlMapping(this.getView());
    }

    /**
     * Description: 注册事件的监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these fixed buttons are registered here; the dynamic text fields get their click
        // listener in onGetControl.
        addClickListeners("btn_confirm", "btnaddf7", "btndelf7", "btnaddcol", "btndelcol", "btnresetcol");
    }

    /**
     * Builds the three panels in a fixed order, renders them, fills the values, then enables drag
     * and drop. setDraggable must run last because it reads the ROWNUM that setDefaultValue
     * caches.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String type = (String) this.getView().getFormShowParameter().getCustomParam(TYPE);
        IPageCache pageCache = this.getPageCache();
        // Records the type the dialog was opened with, so later type switches can tell whether the
        // saved template columns still apply.
        pageCache.put(SAVEDTYPE, type);
        Page page = getPage(this.getView());
        // A cached page is reused and the new areas are added to it; otherwise layout starts from
        // an empty page.
        page = page == null ? new Page() : page;
        TemplateModel template = this.getTemplateModel();
        // GENERAL goes first because each initPageViewPanel call appends its signs to the cached
        // DIMS list, and the ROW and COL panels build on that list.
        page.addArea(initPageViewPanel(GENERAL, template, type));
        page.addArea(initPageViewPanel(ROW, template, type));
        page.addArea(initPageViewPanel(COL, template, type));
        resetElementStyle(page.getAreaList());
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        setDefaultValue(type);
        setDraggable();

    }

    // 重置列维
    private void resetCol() {
        Page page = getPage(this.getView());
        Area colPanel = page.findAreaBySign(COL + PANEL);
        colPanel.getElementListList().clear();
        IPageCache pageCache = this.getPageCache();
        String savedType = pageCache.get(SAVEDTYPE);
        String type = pageCache.get(TYPE);
        // Passing null areas forces addElement2Col into its default branch, which creates
        // col_pre_0, col_pre_1 and so on, one per default column of the type.
        addElement2Col(null, type, savedType, colPanel, 0);
        getPageCache().put(COLSAVEDNUM, String.valueOf(0));
        Map<String, Map<String, Map<String, Object>>> dimInfo = getDimInfo();
        resetElementStyle(page.getAreaList());
        // The true flag is passed because the column elements were replaced entirely rather than
        // only added to.
        setPage(this.getView(), page, true);
        page.updatePage(this.getView());
        setDraggable();
        // Builds a default Column4Cache for each default of the type and writes its display text
        // under the same col_pre_N sign that addElement2Col just created, so panel and cache stay
        // index-aligned.
        List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
        int colnum = 0;
        List<Column4Cache> columnList = new ArrayList<>(enums.size());
        for (WorkPaperTypeEnum workPaperType : enums) {
            Column4Cache column = new Column4Cache(workPaperType.getNumber(), workPaperType.getHeaderName(), colnum, workPaperType.isDisplayChild(), "", workPaperType.getProcessNum(), workPaperType.getAuditTrailNum(), workPaperType.getCurrencyNum(), "", workPaperType.isLoanShow());
            column.setUseDefault(true);
            initDefaultValue4Col(type, COLPREFIX + PRE + colnum, column, dimInfo);
            colnum++;
            columnList.add(column);
        }
        // The column counter ends equal to the number of default columns, for example 4 defaults
        // give COLNUM 4.
        this.cachLastColIndex(colnum);
        pageCache.put(COL_CACHE_KEY + type, ObjectSerialUtil.toByteSerialized(columnList));
    }

    /**
     * Fixed buttons are handled in the switch and return; any other key is a dynamic text field,
     * either a dimension field (opens the member selector) or a column field (opens the column
     * editor).
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnaddf7":
                addF7();
                return;
            case "btndelf7":
                deleteF7();
                return;
            case "btnaddcol":
                addCol();
                return;
            case "btndelcol":
                deleteColElement();
                return;
            case "btnresetcol":
                resetCol();
                return;
            case "btn_confirm":
                String type = (String) this.getModel().getValue(TYPE);
                // Confirm is refused when the column list cached for the selected type is missing
                // or empty, so at least one column is required.
                String colCache = this.getPageCache().get(COL_CACHE_KEY + type);
                List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
                if (cols4Cache == null || cols4Cache.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("列维至少选择一个，请先新增列维，再点击确认。", "TemplatePageSettingPlugin_1", FI_BCM_FORMPLUGIN));
                    return;
                }
                actionConfirm();
                return;
        }

        List<String> dims = getDims();
        // 弹出打开维度选择页面
        String dim = checkAndGetKey(dims, key);
        if (dim != null) {
            // Marks in the page cache that the selector was opened from the working-paper layout
            // dialog.
            this.getPageCache().put("bcm_workingpaper", "true");
            openMultiF7(key, dim);
        } else if (key.startsWith(COLPREFIX)) {
            this.getPageCache().put("bcm_workingpaper", "true");
            // Editing an existing column passes no index; only adding a column supplies colIndex.
            openColEdit(key, false, null);
        }
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    // 弹出维度成员选择页面
    private void openMultiF7(String key, String dim) {
        // 维度选择页面
        FormShowParameter para = new FormShowParameter();
        Map<String, Object> params = new HashMap<>();
        int paramvalue = 0;
        // Finds the dimension sequence by a case-insensitive match on number; if nothing matches,
        // sequence 0 is sent.
        List<Map<String, String>> list = getPointEntry();
        // 给自定义参数dimension设置值
        for (Map<String, String> map : list) {
            if (dim.equalsIgnoreCase(map.get("number"))) {
                paramvalue = Integer.parseInt(map.get(ALL_SEQ));
                break;
            }
        }
        // An empty field also drops its cached selection, so the selector does not open with stale
        // members.
        if (this.getValue(key) == null || StringUtils.isEmpty(this.getValue(key).toString())) {
            this.setValue(key, null);
            this.getPageCache().remove(key);
        }
        params.put("dimension", paramvalue + "");
        params.put("sign", key);
        params.put("isUpDownBtn", true);
        // KEY_MODEL_ID is cached by onGetControl when a clickable field is created, so it is
        // present before any field click reaches here.
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        params.put("KEY_MODEL_ID", modelId);
        para.setCustomParams(params);
        // The inter-company dimension uses its own selector form; every other dimension shares the
        // base selector.
        if ("InternalCompany".equalsIgnoreCase(dim)) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The caption is the dimension name looked up by the same sequence, followed by the
        // localized member-selection suffix.
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplatePageSettingPlugin_2", FI_BCM_FORMPLUGIN), QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * Creates the separator label placed before each row group except the first, with sign
     * "label!n"; deleteF7 relies on that "!n" suffix to remove it together with its group.
     */
    private LabelElement addLabelElement(int number) {
        return new LabelElement(getRowSuffix("label", number), "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014", new LocaleString("15px"));
    }

    // 创建指定组号的行维文本元素
    private TextEditElement addTextEditElementForRow(Map<String, String> map, int number) {
        return new TextEditElement(map.get("name"), getRowSuffix(map.get("sign"), number), map.get("entity"));
    }

    /**
     * Appends a new row group at index ROWNUM + 1 with one field per row dimension. Current values
     * are captured first because re-rendering the page clears the field values, and they are
     * written back afterwards.
     */
    private void addF7() {
        int number = Integer.parseInt(this.getPageCache().get(ROWNUM)) + 1;
        Page page = getPage(this.getView());
        Area area = page.findAreaBySign(ROW_PANEL);
        Map<String, Object> valueMap = getValueMap(area.getElementListList(), this.getPageCache());
        area.addElement(addLabelElement(number));
        // Dimensions come from the point entries in their order, filtered to those in the cached
        // ROW list, so the new group holds exactly the row dimensions.
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        for (Map<String, String> map : this.getPointEntry()) {
            if (row.contains(map.get("sign"))) {
                area.addElement(addTextEditElementForRow(map, number));
            }
        }
        this.getPageCache().put(ROWNUM, String.valueOf(number));
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        this.getModel().getDataEntity(true);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        setDraggable();

        // 给元素重新赋值
        for (int i = 0; i <= number; i++) {
            for (String dim : row) {
                String rowSuffix = getRowSuffix(dim, i);
                this.setValue(rowSuffix, valueMap.get(rowSuffix));
            }
        }
        this.getView().updateView(ROW_PANEL);
    }

    /**
     * Removes the highest-numbered row group along with its separator label, its cached selections
     * and its field values; group 0 can never be removed.
     */
    private void deleteF7() {
        int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
        // 大于0的时候才减少
        if (number == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("至少存在一个行维组合。", "TemplatePageSettingPlugin_3", FI_BCM_FORMPLUGIN));
            return;
        }
        Page page = getPage(this.getView());
        Area rowArea = page.findAreaBySign(ROW_PANEL);
        List<String> needDel = new ArrayList<>();
        for (Element element : rowArea.getElementListList()) {
            String[] split = element.getSign().split("!");
            // Only signs with exactly one "!" whose suffix equals the last group number match, so
            // "label!n" is removed along with the fields "dim!n".
            if (split.length == 2 && split[1].equals(number + "")) {
                needDel.add(element.getSign());
            }
        }
        needDel.forEach(sign -> {
            rowArea.removeElememt(sign);
        });
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        // 清空最后一行的成员
        for (String dim : row) {
            String rowSuffix = getRowSuffix(dim, number);
            this.getPageCache().remove(rowSuffix);
            this.setValue(rowSuffix, null);
        }
        // After removal the last group index drops by one, for example from 2 to 1, leaving groups
        // 0 and 1.
        this.getPageCache().put(ROWNUM, String.valueOf(number - 1));
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Adding a column does not create an element here; it opens the column editor, and the element
     * is added in closedCallBack once the editor returns a column.
     */
    private void addCol() {
        int colnum = this.getLastColIndex();
        String key = getAddColKey(colnum);
        openColEdit(key, true, colnum);
    }

    /**
     * Builds "col_defined_N" and increases N until no mapping tuple uses it as a sign or a number.
     * For example, with COLNUM 3 and an existing col_defined_3, it returns col_defined_4.
     */
    private String getAddColKey(int colnum) {
        String key = COLPREFIX + DEFINED + colnum;
        List<Tuple<String, String, String>> colCodeMapping = this.getColCodeMapping();
        // 判重，如果重复，递归迭代
        if (colCodeMapping.stream().anyMatch(pair -> pair.p1.equals(key) || pair.p3.equals(key))) {
            colnum++;
            return getAddColKey(colnum);
        }
        return key;
    }

    /**
     * 功能描述：删除列维功能
     */
    public void deleteColElement() {
        IPageCache pageCache = this.getPageCache();
        int colnum = this.getLastColIndex();
        String type = pageCache.get(TYPE);
        // COLNUM is treated as the number of columns present; when it is 0 or below there is
        // nothing to delete.
        if (colnum <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前不存在可删除的列维成员。", "TemplatePageSettingPlugin_4", FI_BCM_FORMPLUGIN));
            return;
        }
        List<Column4Cache> columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(pageCache.get(COL_CACHE_KEY + type));
        List<Tuple<String, String, String>> colCodeMapping = this.getColCodeMapping();
        // The mapping and the column list are kept index-aligned, so the last column's tuple sits
        // at the index of the last column-list entry.
        Tuple<String, String, String> tuple = colCodeMapping.remove(columnList.size() - 1);
        this.cacheColCodeMapping(colCodeMapping);
        columnList.remove(columnList.size() - 1);
        pageCache.put(COL_CACHE_KEY + type, ObjectSerialUtil.toByteSerialized(columnList));
        colnum--;
        String sign = tuple.p1;

        Page page = getPage(this.getView());
        Area area = page.findAreaBySign(COL + PANEL);
        area.removeElememt(sign);

        // 清除
        pageCache.remove(sign);

        // COLADDNUM counts only columns added after the saved ones, so it goes down only while
        // positive and never below 0.
        int colAddNum = pageCache.get(COLADDNUM + type) == null ? 0 : Integer.parseInt(pageCache.get(COLADDNUM + type));
        if (colAddNum != 0) {
            colAddNum--;
            pageCache.put(COLADDNUM + type, String.valueOf(colAddNum));
        }
        this.cachLastColIndex(colnum);
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        setDraggable();
    }

    /**
     * Opens the column editor in a modal form. It receives the type, the current column list and,
     * when editing, the cached column for the sign. The sign is the callback action id, and
     * closedCallBack routes on it by its "col_" prefix.
     */
    private void openColEdit(String key, boolean isAddCol, Integer colIndex) {
        FormShowParameter parameter = new FormShowParameter();
        String type = this.getPageCache().get(TYPE);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam("isAddCol", isAddCol);
        parameter.setCustomParam("column", isAddCol ? "" : this.getPageCache().get(key));
        parameter.setCustomParam("collist", this.getPageCache().get(COL_CACHE_KEY + type));
        parameter.setCustomParam("sign", key);

        if (colIndex != null) {
            parameter.setCustomParam("colIndex", colIndex);
        }

        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        parameter.setCustomParam("KEY_MODEL_ID", modelId);

        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    // 匹配元素的sign是否合法
    private String checkAndGetKey(List<String> dims, String key) {
        for (String dim : dims) {
            dim = dim.toLowerCase(Locale.ENGLISH);
            // 匹配规则：a主键从全量维度取，a!1，由全量维度加自定义序号生成，带叹号的是第1，2，3区域
            if (key.equals(dim) || key.startsWith(dim + '!')) {
                return dim;
            }
        }
        return null;
    }

    // 确认按钮
    private void actionConfirm() {
        if (this.fillBack2TemplateModel(this, this.getTemplateModel())) {

            TemplateModel template = this.getTemplateModel();
            SpreadManager spread = new SpreadManager(null, null);
            String type = (String) this.getModel().getValue(TYPE);
            String colCache = this.getPageCache().get(COL_CACHE_KEY + type);
            // May throw when the layout would exceed the cell limit; in that case nothing below
            // runs and the area entries are left as they were.
            List<String> areas = this.calculateAreas(colCache);
            template.getAreaRangeEntries().clear();
            for (int i = 0; i < areas.size(); i++) {
                // The text before ":" in each area string is its start position. Each area is
                // added to the template first, so fillBack2RankMember fills the entry that was
                // just created.
                this.handleAreaSettingEvent(areas.get(i), areas.get(i).split(":")[0], template, spread);
                fillBack2RankMember(i, template);
            }
            List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
            AreaRangeEntry firstArea = template.getAreaRangeEntries().get(0);
            List<Column> columnList = new ArrayList<>(10);
            // Column indexes of the final columns start at the x (column) coordinate of the first
            // area's start position and increase by one per cached column.
            int startColIdx = ExcelUtils.pos2XY(firstArea.getStartPosition())[0];
            int i = 0;
            for (Column4Cache col4Cache : cols4Cache) {
                String header = col4Cache.getHeaderName();
                String number = col4Cache.getNumber();
                String formula = col4Cache.getFormula();
                ColDimensionEntryExt colDimensionEntryExt = WorkPaperUtil.getColDimensionEntryExt(this.getModelId(), firstArea, col4Cache, startColIdx + i);
                Column column = new Column(number, header, startColIdx + i, col4Cache.getDisplayChild(), formula, col4Cache.getLoanShow());
                column.setUseDefault(col4Cache.isUseDefault());
                // The member pairs are read in a fixed order: organization, process, audit trail
                // only when the model has that dimension, then currency. The iterator order must
                // match how WorkPaperUtil builds the dimension members.
                Iterator<Pair<Dimension, Member>> iterator = colDimensionEntryExt.getDimMembers().iterator();
                column.setOrg(iterator.next());
                column.setProcess(iterator.next());
                if (isExistAuditTrailDimension()) {
                    column.setAuditTrial(iterator.next());
                }
                column.setCurrency(iterator.next());
                columnList.add(column);
                i++;
            }

            WorkPaperUtil.saveColumnList(spread, columnList);
            // View point entries are cleared before the template is handed back, after they were
            // used to build the general panel.
            template.getViewPointDimensionEntries().clear();
            Tuple<TemplateModel, String, String> result = Tuple.create(template, JsonSerializerUtil.toJson(spread), (String) this.getModel().getValue("type"));
            returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<String> dims = getDims();
        if (!actionId.startsWith(COLPREFIX + DEFINED) && !actionId.startsWith(COLPREFIX + PRE)) {
            String dim = checkAndGetKey(dims, actionId);
            // 获得弹窗返回值
            if (dim != null) {
                // A null result means the selector was closed without confirming, and the field
                // stays unchanged.
                DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (doc != null) {

                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(10);
                    // The returned rows are read by position: index 4 is the id, 5 the range
                    // scope, 2 the number and 3 the name.
                    for (DynamicObject dot : doc) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", dot.get(4).toString());
                        map.put(SCOPE, dot.get(5).toString());
                        map.put(NUMBER, dot.get(2).toString());
                        map.put("name", dot.get(3).toString());
                        buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                        list.add(map);
                    }
                    // An empty selection clears both the field and its cached JSON. Otherwise the
                    // display text loses its trailing comma and the member list is cached as JSON
                    // under the field sign.
                    if (StringUtils.isEmpty(sb.toString())) {
                        this.setValue(actionId, sb.toString());
                        this.getPageCache().remove(actionId);
                    } else {
                        this.setValue(actionId, sb.substring(0, sb.length() - 1));
                        this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                    }
                }
            }
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();

        if (returnData != null) {
            // 把编辑完成的列元素返回到设置页面
            Pair<String, Column4Cache> pair = (Pair<String, Column4Cache>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
            String elementSign = pair.p1;
            Column4Cache newCol = pair.p2;
            if (newCol == null || elementSign == null) {
                return;
            }
            boolean isAdd = true;
            String type = (String) this.getModel().getValue(TYPE);
            List<Column4Cache> columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(COL_CACHE_KEY + type));
            // A column counts as new only when its number is not yet in the type's column list and
            // the editor was not opened from a default col_pre_ element.
            for (Column4Cache column : columnList) {
                if (column.getNumber().equals(newCol.getNumber())) {
                    isAdd = false;
                    break;
                }
            }
            if (actionId.startsWith(COLPREFIX + PRE)) {
                isAdd = false;
            }
            Page page = getPage(this.getView());
            Area colArea = page.findAreaBySign(COL + PANEL);
            List<Tuple<String, String, String>> colCodeMapping = this.getColCodeMapping();
            if (isAdd) {
                // 新增列元素
                TextEditElement textEdit = new TextEditElement(newCol.getHeaderName(), newCol.getNumber(), null);
                colArea.addElement(textEdit);
                colCodeMapping.add(Tuple.create(newCol.getNumber(), newCol.getHeaderName(), newCol.getNumber()));
                this.cacheColCodeMapping(colCodeMapping);
                int colnum = this.getLastColIndex();
                colnum++;
                this.cachLastColIndex(colnum);
                refreshPage(page);
                // Passing newCol appends it to the column cache and writes its display text under
                // its number, which is the sign just given to the element.
                this.resetColValue(type, newCol, null, elementSign);
                setDraggable();
                return;
            }
            TextEditElement textEdit = (TextEditElement) page.findElementBySign(elementSign);
            // Edits keep the element sign but rename its label to the new header.
            textEdit.setName(newCol.getHeaderName());

            // 更新映射，名字和number不一样了
            Integer index = null;
            // The tuple at the same position is replaced rather than removed and appended, so the
            // column order in the mapping is kept.
            for (Tuple<String, String, String> colSign : colCodeMapping) {
                if (colSign.p1.equalsIgnoreCase(elementSign)) {
                    index = colCodeMapping.indexOf(colSign);
                }
            }
            if (index != null) {
                colCodeMapping.remove((int) index);
                colCodeMapping.add(index, Tuple.create(elementSign, newCol.getHeaderName(), newCol.getNumber()));
                this.cacheColCodeMapping(colCodeMapping);
            }

            refreshPage(page);
            // Passing the modified column replaces the matching cache entry and refreshes its
            // display text under the unchanged sign.
            this.resetColValue(type, null, newCol, elementSign);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        String newValue = (String) this.getModel().getValue(key);
        List<String> dims = getDims();
        String dim = checkAndGetKey(dims, key);

        // 判断是否有效dim，结果是否为空，清理缓存
        if (dim != null) {
            // Clearing a dimension field drops its cached member list, so fillBack2TemplateModel
            // will see it as unselected.
            if (StringUtils.isEmpty(newValue)) {
                this.getPageCache().remove(key);
            }
            // When the scenario field changes, the period element, if shown, has its model value
            // and cached selection reset.
            if (key.equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
                Page page = getPage(this.getView());
                if (page != null) {
                    String sign = DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH);
                    if (page.findElementBySign(sign) != null) {
                        this.getModel().setValue(sign, null);
                        this.getPageCache().put(sign, null);
                        this.getView().updateView(sign);
                    }
                }
            }

        } else if (key.startsWith(COLPREFIX)) {
            // A column field blanked by the user is immediately refilled with the display text
            // derived from its cached Column4Cache, so a column field never stays empty.
            if ("".equals(newValue)) {
                // 如果列维为空，则自动设置为默认值
                Map<String, List<String>> dimNumAndFiels = new HashMap<>();
                dimNumAndFiels.put(DimTypesEnum.PROCESS.getNumber(), Arrays.asList(NUMBER, "name"));
                if (MemberReader.isExistAuditTrailDimension(getCurModelNumber())) {
                    dimNumAndFiels.put(DimTypesEnum.AUDITTRIAL.getNumber(), Arrays.asList(NUMBER, "name"));
                }
                dimNumAndFiels.put(DimTypesEnum.CURRENCY.getNumber(), Arrays.asList(NUMBER, "name"));
                Map<String, Map<String, Map<String, Object>>> dimInfo = QueryDimensionServiceHelper.getDimMemberInfoMap(template.getModelId(), dimNumAndFiels, false);
                Column4Cache column = (Column4Cache) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(key));
                String type = this.getPageCache().get(TYPE);
                String colValue = getColChineseValue(type, column, dimInfo);
                this.setValue(key, colValue);
                this.getView().updateView(key);
            }
        } else if (TYPE.equals(key)) {
            typeChanged(newValue);
        }
    }

    /**
     * Switching the type rebuilds the column panel and the column cache for the new type. The
     * cache entry for the new type is nulled first, so resetColValue rebuilds it from the saved
     * template (when the type equals SAVEDTYPE) or from the type's defaults.
     */
    private void typeChanged(String newValue) {
        Page page = getPage(this.getView());
        Area colPanel = page.findAreaBySign(COL + PANEL);
        colPanel.getElementListList().clear();
        List<AreaRangeEntry> areaEntry = this.getTemplateModel().getAreaRangeEntries();
        String savedType = this.getPageCache().get(SAVEDTYPE);
        // Passing SAVEDTYPE lets addElement2Col show the template's saved columns only when
        // switching back to the original type.
        addElement2Col(areaEntry, newValue, savedType, colPanel, 0);
        this.getPageCache().put(COLSAVEDNUM, String.valueOf(0));
        resetElementStyle(page.getAreaList());
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.getPageCache().put(COL_CACHE_KEY + newValue, null);
        this.resetColValue(newValue, null, null, null);
        // The new type is cached only after the column values were rebuilt, and resetColValue
        // takes the type as an argument instead.
        this.getPageCache().put(TYPE, newValue);
    }

    // 添加xxxx的xxx，
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "TemplatePageSettingPlugin_5", FI_BCM_FORMPLUGIN)).append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * For example, ("account", 2) gives "account!2".
     */
    private String getRowSuffix(String dimNum, int i) {
        return dimNum + '!' + i + "";
    }

    /**
     * Creates one panel with sign item + "panel" (generalpanel, rowpanel or colpanel). Each call
     * adds its element signs to the cached DIMS list, so it depends on the calls made before it.
     */
    private Area initPageViewPanel(String item, TemplateModel template, String type) {
        Area area = new Area(item + PANEL);
        area.setShowLabel(true);
        List<String> dims = getDims();
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        LocaleString width = new LocaleString("35%");
        // GENERAL lists the page dimensions, then any view-point dimensions not already listed,
        // all signed by their lower-case number.
        switch (item) {
            case GENERAL:
                List<PageDimensionEntry> dimensions = template.getPageDimensionEntries();
                for (PageDimensionEntry entry : dimensions) {
                    Dimension dim = entry.getDimension();
                    TextEditElement textEdit = new TextEditElement(dim.getName(), dim.getNumber().toLowerCase(Locale.ENGLISH), dim.getDataEntityNumber());
                    textEdit.setLabelWidth(width);
                    area.addElement(textEdit);
                    dims.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
                }
                // 未加入的视点维度也放在通用维区域
                for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
                    Dimension dim = entry.getDimension();
                    if (!dims.contains(dim.getNumber().toLowerCase(Locale.ENGLISH))) {
                        TextEditElement textEdit = new TextEditElement(dim.getName(), dim.getNumber().toLowerCase(Locale.ENGLISH), dim.getDataEntityNumber());
                        textEdit.setLabelWidth(width);
                        area.addElement(textEdit);
                        dims.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
                    }
                }
                break;
            case ROW:
                // There is one row group per saved area, or a single group when the template has
                // no areas yet.
                int areasize = areas.isEmpty()
                        ? 1
                        : areas.size();
                Map<String, Pair<String, String>> rowName = Maps.newHashMap();
                for (int i = 0; i < areasize; i++) {
                    if (i != 0) {
                        area.addElement(addLabelElement(i));
                    }
                    for (Map<String, String> map : this.getPointEntry()) {

                        // The sign-to-(name, entity) map is filled from all point entries during
                        // the first group only; drag handlers later rebuild row fields from it.
                        if (i == 0) {
                            rowName.put(map.get("sign"), Pair.onePair(map.get("name"), map.get("entity")));
                        }
                        if (ROW.equals(map.get(PANEL))) {
                            TextEditElement textEdit = addTextEditElementForRow(map, i);
                            textEdit.setLabelWidth(width);
                            area.addElement(textEdit);
                            dims.add(map.get(NUMBER).toLowerCase(Locale.ENGLISH));
                        }
                    }
                }
                this.getPageCache().put(ROWNAME, ObjectSerialUtil.toByteSerialized(rowName));
                break;
            case COL:
                // The dialog type is passed as both type and savedType, so existing template
                // columns are shown when areas exist.
                this.addElement2Col(areas, type, type, area, 0);
                break;
            default:
                break;
        }
        this.getPageCache().put(DIMS, ObjectSerialUtil.toByteSerialized(dims));
        return area;

    }

    /**
     * Fills the column panel and replaces the cached column mapping. When there are no areas, or
     * the type differs from the saved one, it uses the type's defaults with col_pre_N signs;
     * otherwise it uses the first area's saved columns with signs from getPrefix. colNum is the
     * first index to use.
     */
    private void addElement2Col(List<AreaRangeEntry> areas, String type, String savedType, Area colPanel, int colNum) {
        List<Tuple<String, String, String>> tuples = new ArrayList<>(16);
        // Short-circuit order matters: a null list is checked before its size is read.
        if (areas == null || areas.size() == 0 || !type.equals(savedType)) {
            List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
            for (WorkPaperTypeEnum workPaperType : enums) {
                // 默认类型使用默认映射
                String sign = COLPREFIX + PRE + colNum;
                TextEditElement textEdit = new TextEditElement(workPaperType.getHeaderName(), sign, null);
                tuples.add(Tuple.create(sign, workPaperType.getHeaderName(), workPaperType.getNumber()));
                colPanel.addElement(textEdit);
                colNum++;
            }
            this.cacheColCodeMapping(tuples);
        } else {
            // 把colList取出来，补此时每个type的对象集合
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("columns");
            List<ColDimensionEntryExt> cols = areas.get(0).getColDimEntriesExt();
            // Columns passed by the parent in the "columns" parameter are synced into the first
            // area before signs are built.
            if (customParam != null) {
                WorkPaperUtil.syncSmColumnToAreaRangeEntry(areas.get(0), (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(customParam), getModelId());
            }
            // Columns are sorted first so sign indexes follow the saved column order.
            ColDimensionEntryExt.sortCols(cols);
            for (ColDimensionEntryExt col : cols) {
                String sign = getPrefix(type, col.isUseDefault()) + colNum;
                TextEditElement textEdit = new TextEditElement(col.getHeader(), sign, null);
                tuples.add(Tuple.create(sign, col.getHeader(), col.getNumber()));
                colPanel.addElement(textEdit);
                colNum++;
            }
            this.cacheColCodeMapping(tuples);
        }
    }

    /**
     * The user-defined type always gives col_defined_; other types give col_pre_ for columns using
     * defaults and col_defined_ for the rest.
     */
    private String getPrefix(String type, boolean isUseDefault) {
        String pre;
        pre = type.equals(WorkPaperEnum.USERDEFINED.getNumber()) ? COLPREFIX + DEFINED : isUseDefault ? COLPREFIX + PRE : COLPREFIX + DEFINED;
        return pre;
    }

    @SuppressWarnings({"rawtypes"})
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(ctrlKey);
            // 启用动态控件
            if ((c != null) && (TextEditElement.class.isAssignableFrom(c.getClass()))) {
                // The process element gets no click listener, so clicking it opens no selector.
                if (ctrlKey.equals(DimTypesEnum.PROCESS.getNumber())) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(ctrlKey);
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    e.setControl(edit);
                } else {
                    TextEdit edit = new TextEdit();
                    edit.setKey(ctrlKey);
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    // The click listener routes clicks on this field to click(), which opens the
                    // member selector or the column editor.
                    edit.addClickListener(this);
                    e.setControl(edit);
                    // Caches the model id that openMultiF7 and openColEdit read when opening their
                    // forms.
                    this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                }
            } else if (c != null)
                e.setControl(c.getControl(this.getView()));
        }
    }

    // 获取通用维，行维数据
    private List<Map<String, String>> getPointEntry() {
        return WorkPaperTemplatePlugin.getPointEntry(this, this.getTemplateModel());
    }

    // 拿到存在的行维成员的信息并在前端渲染
    private void setDefaultValue(String type) {
        TemplateModel template = this.getTemplateModel();
        List<PageDimensionEntry> dimensions = template.getPageDimensionEntries();
        List<String> dims = new ArrayList<>(dimensions.size());
        // 默认值级联赋值
        for (PageDimensionEntry entry : dimensions) {
            Dimension dim = entry.getDimension();
            // The numbers are kept in their original case, so they are compared with the
            // view-point numbers in the same case.
            dims.add(dim.getNumber());
            List<Member> members = entry.getMembers();
            this.initDefaultValue(dim.getNumber().toLowerCase(Locale.ENGLISH), this.getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
        }
        for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
            Dimension dim = entry.getDimension();
            // A view-point entry holds one member, wrapped in a list here so it takes the same
            // path as the page dimensions.
            if (!dims.contains(dim.getNumber())) {
                List<Member> members = Lists.newArrayList(entry.getMember());
                this.initDefaultValue(dim.getNumber().toLowerCase(Locale.ENGLISH), this.getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
            }
        }

        List<AreaRangeEntry> entries = template.getAreaRangeEntries();

        int num = entries.isEmpty()
                ? 0
                : entries.size();

        // Area i fills row group i, for example area 1 fills the fields "dim!1".
        for (int i = 0; i < num; i++) {
            List<RowDimensionEntry> temp = entries.get(i).getRowDimEntries();
            for (RowDimensionEntry entry : temp) {
                Dimension dim = entry.getDimension();
                List<Member> members = entry.getMembers();
                this.initDefaultValue(getRowSuffix(dim.getNumber().toLowerCase(Locale.ENGLISH), i), this.getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
            }
        }
        this.resetColValue(type, null, null, null);
        this.setValue(TYPE, type);
        IPageCache pageCache = this.getPageCache();
        pageCache.put(TYPE, type);
        // The last group index is the area count minus one, or 0 when there are no areas, which
        // matches the groups created by initPageViewPanel.
        pageCache.put(ROWNUM, entries.isEmpty()
                ? "0"
                : String.valueOf(num - 1));

    }

    /**
     * Looks up the members by number in the given entity and writes both the comma-joined display
     * text and a JSON list of id, scope, number and name under the sign. It returns without
     * writing anything when the member list or the lookup is empty.
     */
    private void initDefaultValue(String sign, String entity, List<Member> members) {
        StringBuilder sb = new StringBuilder();
        if (members.isEmpty()) {
            return;
        }
        List<Map<String, String>> li = new ArrayList<>(members.size());
        List<String> numbers = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            numbers.add(members.get(i).getNumber());
        }
        Map<String, DynamicObject> dimMembers = QueryDimensionServiceHelper.getMemberMapByNumber(this.getTemplateModel().getModelId(), numbers, entity);
        if (dimMembers.isEmpty()) {
            return;
        }
        for (int i = 0; i < members.size(); i++) {

            DynamicObject obj = dimMembers.get(members.get(i).getNumber());
            if (obj == null) {
                continue;
            }

            long id = obj.getLong("id");
            String name = obj.getString("name");
            buildPageViewShowName(sb, name, members.get(i).getScope());
            Map<String, String> m = new HashMap<>();
            m.put("id", String.valueOf(id));
            m.put(SCOPE, String.valueOf(members.get(i).getScope()));
            m.put(NUMBER, obj.getString(NUMBER));
            m.put("name", obj.getString("name"));
            li.add(m);
        }
        // The display text drops the trailing comma. A member number missing from the lookup is
        // skipped.
        if (sb.length() == 0) {
            return;
        }
        Object[] ids = {sb.substring(0, sb.length() - 1)};
        // The display text is passed wrapped in a one-element array.
        this.setValue(sign, ids);
        this.getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }

    // 给列元素默认赋值
    private void initDefaultValue4Col(String type, String sign, Column4Cache column, Map<String, Map<String, Map<String, Object>>> dimInfo) {
        String colValue = getColChineseValue(type, column, dimInfo);
        this.setValue(sign, colValue);
        this.getPageCache().put(sign, ObjectSerialUtil.toByteSerialized(column));

    }

    /**
     * Formula columns display the formula converted to readable form. Other columns display the
     * process name, the audit trail name (only when the model has that dimension and the member is
     * found) and the currency name, joined by commas, for example "ProcessName,CurrencyName".
     */
    private String getColChineseValue(String type, Column4Cache column, Map<String, Map<String, Map<String, Object>>> dimInfo) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(column.getFormula())) {
            List<Column4Cache> columnList = new ArrayList<>();
            // Formula conversion needs the full column list. It uses the cached list for the type
            // or, when none is cached, builds one from the first template area with indexes 0, 1,
            // 2 and so on.
            if (this.getPageCache().get(COL_CACHE_KEY + type) != null) {
                columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(COL_CACHE_KEY + type));
            } else {
                List<ColDimensionEntryExt> colDims = this.getTemplateModel().getAreaRangeEntries().get(0).getColDimEntriesExt();
                int i = 0;
                for (ColDimensionEntryExt colDim : colDims) {
                    Column4Cache column4Cache = new Column4Cache(colDim.getNumber(), colDim.getHeader(), i, colDim.getDisplayChild(), "", "", "", "", colDim.getFormula(), colDim.getLoanShow());
                    columnList.add(column4Cache);
                    i++;
                }
            }
            return WpFormulaUtil.transFormula2Chinese(column.getFormula(), columnList);
        } else {
            if (!StringUtils.isEmpty(column.getProcess())) {
                sb.append(dimInfo.get(DimTypesEnum.PROCESS.getNumber()).get(column.getProcess()).get("name")).append(',');
            }
            boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());

            if (existAuditTrailDimension && !StringUtils.isEmpty(column.getAuditTrial())) {
                Map<String, Map<String, Object>> stringMapMap = dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber());
                if (stringMapMap != null) {
                    Map<String, Object> map = dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber()).get(column.getAuditTrial());
                    if (map != null) {
                        sb.append(dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber()).get(column.getAuditTrial()).get("name")).append(',');
                    }
                }
            }

            if (!StringUtils.isEmpty(column.getCurrency())) {
                Map<String, Map<String, Object>> stringMapMap = dimInfo.get(DimTypesEnum.CURRENCY.getNumber());
                if (stringMapMap != null) {
                    Map<String, Object> map = dimInfo.get(DimTypesEnum.CURRENCY.getNumber()).get(column.getCurrency());
                    if (map != null) {
                        sb.append(dimInfo.get(DimTypesEnum.CURRENCY.getNumber()).get(column.getCurrency()).get("name"));
                    }
                }
            }

            return sb.toString();
        }
    }

    /**
     * Rebuilds or updates the cached column list for the type and refreshes field texts, then
     * stores the column count in COLNUM. With no cache it builds from the saved template, falling
     * back to the type's defaults; with a cache it can append newCol or replace modifyCol in
     * place.
     */
    private void resetColValue(String type, Column4Cache newCol, Column4Cache modifyCol, String elementSign) {
        Map<String, Map<String, Map<String, Object>>> dimInfo = this.getDimInfo();
        // 把维度的主键和number对应
        Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> dimMaps = getDimMap();
        IPageCache pageCache = this.getPageCache();
        List<Column4Cache> columnList = new ArrayList<>();
        int colnum = 0;
        if (pageCache.get(COL_CACHE_KEY + type) == null) {
            // Saved columns are loaded only when the requested type is the one the dialog opened
            // with; addColInTemplateToList also sets COLSAVEDNUM.
            if (type.equals(this.getPageCache().get(SAVEDTYPE))) {
                addColInTemplateToList(type, dimMaps, columnList);
                for (Column4Cache column : columnList) {
                    String prefix = getPrefix(type, column.isUseDefault());
                    initDefaultValue4Col(type, prefix + colnum, column, dimInfo);
                    colnum++;
                }
            }
            if (columnList.isEmpty()) {
                List<AreaRangeEntry> areas = template.getAreaRangeEntries();
                // Defaults are used when there are no areas, when the first area has columns, or
                // when the type was switched. The user-defined type has no defaults, so its list
                // stays empty.
                if (areas.isEmpty() || !areas.get(0).getColDimEntriesExt().isEmpty() || !type.equals(this.getPageCache().get(SAVEDTYPE))) {
                    if (!type.equals(WorkPaperEnum.USERDEFINED.getNumber())) {
                        List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
                        for (WorkPaperTypeEnum workPaperType : enums) {
                            Column4Cache column = new Column4Cache(workPaperType.getNumber(), workPaperType.getHeaderName(), colnum, workPaperType.isDisplayChild(), "", workPaperType.getProcessNum(), workPaperType.getAuditTrailNum(), workPaperType.getCurrencyNum(), "", workPaperType.isLoanShow());
                            column.setUseDefault(true);
                            initDefaultValue4Col(type, COLPREFIX + PRE + colnum, column, dimInfo);
                            colnum++;
                            columnList.add(column);
                        }
                    }
                }
            }
        } else {
            columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(COL_CACHE_KEY + type));
            colnum = columnList.size();
            // COLSAVEDNUM must already be cached here; addColInTemplateToList, resetCol and
            // typeChanged store it.
            int savedColnum = Integer.parseInt(pageCache.get(COLSAVEDNUM));
            if (newCol != null) {
                initDefaultValue4Col(type, newCol.getNumber(), newCol, dimInfo);
                colnum++;
                columnList.add(newCol);
            }
            List<Column4Cache> temp = new ArrayList<>();
            if (modifyCol != null && elementSign != null) {
                WorkPaperTypeEnum typeEnum = WorkPaperUtil.getWorkPaperTypeEnum(modifyCol);
                // A modified column matches cache entries by its own number or by the number of
                // its work-paper type, so a default column renamed in the editor still replaces
                // its original entry.
                String modifyNumer = typeEnum != null ? typeEnum.getNumber() : modifyCol.getNumber();
                for (Column4Cache cache : columnList) {
                    if (Arrays.asList(modifyNumer, modifyCol.getNumber()).contains(cache.getNumber())) {
                        initDefaultValue4Col(type, elementSign, modifyCol, dimInfo);
                        temp.add(modifyCol);
                    } else {
                        temp.add(cache);
                    }
                }
                columnList = temp;
            }
            // For example, 3 saved columns and one added column give COLADDNUM 1.
            pageCache.put(COLADDNUM + type, String.valueOf(colnum - savedColnum));
        }
        this.cachLastColIndex(colnum);
        pageCache.put(COL_CACHE_KEY + type, ObjectSerialUtil.toByteSerialized(columnList));
    }

    /**
     * Returns 0 when no counter has been cached yet.
     */
    private int getLastColIndex() {
        int colIndex = 0;
        if (this.getPageCache().get(COLNUM) != null) {
            colIndex = Integer.parseInt(this.getPageCache().get(COLNUM));
        }
        return colIndex;
    }

    private void cachLastColIndex(int colIndex) {
        this.getPageCache().remove(COLNUM);
        this.getPageCache().put(COLNUM, Integer.toString(colIndex));
    }

    /**
     * Makes the general and row panels drop targets, and makes every row field of each group,
     * every general dimension not in the row list or column-only set, and every mapped column
     * element draggable and droppable. It needs ROW, ROWNUM and CODEMAPPINGCONTROL in the cache.
     */
    private void setDraggable() {
        this.getControl(GENERAL_PANEL).setDroppable(true);
        this.getControl(ROW_PANEL).setDroppable(true);
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
        for (int i = 0; i <= number; i++) {
            for (String dimKey : row) {
                String rowSuffix = getRowSuffix(dimKey, i);
                this.getControl(rowSuffix).setDraggable(true);
                this.getControl(rowSuffix).setDroppable(true);
            }
        }
        List<String> dims = this.getDims();
        dims.forEach(e -> {
            if (!row.contains(e) && !colnumbers.contains(e)) {
                this.getControl(e).setDraggable(true);
                this.getControl(e).setDroppable(true);
            }
        });
        List<Tuple<String, String, String>> tuples = (List<Tuple<String, String, String>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(CODEMAPPINGCONTROL));
        tuples.forEach(tuple -> {
            this.getControl(tuple.p1).setDraggable(true);
            this.getControl(tuple.p1).setDroppable(true);
        });
    }

    /**
     * Resolves a drop sign to its panel sign. Panel signs map to themselves, element signs to
     * their area, and unknown signs are returned unchanged.
     */
    private String getPanelForSign(String sign) {
        if (GENERAL_PANEL.equals(sign) || ROW_PANEL.equals(sign) || (COL + PANEL).equals(sign)) {
            return sign;
        } else {
            Element element = getPage(this.getView()).findElementBySign(sign);
            if (element != null && element.getArea() != null) {
                return element.getArea().getSign();
            }
            return sign;
        }
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String[] msg = translateMessage(e.getEventArgs());
            String source = msg[1];
            String target = msg[0];
            if (source.contains(COLPREFIX)) {
                // Column sources go here even when the target is not a column; dragColElement
                // ignores such drops.
                dragColElement(target, source);
            } else if (target.startsWith(COLPREFIX)) {
                // 非列维元素不能拖入列维
                return;
            } else if (this.checkIsRowpanel(msg)) {
                // 行维内部拖拽
                dragRowElement(target, source);
            } else {

                List<String> dims = this.getDims();
                String targetPanel = getPanelForSign(target);
                String sourcepanel = getPanelForSign(source);

                // The source is turned into its bare dimension key, for example "account!0" into
                // "account", while msg[1] keeps the original sign for finding the element.
                source = checkAndGetKey(dims, msg[1]);

                List<String> row = new ArrayList<>((Collection<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW)));
                if (targetPanel.equals(sourcepanel)) {
                    this.getView().showTipNotification(ResManager.loadKDString("通用维不支持内部拖拽。", "TemplatePageSettingPlugin_6", FI_BCM_FORMPLUGIN));
                    return;
                }
                if (targetPanel.startsWith(GENERAL)) {
                    // Moving a dimension out of the row panel is refused when it is the last row
                    // dimension.
                    if (row.size() == 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("行维至少保留一个维度。", "TemplatePageSettingPlugin_7", FI_BCM_FORMPLUGIN));
                        return;
                    }
                    row.remove(source);
                }
                this.getPageCache().put(ROW, ObjectSerialUtil.toByteSerialized(row));
                this.getPageCache().remove(ALL);
                Page page = getPage(this.getView());
                Area sourceArea = page.findAreaBySign(sourcepanel);
                List<Element> needMove = new ArrayList<>();
                for (Element element : sourceArea.getElementListList()) {
                    if (element.getSign().equals(msg[1])) {
                        needMove.add(element);
                    }
                }
                // Removing a dimension from the row panel deletes its field from every group, from
                // "dim!0" to "dim!n"; a general field has only the one sign.
                int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
                if (sourcepanel.equals(ROW_PANEL)) {
                    for (int i = 0; i <= number; i++) {
                        sourceArea.removeElememt(getRowSuffix(source, i));
                    }
                } else {
                    sourceArea.removeElememt(msg[1]);
                }
                Area targetarea = page.findAreaBySign(targetPanel);

                // Values in the target panel are captured before it is rebuilt so they can be
                // restored afterwards.
                Map<String, Object> valueMap = getValueMap(targetarea.getElementListList(), this.getPageCache());

                TextEditElement element = (TextEditElement) needMove.get(0);
                String addSign = null;
                List<String> newitems = new ArrayList<>();
                if (targetPanel.equals(GENERAL_PANEL)) {
                    String temp = checkAndGetKey(this.getDims(), element.getSign());
                    TextEditElement textEdit = new TextEditElement(element.getName(), temp, element.getEntity());
                    targetarea.addElement(textEdit);
                    addSign = textEdit.getSign();
                    // A dimension moved to the general panel loses all its row-group selections,
                    // both in the cache and in the fields.
                    for (int i = number; i >= 0; i--) {
                        String rowSuffix = getRowSuffix(source, i);
                        this.getPageCache().remove(rowSuffix);
                        this.setValue(rowSuffix, null);
                    }
                    this.getPageCache().remove(source);
                } else {
                    int targetIndex = -1;
                    for (int i = 0; i < row.size(); i++) {
                        // The dimension is inserted at the position of the row dimension whose
                        // sign starts the target sign, or appended when the drop was on the panel
                        // itself.
                        if (target.startsWith(row.get(i))) {
                            targetIndex = i;
                        }
                    }
                    if (targetIndex >= 0) {
                        row.add(targetIndex, source);
                    } else {
                        row.add(source);
                    }

                    this.getPageCache().put(ROW, ObjectSerialUtil.toByteSerialized(row));
                    this.getPageCache().remove(ALL);
                    TextEditElement ele;
                    LabelElement label;
                    Map<String, Pair<String, String>> rowName = (Map<String, Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROWNAME));
                    // The whole row panel is rebuilt group by group with the new dimension order,
                    // restoring the captured values; the moved dimension's fields start empty.
                    targetarea.getElementListList().clear();
                    for (int i = 0; i <= number; i++) {
                        if (i != 0) {
                            label = addLabelElement(i);
                            targetarea.addElement(label);
                            newitems.add(getRowSuffix("label", i));
                        }
                        for (String rowNumber : row) {
                            String rowSuffix = getRowSuffix(rowNumber, i);
                            ele = new TextEditElement(rowName.get(rowNumber).p1, rowSuffix, rowName.get(rowNumber).p2);
                            ele.setValue(this.getPageCache(), valueMap.get(rowSuffix));
                            targetarea.addElement(ele);
                            newitems.add(rowSuffix);
                        }
                    }
                    // The dimension's general-panel selection is dropped from the cache once it
                    // becomes a row dimension.
                    this.getPageCache().remove(element.getSign());
                }
                resetElementStyle(page.getAreaList());
                setPage(getView(), page, true);
                page.updatePage(getView());
                // Values are written to the fields after the page is re-rendered, skipping the
                // separator labels.
                for (String s : newitems) {
                    if (!s.startsWith("label!")) {
                        this.setValue(s, valueMap.get(s));
                        this.getView().updateView(s);
                    }
                }
                setDraggable();

                // addSign is set only for a move into the general panel, whose new field is
                // refreshed separately.
                if (StringUtils.isNotEmpty(addSign)) {
                    this.getView().updateView(addSign);
                }
            }
        }

    }

    /**
     * Treats the drop as a row-internal reorder when both signs are row fields ("dim!n"), or when
     * one is a row field and the other is the row panel itself.
     */
    private boolean checkIsRowpanel(String[] msg) {
        String source = msg[1];
        String target = msg[0];
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        if (row != null && !row.isEmpty()) {
            boolean sourceMatch = row.stream().anyMatch(item -> source.startsWith(item + '!'));
            boolean targetMatch = row.stream().anyMatch(item -> target.startsWith(item + '!'));
            // 都属于行维或者一个属于行维另一个属于行维标题，都视作行维元素拖拽
            if ((sourceMatch && targetMatch) || (sourceMatch && ROW_PANEL.equals(target)) || (targetMatch && ROW_PANEL.equals(source))) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Moves the source column to the position just before the target and keeps the mapping and the
     * column cache in the same order. For example, with [a,b,c,d], dragging a onto c gives
     * [b,a,c,d], and dragging d onto b gives [a,d,b,c].
     */
    private void dragColElement(String target, String source) {

        if (!target.startsWith(COLPREFIX)) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        String type = this.getModel().getValue(TYPE).toString();
        List<Tuple<String, String, String>> colSigns = this.getColCodeMapping();
        List<Column4Cache> columnList = new ArrayList<>((List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(pageCache.get(COL_CACHE_KEY + type)));
        int targetIndex = -1;
        int sourceIndex = -1;
        Tuple<String, String, String> sourceTemp = null;
        for (int i = 0; i < colSigns.size(); i++) {
            if (colSigns.get(i).p1.equals(source)) {
                sourceTemp = colSigns.get(i);
                sourceIndex = i;
            }
            if (colSigns.get(i).p1.equals(target)) {
                targetIndex = i;
            }
        }

        Column4Cache columnTemp = columnList.get(sourceIndex);
        colSigns.remove(sourceTemp);
        columnList.remove(columnTemp);

        // When moving right, removing the source first shifts the target left by one, so the
        // insert index is targetIndex - 1.
        if (sourceIndex < targetIndex) {
            colSigns.add(targetIndex - 1, sourceTemp);
            columnList.add(targetIndex - 1, columnTemp);
        } else {
            colSigns.add(targetIndex, sourceTemp);
            columnList.add(targetIndex, columnTemp);
        }

        // Only the entries now at the source and target positions get their column index updated.
        columnList.get(targetIndex).setColIndex(targetIndex);
        columnList.get(sourceIndex).setColIndex(sourceIndex);

        Page page = getPage(this.getView());
        Area colArea = page.findAreaBySign(COL + PANEL);
        // The column panel is rebuilt from the reordered mapping, so element order follows the
        // mapping.
        colArea.getElementListList().clear();
        for (Tuple<String, String, String> sign : colSigns) {
            colArea.addElement(new TextEditElement(sign.p2, sign.p1, null));
        }

        this.cacheColCodeMapping(colSigns);
        pageCache.put(COL_CACHE_KEY + type, ObjectSerialUtil.toByteSerialized(columnList));
        resetElementStyle(page.getAreaList());
        setPage(getView(), page);
        page.updatePage(this.getView());
        setDraggable();

    }

    /**
     * True only when both signs have exactly one "!" and the same group number, for example "a!1"
     * and "b!1".
     */
    private boolean isSameGroup(String target, String source) {
        String[] split1 = target.split("!");
        String[] split2 = source.split("!");
        return (split1.length == 2 && split2.length == 2) && split1[1].equals(split2[1]);
    }

    /**
     * Reorders row dimensions by a drag within one group. The order is shared by all groups, so
     * every group is rebuilt in the new order with its values kept.
     */
    private void dragRowElement(String target, String source) {
        if (!isSameGroup(target, source)) {
            this.getView().showTipNotification(ResManager.loadKDString("行维成员顺序只能在同组内拖拽修改。", "TemplatePageSettingPlugin_8", FI_BCM_FORMPLUGIN));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        List<String> row = new ArrayList<>((Collection<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW)));
        int targetIndex = -1;
        String sourceTemp = null;
        for (int i = 0; i < row.size(); i++) {
            if (source.startsWith(row.get(i) + '!')) {
                sourceTemp = row.get(i);
            }

            if (target.startsWith(row.get(i) + '!')) {
                targetIndex = i;
            }
        }

        // The source dimension is removed and reinserted at the target's index. For example, with
        // [a,b,c], dragging c onto a gives [c,a,b].
        row.remove(sourceTemp);
        row.add(targetIndex, sourceTemp);
        Page page = getPage(this.getView());
        Area rowArea = page.findAreaBySign(ROW_PANEL);
        Map<String, Object> valueMap = getValueMap(rowArea.getElementListList(), pageCache);
        rowArea.getElementListList().clear();
        TextEditElement ele;
        LabelElement label;
        Map<String, Pair<String, String>> rowName = (Map<String, Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROWNAME));
        int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
        for (int i = 0; i <= number; i++) {
            if (i != 0) {
                label = addLabelElement(i);
                rowArea.addElement(label);
            }
            for (String rowNumber : row) {
                String rowSuffix = getRowSuffix(rowNumber, i);
                ele = new TextEditElement(rowName.get(rowNumber).p1, rowSuffix, rowName.get(rowNumber).p2);
                ele.setValue(pageCache, valueMap.get(rowSuffix));
                rowArea.addElement(ele);
            }
        }
        pageCache.put(ROW, ObjectSerialUtil.toByteSerialized(row));
        resetElementStyle(page.getAreaList());
        setPage(getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Maps each element sign to its current value as read through the page cache.
     */
    private Map<String, Object> getValueMap(List<Element> elementListList, IPageCache pageCache) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(elementListList.size());
        for (Element element : elementListList) {
            result.put(element.getSign(), element.getValue(pageCache));
        }
        return result;
    }

    /**
     * Panels whose sign starts with "row" get the compact 1px style; all other panels get the
     * wider default spacing.
     */
    private void resetElementStyle(List<Area> areas) {
        for (Area area : areas) {
            if (area.getSign().startsWith(ROW)) {
                for (Element element : area.getElementListList()) {
                    setRowDefaultStyle(element);
                }

            } else {
                for (Element element : area.getElementListList()) {
                    setDefaultStyle(element);
                }
            }
        }
    }

    private void setDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();

        padding.setRight("10px");
        padding.setLeft("14px");
        padding.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    private void setRowDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();

        padding.setRight("1px");
        padding.setLeft("1px");
        padding.setTop("1px");
        margin.setLeft("1px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("1px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    /**
     * Parses a JSON-like array of quoted strings by stripping the brackets, splitting on commas
     * and stripping the first and last character of each item, for example ["a","b"] into {a, b}.
     * Items must not contain commas.
     */
    private String[] translateMessage(String text) {
        // 去"[]"号
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        // 去掉每项首尾的引号
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Fills the members of row group i into the most recently added area entry, which
     * actionConfirm has just created for the same index. Each member is resolved by id in its
     * dimension entity, falling back to the defined property value entity, and keeps its cached
     * scope.
     */
    private void fillBack2RankMember(int i, TemplateModel template) {
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        AreaRangeEntry area = template.getAreaRangeEntries().get(template.getAreaRangeEntries().size() - 1);
        for (MembSettingBaseDetail cd : area.getRowDimEntries()) {
            for (String dim : row) {
                if (dim.equalsIgnoreCase(cd.getDimension().getNumber())) {
                    List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(getRowSuffix(dim, i)), List.class);
                    for (Map<String, String> map : list) {
                        String entityNumber = getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim));
                        IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), entityNumber, Long.valueOf(map.get("id")));
                        if (memberById == null) {
                            entityNumber = "bcm_definedpropertyvalue";
                            memberById = MemberReader.findMemberById(getModelId(), entityNumber, Long.valueOf(map.get("id")));
                        }
                        Member member = TemplateDimSettingUtil.convertMemberTree2Member(memberById, entityNumber);
                        member.setScope(Integer.parseInt(map.get(SCOPE)));
                        cd.getMembers().add(member);
                    }
                }
            }
        }
    }



    // 从界面设置最终返回每个维度设置值
    private boolean fillBack2TemplateModel(AbstractTemplateBasePlugin pageview, TemplateModel template) {

        List<Map<String, String>> general = new ArrayList<>();
        List<Map<String, String>> allponit = this.getPointEntry();
        kd.bos.form.IPageCache pageCache = pageview.getPageCache();
        // 遍历通用
        for (Map<String, String> map : allponit) {
            if (GENERAL.equals(map.get(PANEL))) {
                if (pageCache.get(map.get("sign")) == null) {
                    pageview.getView().showTipNotification(ResManager.loadKDString("请选择通用维度成员。", "TemplatePageSettingPlugin_9", FI_BCM_FORMPLUGIN));
                    return false;
                }

                general.add(map);
            } else if (ROW.equals(map.get(PANEL))) {
                int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
                for (int i = 0; i <= number; i++) {
                    String suffix = getRowSuffix(map.get("sign"), i);
                    if (pageview.getPageCache().get(suffix) == null || ObjectUtils.isEmpty(this.getValue(suffix))) { // 为空的话说明没有进行选择
                        pageview.getView().showTipNotification(ResManager.loadKDString("请选择行维成员。", "TemplatePageSettingPlugin_10", FI_BCM_FORMPLUGIN));
                        return false;
                    }
                }
            }
        }

        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template, general, pageview);// 通用、页面信息集合转到模板
        return true;
    }

    // 按行维成员数量拆分区域的边界
    private List<String> calculateAreas(String colCache) {
        List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
        int columnSize = cols4Cache.size();
        for (Column4Cache column4Cache : cols4Cache) {
            // A loan-show column takes an extra cell, so it counts twice in the width.
            if (column4Cache.getLoanShow()) {
                columnSize++;
            }
        }
        int allRow = 0;
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
        int rowSize = row.size();
        int number = Integer.parseInt(this.getPageCache().get(ROWNUM));
        List<String> result = new ArrayList<>(number);
        for (int i = 0; i <= number; i++) {
            int rowsize = 1;
            for (String dim : row) {
                String suffix = getRowSuffix(dim, i);
                List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(suffix), List.class);
                // For example, a group with two row dimensions expanding to 3 and 4 members gives
                // 12 rows.
                rowsize *= this.getNewDimensionSize(list, dim);
            }
            allRow += rowsize;
            result.add(this.calculateArea(rowsize, result, row.size(), columnSize));
        }
        // The cell count is (row dimensions + columns) times (total rows + 1 header row). For
        // example, 2 row dimensions, 5 columns and 100 rows give 7 * 101 = 707.
        int current = (rowSize + columnSize) * (allRow + 1);
        if (current > 300000) {
            throw new KDBizException(String.format(ResManager.loadKDString("底稿模板页面布局最大只支持30万有效单元格设置，当前%s单元格，请减少行维成员个数后操作。", "TemplatePageSettingPlugin_11", FI_BCM_FORMPLUGIN), current));
        }
        return result;
    }

    // 计算维度成员展开后的个数，排除财年和期间的特殊相对成员
    private int getNewDimensionSize(List<Map<String, String>> list, String dimNum) {
        List<String> specificPeOrFY = Arrays.asList("LastPeriod", "CurrentPeriod", "LastYear", "CurrentYear");
        // An AtomicInteger is used because the counter is updated inside a lambda, which cannot
        // reassign a local variable.
        AtomicInteger size = new AtomicInteger();
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        for (Map<String, String> map : list) {
            MembRangeItem item = new MembRangeItem(entityName, Long.valueOf(map.get("id")), String.valueOf(map.get(NUMBER)), Integer.parseInt(map.get(SCOPE)), false, Long.valueOf(getModelId()));
            item.matchItems(member -> {
                if (("bcm_fymembertree".equals(entityName) || "bcm_periodmembertree".equals(entityName)) && specificPeOrFY.contains(member.getNumber())) {
                    return;
                }
                size.getAndIncrement();
            });
        }
        return size.get();
    }

    /**
     * Returns "start:end" for the next area. The columns stay the same as the previous area, and
     * the rows start one past the previous end row and span rowsize rows.
     */
    private String calculateArea(int rowsize, List<String> areas, int rowDimSize, int colSize) {
        String before = areas.isEmpty()
                ? null
                : areas.get(areas.size() - 1);
        int[] rangeSxy;
        int[] rangeExy;
        if (null != before) {
            rangeSxy = ExcelUtils.pos2XY(before.split(":")[0]);
            rangeExy = ExcelUtils.pos2XY(before.split(":")[1]);
        } else {
            int startrow = Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("startrow") + "");
            int startcol = Integer.parseInt(this.getView().getFormShowParameter().getCustomParam("startcol") + "");
            // The first area is seeded from the startrow and startcol parameters, shifted right by
            // the row dimension count. For example, startcol 0, startrow 2, 1 row dimension, 3
            // columns and rowsize 4 give start XY (1,3) and end XY (3,6).
            rangeSxy = new int[] { startcol + rowDimSize, 0 };
            rangeExy = new int[] { startcol + rowDimSize + colSize - 1, startrow };
        }
        int sr = rangeSxy[0];
        int sc = rangeExy[1] + 1;
        int er = rangeExy[0];
        int ec = rangeExy[1] + rowsize;
        return ExcelUtils.xy2Pos(sr, sc) + ':' + ExcelUtils.xy2Pos(er, ec);
    }

    /**
     * Adds an area entry with the given range and start position to the template, registers it in
     * the spread as a split area, and creates empty row-dimension entries in cached row order;
     * fillBack2RankMember fills their members afterwards.
     */
    private void handleAreaSettingEvent(String areainfo, String startpoint, TemplateModel template, SpreadManager spread) {
        // 将设置区域计算加入模型值
        AreaRangeEntry areaEntry = new AreaRangeEntry(this.getTemplateModel());
        areaEntry.setAreaRange(areainfo);
        areaEntry.setStartPosition(startpoint);
        template.getAreaRangeEntries().add(areaEntry);
        PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
        newps.setSplit(true);// 加入区域设置
        spread.getAreaManager().addArea(newps, null, null);
        areaEntry.getRowDimEntries().clear();
        areaEntry.getColDimEntriesExt().clear();
        // Row dimensions are listed in the user's drag order from the ROW cache rather than the
        // discovery order of getRowEntry.
        List<String> rowEntry = this.sortRowEntry(this.getRowEntry());
        for (String row : rowEntry) {
            DynamicObject temp = this.getDimByDseq(Integer.parseInt(this.getSeqMap().get(row)), String.valueOf(template.getModelId()));
            Dimension dim = this.convertDynaObj2Dimension(temp);
            RowDimensionEntry rowDimEntry = new RowDimensionEntry(areaEntry);
            rowDimEntry.setDimension(dim);
            rowDimEntry.setSeq(Integer.parseInt(this.getSeqMap().get(row)));
            areaEntry.addRowDimEntry(rowDimEntry);
        }
    }

    /**
     * Linear search over the model's dimensions for the given dseq; returns null when none
     * matches.
     */
    public DynamicObject getDimByDseq(int seq, String modelId) {
        Map<String, DynamicObject> objectMap = MemberReader.getDimDyoByModelId(LongUtil.toLong(modelId));
        DynamicObject dyo = null;
        for (Map.Entry<String, DynamicObject> entry : objectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            if (value.getInt("dseq") == seq) {
                dyo = value;
                break;
            }
        }
        return dyo;
    }

    /**
     * 通过缓存中的行维顺序，对行集合进行排序
     */
    private List<String> sortRowEntry(List<String> rowEntry) {
        // ROW holds bare numbers while rowEntry holds "bcm_"-prefixed ones, so they are matched
        // case-insensitively with the prefix added. The original list is returned when the counts
        // differ.
        if (this.getPageCache().get(ROW) != null) {
            List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(ROW));
            List<String> result = Lists.newArrayList();
            for (String s : row) {
                for (String s1 : rowEntry) {
                    if (s1.equalsIgnoreCase("bcm_" + s)) {
                        result.add(s1);
                    }
                }
            }
            if (result.size() == rowEntry.size()) {
                return result;
            }
        }
        return rowEntry;
    }

    /**
     * Creates and caches an empty JSON map on first use, so callers always get a map back.
     */
    private Map<String, String> getSeqMap() {
        if (this.getPageCache().get(ALL_SEQ) == null) {
            Map<String, String> map = new HashMap<>();
            this.getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(map));
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(ALL_SEQ), Map.class);
        return map;
    }

    private Map<String, String> getNameMap() {
        if (this.getPageCache().get(ALL_NAME) == null) {
            Map<String, String> map = new HashMap<>();
            this.getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(this.getPageCache().get(ALL_NAME), Map.class);
        return map;
    }

    /**
     * Computes the row-capable dimensions once per page and caches them, filling the name and
     * sequence maps keyed by "bcm_" plus the lower-case number at the same time.
     */
    private List<String> getRowEntry() {
        if (this.getPageCache().get(ROWCACHE) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            List<String> list = new ArrayList<>();
            List<DynamicObject> rank = getRankDim();
            for (DynamicObject dot : rank) {
                // 行特殊维度排除
                if (!colnumbers.contains(dot.getString(NUMBER).toLowerCase(Locale.ENGLISH))) {
                    list.add("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH));
                    map.put("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH), dot.getString("name"));
                    seq.put("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH),
                            QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), dot.getString(NUMBER)).getString("dseq"));
                }
            }
            this.getPageCache().put(ROWCACHE, SerializationUtils.toJsonString(list));
            this.getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
            this.getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
        }
        List<String> rp = (List<String>) SerializationUtils.fromJsonString(this.getPageCache().get(ROWCACHE), List.class);
        return rp;
    }

    // 获取模板页面维、属性维和视点维以外的其他维度
    private List<DynamicObject> getRankDim() {
        List<String> numbers = new ArrayList<>(10);
        for (PageDimensionEntry pe : this.getTemplateModel().getPageDimensionEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (PageDimPropEntry pe : this.getTemplateModel().getPagePropEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (ViewPointDimensionEntry ve : this.getTemplateModel().getViewPointDimensionEntries()) {
            numbers.add(ve.getDimension().getNumber());
        }

        List<DynamicObject> rank = QueryDimensionServiceHelper.getOthersDim(numbers, this.getTemplateModel().getModelId());

        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString(NUMBER)) && !QueryDimensionServiceHelper.checkIcEnt(this.getTemplateModel().getModelId())) {
                rank.remove(obj);
                // The loop stops right after the removal, so iteration never continues over the
                // changed list.
                break;
            }
        }
        return rank;
    }

    /**
     * Returns an empty list when nothing is cached, and otherwise a freshly deserialized list that
     * callers may add to without touching the cache.
     */
    private List<String> getDims() {

        List<String> dims = new ArrayList<>();
        if (this.getPageCache().get(DIMS) != null) {
            dims = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(DIMS));
        }
        return dims;

    }

    /**
     * Fetches number-to-fields maps for the process, currency and (when the model has it) audit
     * trail members, used to build column display texts.
     */
    private Map<String, Map<String, Map<String, Object>>> getDimInfo() {
        TemplateModel template = this.getTemplateModel();
        // 多拿两个维度
        Map<String, List<String>> dimNumAndFiels = new HashMap<>();
        dimNumAndFiels.put(DimTypesEnum.PROCESS.getNumber(), Arrays.asList(NUMBER, "name"));
        if (MemberReader.isExistAuditTrailDimension(getModelId())) {
            dimNumAndFiels.put(DimTypesEnum.AUDITTRIAL.getNumber(), Arrays.asList(NUMBER, "name"));
        }
        dimNumAndFiels.put(DimTypesEnum.CURRENCY.getNumber(), Arrays.asList(NUMBER, "name"));
        return QueryDimensionServiceHelper.getDimMemberInfoMap(template.getModelId(), dimNumAndFiels, false);
    }

    /**
     * Returns (process, audit trail, currency) maps from member id to number, each filtered by the
     * current model.
     */
    private Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> getDimMap() {
        QFilter filter = new QFilter(MODEL, "=", Long.valueOf(this.getModelId()));
        DynamicObjectCollection processs = QueryServiceHelper.query("bcm_processmembertree", "id,number", new QFilter[] { filter });
        DynamicObjectCollection auditTrails = QueryServiceHelper.query("bcm_audittrialmembertree", "id,number", new QFilter[] { filter });
        DynamicObjectCollection currencys = QueryServiceHelper.query("bcm_currencymembertree", "id,number", new QFilter[] { filter });
        Map<Long, String> processMap = new HashMap<>();
        Map<Long, String> auditTrailMap = new HashMap<>();
        Map<Long, String> currencyMap = new HashMap<>();
        for (DynamicObject dot : processs) {
            processMap.put(dot.getLong("id"), dot.getString(NUMBER));
        }
        for (DynamicObject dot : auditTrails) {
            auditTrailMap.put(dot.getLong("id"), dot.getString(NUMBER));
        }
        for (DynamicObject dot : currencys) {
            currencyMap.put(dot.getLong("id"), dot.getString(NUMBER));
        }
        return Tuple.create(processMap, auditTrailMap, currencyMap);
    }

    /**
     * Converts the first area's saved columns into Column4Cache entries, mapping member ids to
     * numbers. It also caches COLSAVEDNUM as the column count, or as the type's default count when
     * there are no areas.
     */
    private void addColInTemplateToList(String type, Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> dimMaps, List<Column4Cache> columnList) {
        IPageCache pageCache = this.getPageCache();
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        int colnum = 0;
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(this.getModelId());
        if (!areas.isEmpty()) {
            // 把colList取出来，补此时每个type的对象集合

            List<ColDimensionEntryExt> colDims = areas.get(0).getColDimEntriesExt();
            ColDimensionEntryExt.sortCols(colDims);
            for (ColDimensionEntryExt colDim : colDims) {
                String process = "", auditTrail = "", currency = "";// 默认维度
                for (Pair<Dimension, Member> member : colDim.getDimMembers()) {
                    // Pairs without a member leave that dimension as an empty string, which
                    // getColChineseValue then leaves out of the display text.
                    if (member.p2 != null) {
                        if (member.p1.getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                            process = dimMaps.p1.get(member.p2.getId());
                        }
                        if (existAuditTrailDimension && member.p1.getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())) {
                            auditTrail = dimMaps.p2.get(member.p2.getId());
                        }

                        if (member.p1.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                            currency = dimMaps.p3.get(member.p2.getId());
                        }
                    }
                }
                String headerName = colDim.getHeader();
                String number = colDim.getNumber();
                Column4Cache column = new Column4Cache(number, headerName, colnum, colDim.getDisplayChild(), "", process, auditTrail, currency, colDim.getFormula(), colDim.getLoanShow());
                column.setUseDefault(colDim.isUseDefault());
                colnum++;
                columnList.add(column);
            }
        } else {
            colnum = WorkPaperTypeEnum.getList(type).size();
        }

        pageCache.put(COLSAVEDNUM, String.valueOf(colnum));
    }

    /**
     * Reapplies styles and re-renders the page; drag and drop must be reapplied separately
     * afterwards.
     */
    private void refreshPage(Page page) {
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * The two listed entities are looked up through the user-defined member tree; any other entity
     * is returned unchanged.
     */
    private String getCurrectDimEntity(String entity) {
        return (entity.equals("bcm_eb_versionmembertree") || entity.equals("eb_datetypemembertree")) ? "bcm_userdefinedmembertree" : entity;
    }

    // 存放列映射
    private List<Tuple<String, String, String>> getColCodeMapping() {
        List<Tuple<String, String, String>> tuples = new ArrayList<>(16);
        String s = getPageCache().get(CODEMAPPINGCONTROL);
        if (StringUtils.isNotEmpty(s)) {
            tuples = (List<Tuple<String, String, String>>) ObjectSerialUtil.deSerializedBytes(s);
        }
        return tuples;
    }

    private void cacheColCodeMapping(List<Tuple<String, String, String>> tuples) {
        this.getPageCache().remove(CODEMAPPINGCONTROL);
        this.getPageCache().put(CODEMAPPINGCONTROL, ObjectSerialUtil.toByteSerialized(tuples));
    }

}
