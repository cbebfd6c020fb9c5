/*
 * Drives a two-pane cell-mapping editor: the left pane shows a BCM report template in the
 * "bcmreport" spread control, and the right pane is a child form (bcm_iscellmappingspread) that
 * holds the interface-source sheet. Mappings live in the page cache as a JSON map keyed
 * "leftRow#leftCol", whose value is a list holding the right-hand location "row#col" and a
 * bracketed value built from the right cell. Manual, one-click, AI and clearing actions all read
 * that map through getDataCacheMap, change it, and write it back through saveDataCacheMap, which
 * also raises the modified flag. Selections and highlighting are passed between the two pages
 * through page-cache keys and CommandParam messages. Saving hands the map, float areas, group
 * setting and area marks to CellMappingHandle and clears the flag.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.intergration.scheme.handle.CellMappingHandle;
import kd.fi.bcm.formplugin.intergration.util.SchemeDimHelper;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.intergration.vo.CellPointModel;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.tuple.Triple;
import org.apache.xmlbeans.impl.common.Levenshtein;

/**
 * 接口方案单元格映射
 */
public class ISSchemeCellMapppingPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier, MainPage {
    private static String BCMREPORT = "bcmreport"; //BCM的spread组件
    private static String BCM_CACHE_DATA = "bcm_cache_data";//已经修改好的数据，包括页面映射或者保存至数据库的数据
    /**
     * These three keys are filled together by cacheFloatArea from the "float", "fixed" and "all"
     * lists of CellMappingHandle.getFloatArea. getAreaInt reads them back as types 1, 2 and 3.
     */
    private static String FLOAT_AREA = "float_area"; // 去除2，保留1或者3的浮动区域
    private static String FIXED_AREA = "fixed_area"; // 去除1，保留2的浮动区域
    private static String ALL_AREA = "all_area";//包含1、2、3的浮动区域
    /**
     * Holds JSON {"selRows","selCols"} for the last left-pane selection, written by
     * setBcmCacheData. mappingCell clears it after use, so the user must select again before
     * mapping again.
     */
    private static String BCMREPORT_CELLDATA = "bcmreport_data";//BCM选择的单元格数据
    /**
     * The same key is read from the child page's cache, not from this page's cache; mappingCell
     * clears it there after mapping.
     */
    private static String JQREPORT_CELLDATA = "jqreport_data";//久其选择的单元格数据
    private static String SHEET_MAPPING_ID = "sheetmappingid"; //映射基础数据ID
    private static String SCHEME_ID = "scheme"; //方案ID
    /**
     * saveDataCacheMap sets this to "true", and a successful save or an accepted discard sets it
     * to "false". exitPage, refreshSpread and changeSheetMapping ask for confirmation while it is
     * "true".
     */
    private static String HASMODIFY = "hasModify"; //是否已经调整数据
    private static String TRUE_STR = "true"; //字符true
    private static String FALSE_STR = "false"; //字符false
    /**
     * Set to "" on the first cell-select event, so that event is only recorded and nothing else
     * happens. changeSheetMappingRebuild clears JQREPORT_CELLDATA_1 again, but nothing clears
     * JQREPORT_CELLLIGHT_1.
     */
    private static String JQREPORT_CELLDATA_1 = "jqreport_data_1";//首次选择单元格的标记
    private static String JQREPORT_CELLLIGHT_1 = "jqreport_light_1";//首次高亮的标记
    /**
     * Separates row and column in dataCacheMap keys and in stored right-hand locations, e.g.
     * "5#3". The AI-mapping structures use KEY_SEMICOLON instead, and caCheAiBcmData converts
     * between the two.
     */
    private static String KEY_SPLIT = "#";
    private static String JQSHEETNAME = "jqsheetname";//久其模板的sheet名称
    /**
     * These lists hold the left rows and columns that handCellLight painted. blackPreLight whitens
     * every row/column combination of them before the next highlight.
     */
    private static String JQLIGHT_ROWS = "jqlight_rows";//已高亮的行
    private static String JQLIGHT_COLS = "jqlight_cols";//已高亮的列
    private static String SRCNUMBER = "srcNumber";//接口源
    /**
     * Used in AI-mapping keys "row;col" and in header strings of the form "leftLabel;topLabel"
     * that getPiont splits again.
     */
    private static String KEY_SEMICOLON = ";";
    /**
     * Holds only the entries that the last aiMappingCell run added, in the same shape as
     * dataCacheMap. removeAiMappingCell uses it, and both that method and a successful save drop
     * it.
     */
    private static String AI_CACHE_DATA = "ai_cache_data";//智能映射的BCM单元格数据
    /**
     * JSON map from an area range string to its mark. It is loaded from the stored mapping, edited
     * through the area-mark dialog or the child's "saveAreaMark" message, and passed to the save.
     */
    private static String AREA_MARK = "area_mark"; //区域标识

    /**
     * getSpreadModel fills this lazily from the page cache entry "KEY_SPREAD_MODEL", and
     * buildSpread replaces it when the template is reloaded.
     */
    private SpreadManager spread;

    /**
     * The same localized label serves as the operation name for both success and failure log
     * entries in saveMappingCell.
     */
    public static String getOperationSave() {
        return ResManager.loadKDString("保存", "ISSchemeEditPlugin_0", "fi-bcm-formplugin");
    }

    /**
     * initBcmSpread must run before initJqIfame, because the child form reads SHEET_MAPPING_ID and
     * FLOAT_AREA from the page cache that initBcmSpread fills.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBtnGroupSetting();
        this.getView().setVisible(false, new String[]{"sheetmappingbase"});
        initBcmSpread();
        initJqIfame();
    }

    /**
     * 页面加载的时候，按钮运算配置设置可见性
     */
    private void initBtnGroupSetting() {
        // The group-setting button is visible only when CellMappingHandle.getXmlAttachment returns
        // a non-null result for the scheme given in the form's "scheme" parameter.
        Long schemeId = LongUtil.toLong(this.getFormCustomParam("scheme"));
        this.getView().setVisible(CellMappingHandle.getXmlAttachment(schemeId) != null, new String[]{"btn_groupsetting"});
    }

    /**
     * 获取左侧报表的数据
     *
     * @return 左侧报表数据
     */
    private Map<String, Object> getDataCacheMap() {
        // Returns the cached map when BCM_CACHE_DATA is present. Otherwise it loads "mappingjson"
        // for the current sheet mapping, flattens it and caches it, so the database is read only
        // until the cache is set. A missing row or empty json returns an empty map and caches
        // nothing, so the next call queries again.
        Map<String, Object> dataCacheMap = new HashMap<>();
        String dataStr = this.getPageCache().get(BCM_CACHE_DATA);
        if (dataStr == null) {
            String id = this.getPageCache().get(SHEET_MAPPING_ID);
            QFilter filter = new QFilter(SHEET_MAPPING_ID, "=", Long.valueOf(id));
            // Only the first loaded row is used; its sheetmappingid must equal the id held in the
            // page cache.
            DynamicObject[] data = BusinessDataServiceHelper.load("bcm_iscellmappingdata", "mappingjson", new QFilter[]{filter});
            if (data.length > 0) {
                dataStr = data[0].getString("mappingjson");
                if (StringUtils.isEmpty(dataStr)) {
                    return dataCacheMap;
                }
                // The stored json has a "data" list of maps whose values are lists of maps. Every
                // innermost map is merged into one flat map, and on a duplicate cell key the later
                // entry wins.
                Map<String, Object> dataMap = JSONObject.parseObject(dataStr, HashMap.class);
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataMap.get("data");
                Map<String, Object> map = null;
                List<Map<String, Object>> listLInner = null;
                for (int i = 0; i < dataList.size(); i++) {
                    map = dataList.get(i);
                    for (Map.Entry<String, Object> mapIndex : map.entrySet()) {
                        listLInner = (List<Map<String, Object>>) mapIndex.getValue();
                        for (Map<String, Object> mapInner : listLInner) {
                            dataCacheMap.putAll(mapInner);
                        }
                    }
                }
                // groupSetting and areaMark are loaded only on this cold path. refreshSpread and
                // changeSheetMappingRebuild therefore null BCM_CACHE_DATA to force a full reload.
                this.getPageCache().put(BCM_CACHE_DATA, JSONObject.toJSONString(dataCacheMap));
                if (dataMap.get("groupSetting") != null) {
                    List<Map<String, Object>> groupSetting = (List<Map<String, Object>>) dataMap.get("groupSetting");
                    List<Triple<String, String, Pair<String, String>>> returnData = new ArrayList<>(10);
                    // Each entry {left, middle, right:{p1,p2}} becomes a Triple. The list is
                    // stored as serialized bytes under "groupSetting", which groupSetting4Export
                    // and saveMappingCell read back.
                    for (Map m : groupSetting) {
                        Map<String, String> pair = (Map<String, String>) m.get("right");
                        returnData.add(Triple.of((String) m.get("left"), (String) m.get("middle"), Pair.onePair(pair.get("p1"), pair.get("p2"))));
                    }
                    this.getPageCache().put("groupSetting", ObjectSerialUtil.toByteSerialized(returnData));
                }
                loadAreaMark(dataMap); // 区域标识
                return dataCacheMap;
            } else {
                return dataCacheMap;
            }
        } else {
            dataCacheMap = JSONObject.parseObject(dataStr, HashMap.class);
            return dataCacheMap;
        }
    }

    /**
     * 加载区域标识
     *
     * @param dataMap 已保存的映射数据
     */
    private void loadAreaMark(Map<String, Object> dataMap) {
        // Turns the stored list of {area, mark} pairs into one map, where the later pair wins on a
        // duplicate area. When "areaMark" is absent, the AREA_MARK cache is left as it was.
        if (dataMap.get("areaMark") != null) {
            List<Map<String, String>> areaMark = (List<Map<String, String>>) dataMap.get("areaMark");
            Map<String, String> areaMarkMap = new HashMap<>(16);
            if (areaMark != null) {
                for (Map<String, String> o : areaMark) {
                    areaMarkMap.put(o.get("area"), o.get("mark"));
                }
            }
            this.getPageCache().put(AREA_MARK, JSONObject.toJSONString(areaMarkMap));
        }
    }

    /**
     * 更新单元格映射数据
     *
     * @param dataCacheMap 待保存的数据
     */
    private void saveDataCacheMap(Map<String, Object> dataCacheMap) {
        // Every call marks the page as modified, even when the map did not change, such as a
        // delete over unmapped cells.
        this.getPageCache().put(BCM_CACHE_DATA, JSONObject.toJSONString(dataCacheMap));
        this.getPageCache().put(HASMODIFY, TRUE_STR);
    }

    private void initJqIfame() {
        // Opens the right-hand child form inside container flexpanelap2. Its page id is cached as
        // "spreadPageId", which mappingCell, aiMappingCell, excelMappingCell and saveMappingCell
        // use to reach the child view and its page cache.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_iscellmappingspread");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap2");
        String pageId = this.getPageIdAndCache(this.getPageCache(), "bcm_iscellmappingspread");
        showParameter.setPageId(pageId);
        showParameter.setCustomParam(SHEET_MAPPING_ID, this.getView().getPageCache().get(SHEET_MAPPING_ID));
        showParameter.setCustomParam("floatArea", this.getView().getPageCache().get(FLOAT_AREA));
        this.getPageCache().put("spreadPageId", pageId);
        this.getView().showForm(showParameter);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Handles messages from the child page. "hideBtn" disables editing, "lightCell" highlights
        // left cells, and "saveAreaMark" replaces the whole AREA_MARK JSON with the first
        // parameter.
        MainPage.super.dealMsg(com);
        String operation = com.getOperation();
        if ("hideBtn".equals(operation)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_save", "btn_mapping", "btn_excelmapping", "btn_delete"});
        } else if ("lightCell".equals(operation)) {
            handCellLight(com);
        } else if ("saveAreaMark".equals(operation)) {
            this.getPageCache().put(AREA_MARK, (String) com.getParam().get(0));
        }
    }

    /**
     * Parameters 0 and 1 are the rows and columns selected on the right. The inverted map gives,
     * for each selected right cell, the left cell mapped to it, and that left cell is painted
     * green in one batch. For example, right cell (4,2) selected and "7#1" mapped to "4#2" paints
     * left (7,1).
     */
    private void handCellLight(CommandParam command) {
        blackPreLight(); //清除之前的高亮
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        List<Object> param = command.getParam();
        List<Integer> selRows = (List<Integer>) param.get(0);
        List<Integer> selCols = (List<Integer>) param.get(1);
        List<Integer> newSelRows = new ArrayList<>();
        List<Integer> newSelCols = new ArrayList<>();
        Map<String, Object> dataCacheMap = getDataCacheMap();
        Map<String, String> dataStrCacheMap = turnDataCacheMap(dataCacheMap);
        HashMap styleMap = new HashMap();
        styleMap.put("bkc", "#00ff00");
        String key = null;
        for (int i = 0; i < selRows.size(); i++) {
            for (int j = 0; j < selCols.size(); j++) {
                // The key is built in right-hand form "row#col" so that it matches the keys of the
                // inverted map.
                key = selRows.get(i) + KEY_SPLIT + selCols.get(j);
                if (dataStrCacheMap.containsKey(key)) {
                    String locationStr = dataStrCacheMap.get(key);
                    String[] split = locationStr.split(KEY_SPLIT);
                    Integer newSelRow = Integer.valueOf(split[0]);
                    newSelRows.add(newSelRow);
                    Integer newSelCol = Integer.valueOf(split[1]);
                    newSelCols.add(newSelCol);
                    invoker.setStyle(newSelRow, newSelCol, 1, 1, styleMap);
                }
            }
        }
        invoker.startToInvoke();
        // Rows and columns are saved as separate lists. If (1,2) and (3,4) were lit, blackPreLight
        // later also whitens (1,4) and (3,2).
        this.getPageCache().put(JQLIGHT_ROWS, JSONObject.toJSONString(newSelRows));
        this.getPageCache().put(JQLIGHT_COLS, JSONObject.toJSONString(newSelCols));
    }

    /**
     * Inverts the mapping to right location → left key, using the first list element of each
     * value. When two left cells point to the same right cell, only one survives, and HashMap
     * iteration order decides which.
     */
    private Map<String, String> turnDataCacheMap(Map<String, Object> dataCacheMap) {
        Map<String, String> turnDataCacheMap = new HashMap<>(dataCacheMap.size());
        String key = null;
        List<Object> objList = null;
        for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
            key = map.getKey();
            objList = (List<Object>) map.getValue();
            String locationStr = (String) objList.get(0);
            turnDataCacheMap.put(locationStr, key);
        }
        return turnDataCacheMap;
    }

    /**
     * Rebuilds the left pane in a fixed order: resolve ids, check the template, set buttons, build
     * and cache the spread model, compute areas, push the JSON to the client and lock it, then
     * write labels for the existing mappings.
     */
    private void initBcmSpread() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sheetmappingidStr = this.getPageCache().get(SHEET_MAPPING_ID);
        // The form parameters are used only when the cache is empty. After
        // changeSheetMappingRebuild writes new ids, the cached ids take precedence.
        if (StringUtils.isEmpty(sheetmappingidStr)) {
            sheetmappingidStr = formShowParameter.getCustomParam(SHEET_MAPPING_ID).toString();
            this.getPageCache().put(SHEET_MAPPING_ID, sheetmappingidStr);
        }
        String schemeId = this.getPageCache().get(SCHEME_ID);
        if (StringUtils.isEmpty(schemeId)) {
            schemeId = (String) formShowParameter.getCustomParam(SCHEME_ID);
            this.getPageCache().put(SCHEME_ID, schemeId);
        }
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(Long.valueOf(sheetmappingidStr), "bcm_issheetmapping");
        boolean exists = QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(sheetMapping.getLong("template_id")));
        // When the template is gone, the method returns before template_id, the areas and the
        // model are refreshed, so the left pane keeps its previous content.
        if (!exists) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板已不存在", "TplVersionEditPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        this.getPageCache().put("template_id", String.valueOf(sheetMapping.getLong("template_id")));
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(sheetMapping.getLong("template_id"));
        // Stored as the text "true" or "false"; lightCell parses it to decide whether to apply the
        // 200-cell limit.
        this.getPageCache().put("isSaveByDim", String.valueOf(templateModel.isSaveByDim()));
        setUnableBtn(sheetMapping, schemeId, templateModel);
        String spreadjsonBcm = templateModel.getRptSpreadJson();
        String data = templateModel.getRptData();
        // buildSpread must come before cacheFloatArea, because cacheFloatArea reads the areas
        // through getSpreadModel.
        buildSpread(data);
        cacheFloatArea();
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), BCMREPORT, spreadjsonBcm);
        // Locks the first sheet by name on the client, so the user cannot type into it; values are
        // written only through SpreadEasyInvoker.
        SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), BCMREPORT, Collections.singletonList(this.getSpreadModel().getBook().getSheet(0).getSheetName()));
        SpreadClientInvoker.invokeCloseToolBar(this.getClientViewProxy(), BCMREPORT);
        // 冻结编辑保存 <<<<<
        setToolbarLock();
        setItemHide();
        // 冻结编辑保存 >>>>>
        // 加载数据
        Map<String, Object> dataCacheMap = getDataCacheMap();
        // With no mappings, the model is cached and no cell values are pushed.
        if (dataCacheMap.isEmpty()) {
            cacheSpreadModel(spread);
            return;
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        String[] keyArr = null;
        String[] value = null;
        Object cellValue = null;
        // Each mapped left cell shows a label built from its stored right location by getNewValue,
        // not the stored second value. For example, "7#1" → "2#0" shows "[" + ToNumberSystem26(1)
        // + ",3]".
        for (Map.Entry<String, Object> map : dataCacheMap.entrySet()) {
            keyArr = map.getKey().split(KEY_SPLIT);
            value = ((String) ((List<Object>) map.getValue()).get(0)).split(KEY_SPLIT);
            cellValue = getNewValue(Integer.valueOf(value[0]), Integer.valueOf(value[1]));
            invoker.updataValue(Integer.parseInt(keyArr[0]), Integer.parseInt(keyArr[1]), cellValue);
        }
        invoker.startToInvoke();
        this.cacheSpreadModel(spread);
    }

    /**
     * Applies the editing rules in this order: an effective sheet mapping (effectstatus 1) or a
     * scheme with status "1" disables all editing buttons and stops. Otherwise group setting,
     * excel mapping and area mark are enabled or disabled by the template and the source.
     */
    private void setUnableBtn(DynamicObject sheetMapping, String schemeId, TemplateModel templateModel) {
        int effectstatus = sheetMapping.getInt("effectstatus");
        if (1 == effectstatus) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_save", "btn_mapping", "btn_excelmapping", "btn_delete", "btn_groupsetting", "btn_aimapping", "btn_removeaimapping", "btn_areamark"});
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), "bcm_isscheme");
        // The source number is cached only after the effect check. When effectstatus is 1,
        // SRCNUMBER is not written here, and the "JQ" checks elsewhere then compare against
        // whatever is cached, if anything.
        String srcNumber = scheme.getString("issrc.number");
        // 缓存一下接口源
        this.getPageCache().put(SRCNUMBER, srcNumber);
        if ("1".equals(scheme.getString("status"))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_save", "btn_mapping", "btn_excelmapping", "btn_delete", "btn_groupsetting", "btn_aimapping", "btn_removeaimapping", "btn_areamark"});
            return;
        }
        // Parses the report data a second time to inspect the area positions. Group setting is
        // allowed for dynamic templates, or when any area carries extend info.
        SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
        boolean isContainsExtendInfo = postionInfoSet.stream().anyMatch(p -> p.getExtendInfo() != null);
        if (TemplateTypeEnum.DYNA.getType() == templateModel.getTemplateType() || isContainsExtendInfo) {
            this.getView().setEnable(true, new String[]{"btn_groupsetting"});
        } else {
            this.getView().setEnable(false, new String[]{"btn_groupsetting"});
        }
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"btn_save", "btn_mapping", "btn_excelmapping", "btn_delete"});
        if (!templateModel.isSaveByDim()) {
            this.getView().setEnable(false, new String[]{"btn_excelmapping"});
        }
        if ("JQ".equals(srcNumber)) {
            this.getView().setEnable(false, new String[]{"btn_areamark"});
        }
    }

    /**
     * Locks upload, row/column insert and delete, and merge on the toolbar, so the grid that the
     * "row#col" keys refer to cannot be reshaped from the toolbar.
     */
    private void setToolbarLock() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.UploadFile, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.MergeCells, SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true));
        SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), BCMREPORT, toolbarItems);
    }

    /**
     * Hides the "clearContents" context-menu item, so labels are cleared only through
     * deleteMappingCell, which also removes them from the mapping map.
     */
    private void setItemHide() {
        Map<String, Object>[] paramsHide = new Map[1];
        Map<String, Object> pa = new HashMap<>(16);
        pa.put("name","clearContents");
        pa.put("isHide",true);
        paramsHide[0] = pa;
        SpreadClientInvoker.invokeMethod(this.getClientViewProxy(), "hideContextMenuItems", BCMREPORT, paramsHide);
    }

    /**
     * 缓存浮动区域
     */
    private void cacheFloatArea() {
        // The three lists are stored as JSON; an absent list is stored as the text "null", which
        // getNeedArea parses back.
        Map<String, List<String>> areaMap = CellMappingHandle.getFloatArea(this.getSpreadModel());
        List<String> areaRangeList = areaMap.get("float");
        this.getPageCache().put(FLOAT_AREA, JSONObject.toJSONString(areaRangeList));

        List<String> areaFixedList = areaMap.get("fixed");
        this.getPageCache().put(FIXED_AREA, JSONObject.toJSONString(areaFixedList));

        List<String> areaAllList = areaMap.get("all");
        this.getPageCache().put(ALL_AREA, JSONObject.toJSONString(areaAllList));
    }

    /**
     * 获取浮动区域/固定区域
     *
     * @param type 缓存键，浮动：FLOAT_AREA ; 固定：FIXED_AREA ; 全部：ALL_AREA
     * @return 区域范围列表
     */
    private List<String> getNeedArea(String type) {
        // Returns an empty LinkedList when the key was never cached, so callers can iterate
        // without a null check.
        String floatAreaStr = this.getPageCache().get(type);
        List<String> areaRangeList = new LinkedList<>();
        if (floatAreaStr == null) {
            return areaRangeList;
        }
        areaRangeList = JSONObject.parseObject(floatAreaStr, LinkedList.class);
        return areaRangeList;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        BasedataEdit sheetmappingbase = (BasedataEdit) this.getControl("sheetmappingbase");
        sheetmappingbase.addBeforeF7SelectListener(this);
        initSpreadListener();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Any unknown item key falls through to the default and does nothing.
        switch (key) {
            case "btn_mapping":
                mappingCell();
                break;
            case "btn_save":
                this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据保存中，请稍后...", "IntrMultiTabReportFillInPlugin_3", "fi-bcm-formplugin")));
                // After a successful save the modified flag is "false", so refreshSpread reloads
                // straight away without asking.
                saveMappingCell();
                refreshSpread();
                getView().hideLoading();
                break;
            case "btn_delete":
                this.getView().showLoading(ResManager.getLocaleString("清除中，请稍候。", "ExtendsDataDumpPlugin_31", "fi-bcm-formplugin"));
                deleteMappingCell();
                getView().hideLoading();
                break;
            case "btn_excelmapping":
                excelMappingCell();
                break;
            case "btn_changesheet":
                changeSheetMapping();
                break;
            case "btn_groupsetting":
                groupSetting4Export();
                break;
            case "btn_refresh":
                refreshSpread();
                break;
            case "btn_exit":
                exitPage();
                break;
            case "btn_aimapping":
                aiMappingCell();
                break;
            case "btn_removeaimapping":
                removeAiMappingCell();
                break;
            case "btn_areamark":
                areaMark();
                break;
            default:
                break;
        }
    }

    /**
     * Requires exactly one selected left cell inside a floating area. It then opens a modal dialog
     * seeded with any mark already stored for that area, and closedCallBack stores the result.
     */
    private void areaMark() {
        String bcmDataStr = this.getPageCache().get(BCMREPORT_CELLDATA);
        if (bcmDataStr == null) {
            return;
        }
        JSONObject bcmObject = JSONObject.parseObject(bcmDataStr);
        List<Object> bcmSelRows = bcmObject.getJSONArray("selRows");
        List<Object> bcmSelCols = bcmObject.getJSONArray("selCols");
        if (bcmSelRows.size() != 1 || bcmSelCols.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个单元格。", "ISSchemeCellMapppingPlugin_5",  "fi-bcm-formplugin"));
            return;
        }
        // Type 1 selects the float areas. getInFloatArea returns the bounds of the area containing
        // (i, j), or null when no float area holds it.
        List<Integer[]> floatAreaInt = getAreaInt(1);
        int i = (Integer) bcmSelRows.get(0);
        int j = (Integer) bcmSelCols.get(0);
        Integer[] area = CellMappingHandle.getInFloatArea(i, j, floatAreaInt);
        if (area == null) {
            this.getView().showTipNotification(ResManager.loadKDString("非浮动区域暂不支持区域标识。", "ISSchemeCellMapppingPlugin_6", "fi-bcm-formplugin"));
            return;
        }
        // The same realArea string serves as the dialog caption, the dialog parameter and the key
        // in AREA_MARK.
        String realArea = CellMappingHandle.getRealArea(area);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_cellmappingareamark");
        param.setCaption(String.format(ResManager.loadKDString("区域标识-%s", "ISSchemeCellMapppingPlugin_7", "fi-bcm-formplugin"), realArea));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "bcm_cellmappingareamark"));
        param.setCustomParam("realArea", realArea);
        Map<String, String> areaMarkMap = getAreaMarkFromCache();
        String areaMarkStr = areaMarkMap.get(realArea);
        param.setCustomParam("areaMarkStr", areaMarkStr);
       this.getView().showForm(param);
    }

    /**
     * 从本地缓存获取区域标识
     *
     * @return <区域范围，区域标识正则>
     */
    private Map<String, String> getAreaMarkFromCache() {
        // Returns a new, modifiable map when nothing is cached, so callers can add an entry and
        // store the map back.
        String markStr = this.getPageCache().get(AREA_MARK);
        if (markStr == null) {
            return new HashMap<>(16);
        }
        return JSONObject.parseObject(markStr, HashMap.class);
    }

    /**
     * Undoes only the last AI run. It removes those keys from the mapping map, blanks the same
     * cells on the client, saves the map and drops AI_CACHE_DATA, so a second click does nothing.
     */
    private void removeAiMappingCell() {
        String aiDataStr = this.getPageCache().get(AI_CACHE_DATA);
        if (aiDataStr == null) {
            return;
        }
        Map<String, Object> aiDataCacheMap = JSONObject.parseObject(aiDataStr, HashMap.class);
        Map<String, Object> dataCacheMap = getDataCacheMap();
        aiDataCacheMap.forEach((k,v) -> {
            if (dataCacheMap.containsKey(k)) {
                dataCacheMap.remove(k);
            }
        });
        SpreadManager spreadBcm = getSpreadModel();
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        // Cells are blanked only inside template area ranges. fillLeftReportData writes only
        // inside those same ranges, so every AI-filled cell is covered.
        positionInfoSet.forEach(positionInfo -> {
            this.removeLeftReportDataByPosition(positionInfo, aiDataCacheMap, invoker);
        });
        invoker.startToInvoke();
        this.saveDataCacheMap(dataCacheMap);
        this.getPageCache().remove(AI_CACHE_DATA);
    }

    /**
     * 按照区域来清除部分报表单元格数据
     *
     * @param pi              单个区域（可能是固定、或浮动）
     * @param aiDataCacheMap  智能映射的单元格数据
     * @param invoker         spreadEasyInvoker
     */
    private void removeLeftReportDataByPosition(PositionInfo pi, Map<String, Object> aiDataCacheMap, SpreadEasyInvoker invoker) {
        // RangeModel gives inclusive bounds, with Y for rows and X for columns; the loops visit
        // every cell of the area once.
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();
        for (int r = fromRow; r <= endRow; r++) {
            for (int c = fromCol; c <= endCol; c++) {
                if (aiDataCacheMap.containsKey(r + KEY_SPLIT + c)) {
                    invoker.updataValue(r, c, null);
                }
            }
        }
    }

    /**
     * 分组设置
     */
    private void groupSetting4Export() {
        // Passes the model id, the template id and the serialized current group setting. When the
        // dialog returns data, closedCallBack stores it and saves at once.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_isgroupsetting4export");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "bcm_isgroupsetting4export"));
        param.setCustomParam("modelId", this.getModelId());
        param.setCustomParam("template_id", this.getPageCache().get("template_id"));
        param.setCustomParam("groupSetting", this.getPageCache().get("groupSetting"));
        this.getView().showForm(param);
    }

    private void exitPage() {
        // With unsaved changes, a Yes answer saves and closes, and a No answer closes without
        // saving (see confirmCallBack).
        String hasModify = this.getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            this.getView().showConfirm(ResManager.loadKDString("单元格映射发生变化，是否进行保存？", "SheetMappingPlugin_16", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("exitPage", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * With unsaved changes it only asks. A Yes answer clears the flag and calls this method again,
     * which then reloads.
     */
    private void refreshSpread() {
        String hasModify = this.getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            this.getView().showConfirm(ResManager.loadKDString("数据已修改，未保存会导致数据丢失，是否继续操作？", "DimMemberMapping_12", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshSpread", this));
            return;
        }
        // Nulling BCM_CACHE_DATA makes getDataCacheMap reload from the database, which discards
        // unsaved edits and reloads the group setting and area marks when the stored json has
        // them.
        this.getPageCache().put(BCM_CACHE_DATA, null);
        this.initBcmSpread();
        // Re-enables AI mapping, which aiMappingCell disables after each run.
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"btn_aimapping"});
    }

    private void changeSheetMapping() {
        String hasModify = this.getPageCache().get(HASMODIFY);
        if (TRUE_STR.equals(hasModify)) {
            this.getView().showConfirm(ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出么？", "AdjustExchangeSettingPlugin_1", "fi-bcm-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("close_save_confirm", this));
            return;
        }
        // The list shows only sheet mappings of the same scheme that have a template (template !=
        // 0). The selection returns through closedCallBack with action id "sheetmappingbase".
        String schemeId = this.getPageCache().get(SCHEME_ID);
        QFilter schemef = new QFilter("scheme", "=", Long.valueOf(schemeId));
        schemef.and("template", "!=", 0L);
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_issheetmapping", false);
        lsp.getListFilterParameter().setFilter(schemef);
        CloseCallBack closeCallBack = new CloseCallBack(this, "sheetmappingbase");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "sheetmappingbase":
                // The return data is null when the list closes without a selection;
                // changeSheetMappingRebuild then does nothing.
                changeSheetMappingRebuild(((ListSelectedRowCollection) evt.getReturnData()));
                break;
            case "bcm_isgroupsetting4export":
                if (evt.getReturnData() != null) {
                    // Saving straight away persists the chosen group setting together with the
                    // current mapping map.
                    List<Triple<String, String, Pair<String, String>>> returnData = (List<Triple<String, String, Pair<String, String>>>) evt.getReturnData();
                    this.getPageCache().put("groupSetting", ObjectSerialUtil.toByteSerialized(returnData));
                    this.saveMappingCell();
                }
                break;
            case "bcm_cellmappingareamark":
                if (evt.getReturnData() != null) {
                    Map<String, String> resMap = (Map<String, String>) evt.getReturnData();
                    Map<String, String> areaMark = getAreaMarkFromCache();
                    // Adds or overwrites the mark for that area. The modified flag is not raised,
                    // so the mark is kept only by a later save.
                    areaMark.put(resMap.get("realArea"), resMap.get("areaMarkStr"));
                    this.getPageCache().put(AREA_MARK, JSONObject.toJSONString(areaMark));
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // A No answer on "exitPage" closes without saving. A No answer on any other confirmation
        // cancels and changes nothing.
        if (MessageBoxResult.No.equals(mbce.getResult()) && "exitPage".equals(callBackId)) {
            this.getView().close();
            return;
        } else if (MessageBoxResult.No.equals(mbce.getResult())) {
            return;
        }
        switch (callBackId) {
            case "close_save_confirm":
                // The flag is cleared before the call again, so the method passes its own
                // confirmation check.
                this.getPageCache().put(HASMODIFY, FALSE_STR);
                changeSheetMapping();
                break;
            case "refreshSpread":
                this.getPageCache().put(HASMODIFY, FALSE_STR);
                refreshSpread();
                break;
            case "exitPage":
                saveMappingCell();
                this.getView().close();
                break;
            default:
                break;
        }
    }

    private void changeSheetMappingRebuild(ListSelectedRowCollection returnData) {
        if (returnData == null) {
            return;
        }
        // Only the first selected row is used.
        Long sheetmappingid = (Long) returnData.getBillListSelectedRowCollection().get(0).getPrimaryKeyValue();
        this.getPageCache().put(SHEET_MAPPING_ID, sheetmappingid.toString());
        DynamicObject sheetMapping = BusinessDataServiceHelper.loadSingle(sheetmappingid, "bcm_issheetmapping");
        Long scheme_id = sheetMapping.getLong("scheme_id");
        this.getPageCache().put(SCHEME_ID, scheme_id.toString());
        // These resets make getDataCacheMap reload the new sheet's mapping, group setting and area
        // marks. FLOAT_AREA is refilled by initBcmSpread before initJqIfame passes it to the
        // child.
        this.getPageCache().put(BCM_CACHE_DATA, null);
        this.getPageCache().put("groupSetting", null);
        this.getPageCache().put(AREA_MARK, null);
        this.getPageCache().put(FLOAT_AREA, null);
        this.getPageCache().put(JQREPORT_CELLDATA_1, null);
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"btn_save", "btn_mapping", "btn_excelmapping", "btn_delete", "btn_aimapping", "btn_removeaimapping"});
        this.initBcmSpread();
        this.initJqIfame();
    }

    /**
     * 智能映射，单元格
     */
    private void aiMappingCell() {
        // AI mapping scores each unmapped left cell against each right cell by header-text
        // similarity. CellMappingHandle.getCouple picks the pairs, and the chosen pairs are
        // written to the client and then to the mapping map.
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        //点击按钮，判断浮动表，如果是浮动表不让点击
        boolean DynaTable = positionInfoSet.stream().anyMatch(positionInfo -> {
            return positionInfo.getBasePoints() != null && !positionInfo.getBasePoints().isEmpty();
        });
        if (DynaTable) {
            this.getView().showTipNotification(ResManager.loadKDString("浮动表暂不支持智能映射。", "ISSchemeCellMapppingPlugin_4",  "fi-bcm-formplugin"));
            return;
        }
        Map<String, Object> dataCacheMap = getDataCacheMap();
        String pageId = this.getPageCache().get("spreadPageId");
        IFormView childFormView = this.getView().getView(pageId);
        SpreadManager spreadChild = getChildSpreads(childFormView);
        //取出右侧已进行过映射的 start
        String jsonStr = childFormView.getPageCache().get("rightCellList");
        Map<String, Map<String, Object>> rightCellMap =
                SerializationUtils.fromJsonString(jsonStr, Map.class);
        //取出右侧已进行过映射的 end
        Set<String> keys = rightCellMap.keySet();
        List<PositionInfo> positionInfoList = new ArrayList<>(positionInfoSet);

        // Sorting areas by start row, then start column, fills the LinkedHashMap in reading order,
        // so left cells reach getCouple top-to-bottom.
        positionInfoList.sort(infoComparator);

        Map<String, Map<String, Object>> leftCellMap = new LinkedHashMap<>(keys.size());

        positionInfoList.forEach(pi -> {
            this.setData(pi, dataCacheMap, sheet, leftCellMap, rightCellMap);
        });
        //对左右两侧渲染数据进行排序
        leftCellMap.forEach((key, innerMap) -> {
            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
            if (rightCellPointModelList != null)
                Collections.sort(rightCellPointModelList, customComparator);
        });
        rightCellMap.forEach((key, innerMap) -> {
            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
            if (rightCellPointModelList != null)
                Collections.sort(rightCellPointModelList, customComparator);
        });
        Map<String, String> aiFixValue = new HashMap<>(16);
        Set<String> hasMatchCell = new HashSet<>();
        log.info("leftCellMap:" + JSONObject.toJSONString(leftCellMap));
        log.info("rightCellMap:" + JSONObject.toJSONString(rightCellMap));
        CellMappingHandle cellMappingHandle = new CellMappingHandle();
        // getCouple fills aiFixValue as "leftRow;leftCol" → "rightRow;rightCol" and records
        // matched cells in hasMatchCell.
        cellMappingHandle.getCouple(leftCellMap, null, rightCellMap, aiFixValue, hasMatchCell, 1);
        // fillLeftReportData writes only empty template cells, while insertToDataCacheMap adds
        // only keys not yet mapped.
        fillLeftReportData(aiFixValue);
        insertToDataCacheMap(aiFixValue, spreadChild);
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"btn_aimapping"});
    }

    /**
     * 取到参数设置的距离系数相似度
     *
     * @param SchemeId 当前方案Id
     * @return 相似度
     */
    private int getDistancePoint(Long SchemeId) {
        // Reads the scheme/model setting for the distance option. When no row exists, the default
        // is 7. The value must parse as an int, and setData turns it into the threshold 1 -
        // value/10.
        QFilter schemeQFilter = new QFilter("scheme", "=", Long.parseLong(SchemeId.toString()));
        QFilter modelQFilter = new QFilter("model", "=", getModelId());
        QFilter distanceQFilter = new QFilter("optionid", "=", SchemeDimHelper.getMappingOptionId("bcm_distance"));

        DynamicObject point = QueryServiceHelper.queryOne("bcm_aimappingsetting", "value",
                new QFilter[]{schemeQFilter, modelQFilter, distanceQFilter});

        if (Objects.isNull(point)) {
            return 7;
        }

        return Integer.parseInt(point.getString("value"));
    }

    /**
     * For every unmapped cell of one area, builds its header text and compares it with every right
     * cell's header. Matches within the threshold are recorded as candidates on both the left
     * entry and the right entry.
     */
    private void setData(PositionInfo pi, Map<String, Object> dataCacheMap, Sheet sheet,
                         Map<String, Map<String, Object>> leftCellMap,
                         Map<String, Map<String, Object>> rightCellMap) {
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();

        //取参数界面配置上左右两边数据相似距离系数
        Long SchemeId = Long.parseLong(this.getPageCache().get("scheme"));
        int distancePoint = getDistancePoint(SchemeId);
        Double distance = 1 - distancePoint / 10d;

        for (int r = fromRow; r <= endRow; r++) {
            for (int c = fromCol; c <= endCol; c++) {
                //数据本身已经映射好 则不做智能映射
                if (dataCacheMap.containsKey(r + KEY_SPLIT + c)) {
                    continue;
                }
                // The search starts one cell above and one cell to the left. Passing false returns
                // only the nearest label cell in each direction.
                List<Integer> rowHeaderList = this.findRowHeaderList(sheet, r - 1, c, false);
                List<Integer> columnHeaderList = this.findColumnHeaderList(sheet, r, c - 1, false);
                // A cell without both a top label and a left label gets no entry in leftCellMap.
                if (rowHeaderList.size() == 0 || columnHeaderList.size() == 0) {
                    continue;
                }
                String rowHeaderName = this.getRowHeadName(sheet, rowHeaderList, c);
                String columnHeaderName = this.getColumnHeaderName(sheet, r, columnHeaderList);
                // The header text is "leftLabel;topLabel", e.g. "Cash;Opening". The right side's
                // "RowColHeader" is compared against this string.
                String leftRowColHeader = columnHeaderName + KEY_SEMICOLON + rowHeaderName;
                int finalR = r;
                int finalC = c;
                Map<String, Object> leftCell = new HashMap<>(4);
                List<CellPointModel> leftCellPointModelList = new ArrayList<>(8);
                AtomicInteger insertIndex = new AtomicInteger(1);
                rightCellMap.forEach((key, innerMap) -> {
                    Double pointD = getPiont(leftRowColHeader, (String) innerMap.get("RowColHeader"));
                    // The raw distance is divided by the longer header length. For example,
                    // distance 2 between headers of lengths 10 and 12 gives 2/12 ≈ 0.167, which
                    // passes the 0.3 threshold.
                    Double score = pointD / Double.parseDouble(Math.max(leftRowColHeader.length(), ((String) innerMap.get("RowColHeader")).length()) + "");
                    if (score <= distance) {
                        // insertIndex counts matches of this left cell only, starting at 1, and
                        // breaks score ties when sorting.
                        int currentIndex = insertIndex.getAndIncrement();
                        String[] RowCol = key.split(KEY_SEMICOLON);
                        CellPointModel leftcpm = new CellPointModel(score, RowCol[0] + KEY_SEMICOLON + RowCol[1], currentIndex);
                        leftCellPointModelList.add(leftcpm);
                        if (innerMap.get("CellPointModelList") == null) {
                            CellPointModel rightcpm = new CellPointModel(score, finalR + KEY_SEMICOLON + finalC, 1);
                            List<CellPointModel> rightCellPointModelList = new ArrayList<>(8);
                            rightCellPointModelList.add(rightcpm);
                            innerMap.put("CellPointModelList", rightCellPointModelList);
                        } else {
                            List<CellPointModel> rightCellPointModelList = (List<CellPointModel>) innerMap.get("CellPointModelList");
                            // The right side's insert index is its list position plus one, so ties
                            // keep the order in which left cells were scanned.
                            CellPointModel rightcpm = new CellPointModel(score, finalR + KEY_SEMICOLON + finalC, rightCellPointModelList.size() + 1);
                            rightCellPointModelList.add(rightcpm);
                            innerMap.put("CellPointModelList", rightCellPointModelList);
                        }
                    }
                });
                leftCell.put("RowColHeader", leftRowColHeader);
                leftCell.put("CellPointModelList", leftCellPointModelList);
                // The left cell is recorded even with an empty candidate list.
                leftCellMap.put(r + ";" + c, leftCell);
            }
        }
    }

    /**
     * Identical strings score 0. Otherwise the two ";" parts are scored separately by
     * getPointContains and the scores added. For example, "Cash;Opening" vs "Cash, net;Opening"
     * gives 0.1 + (1 - 4/7) ≈ 0.529 for the first part plus 0 for the second.
     */
    private Double getPiont(String leftRowColHeader, String rightRowColHeader) {
        int pointI = Levenshtein.distance(leftRowColHeader, rightRowColHeader);
        if (pointI == 0) {
            return 0.0;
        }
        String[] splitLeft = leftRowColHeader.split(KEY_SEMICOLON);
        String[] splitRight = rightRowColHeader.split(KEY_SEMICOLON);
        Double pointD1 = getPointContains(splitLeft[0], splitRight[0]);
        Double pointD2 = 0.0d;
        if (splitLeft.length > 1 && splitRight.length > 1) {
            pointD2 = getPointContains(splitLeft[1], splitRight[1]);
        } else if (splitLeft.length > 1 && splitRight.length == 1) {
            pointD2 = Double.parseDouble(splitLeft[1].length() + "");
        } else if (splitLeft.length == 1 && splitRight.length > 1) {
            pointD2 = Double.parseDouble(splitRight[1].length() + "");
        }
        return pointD1 + pointD2;

    }


    /**
     * Containment scores by length ratio. Containment found only after removing punctuation and
     * spaces costs an extra 0.1. Otherwise the plain Levenshtein distance is used. For example,
     * "Revenue" vs "Sales" gives the Levenshtein count.
     */
    private Double getPointContains(String left, String right) {
        if (left.contains(right) || right.contains(left)) {
            return getPointDouble(left, right);
        }
        left = removePunctuation(left);
        right = removePunctuation(right);
        if (left.contains(right) || right.contains(left)) {
            return 0.1 + getPointDouble(left, right);

        }
        int pointI = Levenshtein.distance(left, right);
        return Double.parseDouble(pointI + "");
    }

    /**
     * Returns 1 - shorter/longer. For example, "Cash" in "Cash total" gives 1 - 4/10 = 0.6, and
     * equal strings give 0. An empty string inside a non-empty one scores 1.
     */
    private Double getPointDouble(String left, String right) {
        int minLength = Math.min(left.length(), right.length());
        int maxLength = Math.max(left.length(), right.length());
        return 1d - (Double.parseDouble(minLength + "") / Double.parseDouble(maxLength + ""));
    }

    /**
     * 去除字符串中的标点符号
     *
     * @param input 原始字符串
     * @return 去除标点符号后的字符串
     */
    public static String removePunctuation(String input) {
        // \p{Punct} 匹配ASCII标点符号
        String pattern = "\\p{Punct}+";
        // \p{Punct} covers only ASCII marks, so full-width punctuation stays. For example,
        // "Net-profit (A)" becomes "NetprofitA" once the spaces are also removed.
        String result = input.replaceAll(pattern, "");
        // 去除所有半角空格
        result = result.replaceAll(" ", "");
        // 去除全角空格
        result = result.replaceAll("\u3000", "");
        return result;
    }

    /**
     * Joins the trimmed values of the listed cells in row r with no separator. The listed cells
     * passed isrightCell, so their values are non-null.
     */
    private String getColumnHeaderName(Sheet sheet, int r, List<Integer> columnHeaderList) {
        StringBuilder name = new StringBuilder();
        for (Object c : columnHeaderList) {
            name.append(sheet.getCell(r,(Integer) c).getValue().toString().trim());

        }
        return name.toString();
    }

    /**
     * Reads the listed rows at column c and joins the trimmed values the same way.
     */
    private String getRowHeadName(Sheet sheet, List rowHeaderList, int c) {
        StringBuilder name = new StringBuilder();
        for (Object r : rowHeaderList) {
            name.append(sheet.getCell((Integer) r, c).getValue().toString().trim());

        }
        return name.toString();
    }

    /**
     * For each chosen pair, builds the bracketed right value and adds the entry. If the child
     * model is missing, nothing is added, but AI_CACHE_DATA is still replaced with this run's
     * (empty) set.
     */
    private void insertToDataCacheMap(Map<String, String> aiFixValue, SpreadManager spreadChild) {
        Map<String, Object> dataCacheMap = getDataCacheMap();
        Map<String, Object> aiDataCacheMap = new HashMap<>();
        aiFixValue.forEach((k, v) -> {
            String[] bcmCoo = k.split(KEY_SEMICOLON);
            String[] jqCoo = v.split(KEY_SEMICOLON);
            if (spreadChild != null) {
                Cell jqCell = spreadChild.getBook().getSheet(0).getCell(Integer.parseInt(jqCoo[0]), Integer.parseInt(jqCoo[1]));
                String fixValue = getFixValue(jqCell.valueToString(), spreadChild.getBook().getSheet(0), Integer.parseInt(jqCoo[0]));
                caCheAiBcmData(bcmCoo, jqCoo, fixValue, dataCacheMap, aiDataCacheMap);
            }
        });
        this.getPageCache().put(AI_CACHE_DATA, JSONObject.toJSONString(aiDataCacheMap));
        this.saveDataCacheMap(dataCacheMap);
    }


    /**
     * 缓存智能映射左侧数据
     *
     * @param bcmCoo        BCM坐标
     * @param jqCoo         JQ对应坐标
     * @param cellValue     单元格数值
     * @param dataCacheMap  整个数据
     * @param aiDataCacheMap      本次智能映射的数据
     */
    private void caCheAiBcmData(String[] bcmCoo, String[] jqCoo, String cellValue, Map<String, Object> dataCacheMap, Map<String, Object> aiDataCacheMap) {
        // Converts the ";" coordinates to the "#" form. An existing key is never overwritten, so
        // AI_CACHE_DATA holds only cells this run added.
        String key = bcmCoo[0] + KEY_SPLIT + bcmCoo[1];
        List<Object> value = new LinkedList<>();
        value.add(jqCoo[0] + KEY_SPLIT + jqCoo[1]);
        value.add(cellValue);
        if (!dataCacheMap.containsKey(key)) {
            dataCacheMap.put(key, value);
            aiDataCacheMap.put(key, value);
        }
    }

    /**
     * 智能映射，向左侧报表回填数据
     *
     * @param aiFixValue 智能映射数据
     */
    private void fillLeftReportData(Map<String, String> aiFixValue) {
        // Every area is visited, and all label writes go out in one batch.
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        MultiAreaPositionsManager pm = spreadBcm.getAreaManager();
        Set<PositionInfo> positionInfoSet = pm.getPostionInfoSet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        positionInfoSet.forEach(positionInfo -> {
            this.fillLeftReportDataByPosition(positionInfo, sheet, aiFixValue, invoker);
        });
        invoker.startToInvoke();
    }

    /**
     * 根据区域来填充数据
     *
     * @param pi          单个区域
     * @param sheet       左侧表格模型
     * @param aiFixValue  智能映射数据
     * @param invoker     spreadEasyInvoker
     */
    private void fillLeftReportDataByPosition(PositionInfo pi, Sheet sheet, Map<String, String> aiFixValue, SpreadEasyInvoker invoker) {
        if (pi == null || pi.getAreaRange() == null) {
            return;
        }
        RangeModel rangeModel = new RangeModel(pi.getAreaRange());
        int fromRow = rangeModel.getY_start();
        int endRow = rangeModel.getY_end();
        int fromCol = rangeModel.getX_start();
        int endCol = rangeModel.getX_end();
        for (int r = fromRow; r <= endRow; r++) {
            for (int c = fromCol; c <= endCol; c++) {
                // Only cells whose server-side model value is null receive an AI label; template
                // text and numbers stay untouched.
                if (sheet.getCell(r, c).getValue() == null && aiFixValue.get(r + ";" + c) != null) {
                    String[] rightCoordinates = aiFixValue.get(r + ";" + c).split(";");
                    Object cellValue = getNewValue(Integer.parseInt(rightCoordinates[0]), Integer.parseInt(rightCoordinates[1]));
                    invoker.updataValue(r, c, cellValue);
                    // Each filled cell gets its own style call, separate from the batched value
                    // update.
                    SetCellColor(r, c);
                }
            }
        }
    }

    /**
     * 将智能映射的单元格字体设为蓝色
     *
     * @param r 行
     * @param c 列
     */
    private void SetCellColor(int r, int c) {
        // Builds a one-cell range (row r, column c, one row by one column) with a blue foreground
        // colour.
        Map<String, Object> rangeMap2 = new HashMap<>(1);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
        rangeMap2.put(SpreadProperties.SetCellStyleMethod.CC.k(), 1);
        List<Map<String, Object>> rangeList = new ArrayList<>();
        rangeList.add(rangeMap2);
        Map<String, Object> features = new HashMap<>();
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORECOLOR.k(), "#0000ff");
        features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
        features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), BCMREPORT, Lists.newArrayList(features));
    }

    /**
     * Orders candidates by score ascending, then by insertion index. Objects.equals handles exact
     * ties first, and the subtraction is reduced to -1, 0 or 1.
     */
    Comparator<CellPointModel> customComparator = (model1, model2) -> {
        // 首先按照Double类型的point字段进行升序排序
        if (!Objects.equals(model1.getPoint(), model2.getPoint())) {
            Double point = model1.getPoint() - model2.getPoint();
            if (point > 0) {
                return 1;
            } else if (point < 0) {
                return -1;
            } else {
                return 0;
            }
        }
        // 如果point相同，则按照int类型的insertIndex字段进行升序排序
        return model1.getInsertIndex() - model2.getInsertIndex();
    };
    //按区域起始行、起始列排序
    Comparator<PositionInfo> infoComparator = (info1, info2) -> {
        // When either area has no range, the pair is treated as equal, so such areas keep no
        // defined position.
        if (info1.getAreaRange() == null || info2.getAreaRange() == null) {
            return 0;
        }
        RangeModel rangeModel1 = new RangeModel(info1.getAreaRange());
        int fromRow1 = rangeModel1.getY_start();
        int fromCol1 = rangeModel1.getX_start();

        RangeModel rangeModel2 = new RangeModel(info2.getAreaRange());
        int fromRow2 = rangeModel2.getY_start();
        int fromCol2 = rangeModel2.getX_start();

        if (fromRow1 > fromRow2) {
            return 1;
        } else if (fromRow1 == fromRow2) {
            return fromCol1 - fromCol2;
        } else {
            return -1;
        }
    };


    /**
     * 获取当前纵坐标的所有标题
     *
     * @param sheet          表格模型
     * @param r              当前行
     * @param c              当前列
     * @param isExhaustion   标题是否需要穷尽
     * @return 向上需要获取的标题范围
     */
    private List<Integer> findRowHeaderList(Sheet sheet, int r, int c, boolean isExhaustion) {
        // Walks up from row r, skipping empty and numeric cells until the first text cell. In
        // non-exhaustive mode it returns just that row. In exhaustive mode it keeps consecutive
        // text rows until a gap or five rows. For example, 100 at r and "Amount" at r-1 gives
        // [r-1].
        List<Integer> resList = new LinkedList<>();
        while (true) {
            if (r < 0) {
                break;
            }
            Cell cell = sheet.getCell(r, c);
            if (isrightCell(cell)) {
                resList.add(r);
                if (!isExhaustion) {
                    break;
                }
            } else {
                if (resList.size() > 0) {
                    break;
                }
            }
            r--;
            // 最多取五个标题，退出循环
            if (resList.size() >= 5) {
                break;
            }
        }
        return resList;
    }

    //判断是否为正确的纵坐标
    private boolean isrightCell(Cell cell) {

        // A header cell must be non-null, non-empty and not numeric text.
        boolean isNull = cell == null || cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString());
        if (isNull) {
            return false;
        }
        Object value = cell.getValue();
        String input;
        if (value instanceof BigDecimal) {
            // 将BigDecimal转换为String，并去除尾部的零
            input = ((BigDecimal) value).stripTrailingZeros().toPlainString();
        } else {
            // 直接将其他类型转换为String
            input = value.toString();
        }
        boolean isNumber = checkIsNumber(input);
        return !isNull && !isNumber;
    }

    /**
     * 判断是否是数字
     *
     * @param input 待判断的字符串
     * @return 是否是数字
     */
    private boolean checkIsNumber(String input) {
        // 正则表达式匹配数字
        String regex = "^[+-]?\\d+(\\.\\d+)?$";
        // "-3.5" and "42" match, while "3.", "1,000" and "1e5" do not, so those count as header
        // text.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(input);
        return matcher.matches();
    }

    /**
     * 获取横坐标可能存在的高标题
     *
     * @param sheet          表格模型
     * @param r              当前行
     * @param c              当前列
     * @param isExhaustion   标题是否需要穷尽
     * @return 向左需要获取的标题范围
     */
    private List<Integer> findColumnHeaderList(Sheet sheet, int r, int c, boolean isExhaustion) {
        // Mirrors findRowHeaderList, but walks left along row r over columns.
        List<Integer> resList = new LinkedList<>();
        while (true) {
            if (c < 0) {
                break;
            }
            Cell cell = sheet.getCell(r, c);
            if (isrightCell(cell)) {
                resList.add(c);
                if (!isExhaustion) {
                    break;
                }
            } else {
                if (resList.size() > 0) {
                    break;
                }
            }
            c--;
            // 最多取五个标题，退出循环
            if (resList.size() >= 5) {
                break;
            }
        }
        return resList;
    }

    /**
     * Maps every left cell inside a float or fixed area to the right cell on the same column. The
     * row comes from CellMappingHandle.getTrueJqJ, so float areas can shift it. All labels go out
     * in one batch, and the map is saved once.
     */
    private void excelMappingCell() {
        SpreadManager spreadBcm = getSpreadModel();
        Sheet sheet = spreadBcm.getBook().getSheet(0);
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        String pageId = this.getPageCache().get("spreadPageId");
        IFormView childFormView = this.getView().getView(pageId);
        SpreadManager spreadChild = getChildSpreads(childFormView);
        Map<String, Object> dataCacheMap = getDataCacheMap();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        Object newValue = null;
        String fixValue = null;
        List<Integer[]> floatAreaInt = getAreaInt(1);
        List<Integer[]> fixedAreaInt = getAreaInt(2);
        List<Integer[]> allAreaInt = getAreaInt(3);
        int isInFloatArea = 0;
        int isInFixedArea = 0;
        boolean hasMapping = false;
        int jqI = 0;
        // Both bounds are inclusive, so the scan covers maxRowCount + 1 rows and maxColumnCount +
        // 1 columns.
        for (int i = 0; i <= maxRowCount; i++) {
            for (int j = 0; j <= maxColumnCount; j++) {
                isInFloatArea = CellMappingHandle.isInFloatArea(i, j, floatAreaInt, allAreaInt);
                isInFixedArea = CellMappingHandle.isInFloatArea(i, j, fixedAreaInt, allAreaInt);
                // 处于浮动区域或固定区域内的单元格可以一键映射
                if (spreadChild == null || (!(isInFixedArea == 1 || isInFixedArea == 2 || isInFloatArea == 1 || isInFloatArea == 3))) {
                    continue;
                }
                jqI = CellMappingHandle.getTrueJqJ(i, floatAreaInt);
                Cell jqCell = spreadChild.getBook().getSheet(0).getCell(jqI, j);
                // For source "JQ" without an XML template, right cells not written as "[...]" are
                // skipped.
                if ("JQ".equals(this.getPageCache().get(SRCNUMBER)) && !checkNotStandardContent(jqCell) && !hasXmlAttachment()) {
                    continue;
                }
                newValue = getNewValue(jqI, j);
                invoker.updataValue(i, j, newValue);
                fixValue = getFixValue(jqCell.valueToString(), spreadChild.getBook().getSheet(0), jqI);
                // Unlike AI mapping, this overwrites any existing mapping for the cell.
                caCheBcmData(i, j, jqI, j, fixValue, dataCacheMap);
                hasMapping = true;
            }
        }
        invoker.startToInvoke();
        // The map is saved, and the page marked modified, even when nothing was mapped.
        this.saveDataCacheMap(dataCacheMap);
        if (!hasMapping) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可映射的单元格。", "SheetMappingPlugin_15", "fi-bcm-formplugin"));
        }
    }

    /**
     * 获取浮动区域/固定区域
     *
     * @param type 1：浮动区域；2：固定区域；3：全部区域
     * @return 区域坐标列表
     */
    private List<Integer[]> getAreaInt(int type) {
        // Any type other than 1, 2 or 3 passes an empty list to getFloatAreaInt.
        List<String> areaList = new LinkedList<>();
        if (type == 1) {
            areaList = this.getNeedArea(FLOAT_AREA);
        } else if (type == 2) {
            areaList = this.getNeedArea(FIXED_AREA);
        } else if (type == 3) {
            areaList = this.getNeedArea(ALL_AREA);
        }
        return CellMappingHandle.getFloatAreaInt(areaList);
    }


    private void deleteMappingCell() {
        // Removes mappings for every selected row/column combination. Unmapped cells in the
        // selection are left alone. The model is re-cached, the map saved, and an operation log
        // written with the scheme number and sheet name as prefix.
        String bcmDataStr = this.getPageCache().get(BCMREPORT_CELLDATA);
        if (bcmDataStr == null) {
            return;
        }
        JSONObject bcmObject = JSONObject.parseObject(bcmDataStr);
        List<Object> bcmSelRows = bcmObject.getJSONArray("selRows");
        List<Object> bcmSelCols = bcmObject.getJSONArray("selCols");
        Map<String, Object> dataCacheMap = getDataCacheMap();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        Integer bcmSelRowInt = null;
        Integer bcmSelColInt = null;
        for (int i = 0; i < bcmSelRows.size(); i++) {
            for (int j = 0; j < bcmSelCols.size(); j++) {
                bcmSelRowInt = (Integer) bcmSelRows.get(i);
                bcmSelColInt = (Integer) bcmSelCols.get(j);
                if (dataCacheMap.containsKey(bcmSelRowInt + KEY_SPLIT + bcmSelColInt)) {
                    invoker.updataValue(bcmSelRowInt, bcmSelColInt, null);
                    dataCacheMap.remove(bcmSelRowInt + KEY_SPLIT + bcmSelColInt);
                }
            }
        }
        invoker.startToInvoke();
        this.cacheSpreadModel(this.getSpreadModel());
        this.saveDataCacheMap(dataCacheMap);
        String id = this.getPageCache().get(SHEET_MAPPING_ID);
        QFilter idFilter = new QFilter("id", "=", LongUtil.toLong(id));
        // The prefix parts are added only when the query finds the row and the field is non-null,
        // each followed by a space.
        DynamicObject sheetMapping = QueryServiceHelper.queryOne("bcm_issheetmapping", "sheetname,scheme.number", new QFilter[]{idFilter});
        StringBuilder sb = new StringBuilder();
        if (sheetMapping != null && sheetMapping.getString("scheme.number") != null) {
            sb.append(sheetMapping.getString("scheme.number")).append(" ");
        }
        if (sheetMapping != null && sheetMapping.getString("sheetname") != null) {
            sb.append(sheetMapping.getString("sheetname")).append(" ");
        }
        String opName = ResManager.loadKDString("清除映射", "ISSchemeCellMapppingPlugin_9", "fi-bcm-formplugin");
        String opDesc = ResManager.loadKDString("执行清除映射", "ISSchemeCellMapppingPlugin_10", "fi-bcm-formplugin");
        this.writeLog(opName, sb.append(opDesc).toString());
    }

    private void saveMappingCell() {
        // The child page's sheet name appears only in the log text of success and failure entries.
        String pageId = this.getPageCache().get("spreadPageId");
        IFormView childFormView = this.getView().getView(pageId);
        //从已有的缓存中取出sheetName
        String sheetName = childFormView.getPageCache().get(JQSHEETNAME);
        try {
            Map<String, Object> dataCacheMap = getDataCacheMap();
            String id = this.getPageCache().get(SHEET_MAPPING_ID);
            String schemeId = this.getPageCache().get(SCHEME_ID);
            SpreadManager spread = getSpreadModel();
            List<String> floatArea = getNeedArea(FLOAT_AREA);
            List<Triple<String, String, Pair<String, String>>> groupSetting = this.getPageCache().get("groupSetting") == null ? null : (List<Triple<String, String, Pair<String, String>>>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("groupSetting"));
            Map<String, String> areaMark = this.getPageCache().get(AREA_MARK) == null ? null : (Map<String, String>) JSONObject.parseObject(this.getPageCache().get(AREA_MARK), Map.class);
            // The group setting and area marks are passed as null when never cached.
            CellMappingHandle.saveMappingCell(dataCacheMap, Long.valueOf(id), Long.valueOf(schemeId), spread, floatArea, groupSetting, areaMark);
            this.getPageCache().put(HASMODIFY, FALSE_STR);
            this.getPageCache().remove(AI_CACHE_DATA);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ISSchemeCellMapppingPlugin_2",  "fi-bcm-formplugin"));
            writeLog(getOperationSave(), String.format(ResManager.loadKDString("%s保存成功", "ISSchemeCellMapppingPlugin_0", "fi-bcm-formplugin"), sheetName));
        } catch (Exception e) {
            writeLog(getOperationSave(), String.format(ResManager.loadKDString("%s保存失败", "ISSchemeCellMapppingPlugin_1", "fi-bcm-formplugin"), sheetName));
            throw e;
        }
    }

    private void initSpreadListener() {
        // Every left-pane selection first records the selection, then asks the child page to
        // highlight the matching right cells.
        this.registerBeforeEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getSource();
            setBcmCacheData(dataInfo);
            lightCell(dataInfo);
        });
    }

    /**
     * 多个单元格进行选择时，高亮显示
     *
     * @param dataInfo 编辑时的坐标信息
     */
    private void lightCell(SpreadPostDataInfo dataInfo) {
        // The first call only sets the marker. Later calls clear the previous highlight, then send
        // "lightCell" with the selection and the whole mapping map to the child page.
        String first = this.getPageCache().get(JQREPORT_CELLLIGHT_1);
        if (first == null) {
            this.getPageCache().put(JQREPORT_CELLLIGHT_1, "");
            return;
        }
        blackPreLight(); //清除之前的高亮
        List<Integer> selRows = dataInfo.getSelRows();
        List<Integer> selCols = dataInfo.getSelCols();
        //非按维度保存的报表，所选单元格超过200个时不做高亮
        if (this.getPageCache().get("isSaveByDim") != null) {
            Boolean isNotDimReport = !Boolean.parseBoolean(this.getPageCache().get("isSaveByDim"));
            // The limit applies only to templates not saved by dimension. For example, 15 rows ×
            // 14 columns = 210 cells exceeds 200, so no highlight is sent.
            if (isNotDimReport && dataInfo.getSelRows().size() * dataInfo.getSelCols().size() > 200) {
                this.getView().showTipNotification(ResManager.loadKDString("所选的单元格超过200，不会进行高亮显示。", "ISSchemeCellMapppingPlugin_3", "fi-bcm-formplugin"), 3000);
                return;
            }
        }
        Map<String, Object> dataCacheMap = getDataCacheMap();
        CommandParam com = new CommandParam("bcm_iscellmapping", "bcm_iscellmappingspread", "lightCell", selRows, selCols, dataCacheMap);
        sendMsg(this.getView(), com);
    }

    /**
     * 多个单元格进行选择时，去除之前高亮显示
     */
    private void blackPreLight() {
        // When no previous highlight is recorded, an empty batch is sent. The stored lists are not
        // cleared here; handCellLight overwrites them.
        String lightRow = this.getPageCache().get(JQLIGHT_ROWS);
        String lightCol = this.getPageCache().get(JQLIGHT_COLS);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put("bkc", "#ffffff");
        if (lightRow == null || lightCol == null) {
            invoker.startToInvoke();
            return;
        }
        List<Integer> selRows = JSONObject.parseObject(lightRow, List.class);
        List<Integer> selCols = JSONObject.parseObject(lightCol, List.class);
        for (int i = 0; i < selRows.size(); i++) {
            for (int j = 0; j < selCols.size(); j++) {
                invoker.setStyle(selRows.get(i), selCols.get(j), 1, 1, styleMap);
            }
        }
        invoker.startToInvoke();
    }

    private void setBcmCacheData(SpreadPostDataInfo dataInfo) {
        String first = this.getPageCache().get(JQREPORT_CELLDATA_1);
        //第一次选择单元格时只做标记
        if (first == null) {
            // A selection is stored only from the second select event onward.
            this.getPageCache().put(JQREPORT_CELLDATA_1, "");
            return;
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("selRows", dataInfo.getSelRows());
        dataMap.put("selCols", dataInfo.getSelCols());
        this.getPageCache().put(BCMREPORT_CELLDATA, JSONObject.toJSONString(dataMap));
    }

    private void mappingCell() {
        // Pairs the i-th selected left row with the i-th selected right row, and the j-th column
        // with the j-th column, up to the shorter selection in each direction. Both selections
        // must be cached, or nothing happens.
        String pageId = this.getPageCache().get("spreadPageId");
        IFormView childFormView = this.getView().getView(pageId);
        String jqDataStr = childFormView.getPageCache().get(JQREPORT_CELLDATA);
        if (jqDataStr == null) {
            return;
        }
        JSONObject jqObject = JSONObject.parseObject(jqDataStr);
        List<Object> jqSelRows = jqObject.getJSONArray("selRows");
        List<Object> jqSelCols = jqObject.getJSONArray("selCols");
        SpreadManager spreadChild = getChildSpreads(childFormView);
        // 接口源为久其且没有xml模板文件时，判断右侧报表单元格是否为标准格式
        if ("JQ".equals(this.getPageCache().get(SRCNUMBER)) && spreadChild != null && !hasXmlAttachment()) {
            boolean isStandardContent = checkNotStandardContent(jqSelRows, jqSelCols, spreadChild);
            if (!isStandardContent) {
                this.getView().showTipNotification(ResManager.loadKDString("久其单元格需为：[,]、[]；例如：[36,1]、[MX4]",
                        "SheetMappingPlugin_17", "fi-bcm-formplugin"));
                return;
            }
        }
        Cell cell = null;
        String bcmDataStr = this.getPageCache().get(BCMREPORT_CELLDATA);
        if (bcmDataStr == null) {
            return;
        }
        JSONObject bcmObject = JSONObject.parseObject(bcmDataStr);
        List<Object> bcmSelRows = bcmObject.getJSONArray("selRows");
        List<Object> bcmSelCols = bcmObject.getJSONArray("selCols");
        //判断是否浮动区域均是第一行
        boolean floatInFirst = checkFloatInFirst(bcmSelRows, bcmSelCols);
        if (!floatInFirst) {
            this.getView().showTipNotification(ResManager.loadKDString("浮动区域只能映射在第一行。", "SheetMappingPlugin_14", "fi-bcm-formplugin"));
            return;
        }
        Map<String, Object> dataCacheMap = getDataCacheMap();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), BCMREPORT);
        invoker.setBatch(true);
        Integer jqSelRowInt = null;
        Integer jqSelColInt = null;
        Integer bcmSelRowInt = null;
        Integer bcmSelColInt = null;
        Object newValue = null;
        String fixValue = null;
        // For example, 3 left rows × 2 columns against 2 right rows × 2 columns maps only the
        // first 2 rows, giving 4 cells.
        for (int i = 0; i < bcmSelRows.size() && jqSelRows.size() >= i + 1; i++) {
            for (int j = 0; j < bcmSelCols.size() && jqSelCols.size() >= j + 1; j++) {
                jqSelRowInt = (Integer) jqSelRows.get(i);
                jqSelColInt = (Integer) jqSelCols.get(j);
                // With no child model, no cell is mapped, but both selections are still cleared
                // and the page is marked modified.
                if (spreadChild != null) {
                    cell = spreadChild.getBook().getSheet(0).getCell(jqSelRowInt, jqSelColInt);
                    bcmSelRowInt = (Integer) bcmSelRows.get(i);
                    bcmSelColInt = (Integer) bcmSelCols.get(j);
                    newValue = getNewValue(jqSelRowInt, jqSelColInt);
                    invoker.updataValue(bcmSelRowInt, bcmSelColInt, newValue);
                    fixValue = getFixValue(cell.valueToString(), spreadChild.getBook().getSheet(0), jqSelRowInt);
                    caCheBcmData(bcmSelRowInt, bcmSelColInt, jqSelRowInt, jqSelColInt, fixValue, dataCacheMap);
                }
            }
        }
        invoker.startToInvoke();
        getSpreadModel().getBook();
        //清除之前的行列缓存
        childFormView.getPageCache().put(JQREPORT_CELLDATA, null);
        this.getPageCache().put(BCMREPORT_CELLDATA, null);
        saveDataCacheMap(dataCacheMap);
    }


    /**
     * 是否上传有 xml模板文件
     *
     * @return boolean true:有xml模板文件；false：反之
     */
    private boolean hasXmlAttachment() {
        // Returns true as soon as any template URL of the scheme ends in ".xml", ignoring case.
        List<String> urls = CellMappingHandle.getTempUrls(LongUtil.toLong(this.getPageCache().get(SCHEME_ID)), false);
        for (String url : urls) {
            if (url.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 右侧表格选中多个单元格，均是标准内容[,]、[]
     *
     * @param jqSelRows  接口映射选中的行
     * @param jqSelCols  接口映射选中的列
     * @param spreadChild 右侧报表模型
     * @return 是否均为标准格式单元格
     */
    private boolean checkNotStandardContent(List<Object> jqSelRows, List<Object> jqSelCols, SpreadManager spreadChild) {
        // Returns true only when every selected right cell is bracketed; an empty selection
        // returns true.
        Sheet sheet = spreadChild.getBook().getSheet(0);
        Cell cell = null;
        for (int i = 0; i < jqSelRows.size(); i++) {
            for (int j = 0; j < jqSelCols.size(); j++) {
                cell = sheet.getCell((Integer) jqSelRows.get(i), (Integer) jqSelCols.get(j));
                if (!checkNotStandardContent(cell)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 右侧表格该单元格，是否均是标准内容[,]、[]
     *
     * @param cell 右侧单元格
     * @return 是否是标准格式单元格
     */
    private boolean checkNotStandardContent(Cell cell) {
        // Returns true when the text starts with "[" and ends with "]", such as "[36,1]" or
        // "[MX4]"; "MX4" or a null cell returns false.
        if (cell == null) {
            return false;
        }
        String valueToString = cell.valueToString();
        if (valueToString == null) {
            return false;
        }
        if ((valueToString.startsWith("[") && valueToString.endsWith("]"))) {
            return true;
        }
        return false;
    }

    /**
     * 判断浮动区域均是第一行，否则不允许映射
     *
     * @param bcmSelRows bcm表格选择的行
     * @param bcmSelCols bcm表格选择的列
     * @return 是否浮动区域均是第一行，true：是；false：否
     */
    private boolean checkFloatInFirst(List<Object> bcmSelRows, List<Object> bcmSelCols) {
        List<Integer[]> floatAreaInt = getAreaInt(1);
        List<Integer[]> allAreaInt = getAreaInt(3);
        int isInFloatArea = 0;
        int row = 0;
        int col = 0;
        for (int i = 0; i < bcmSelRows.size(); i++) {
            for (int j = 0; j < bcmSelCols.size(); j++) {
                row = (Integer) bcmSelRows.get(i);
                col = (Integer) bcmSelCols.get(j);
                isInFloatArea = CellMappingHandle.isInFloatArea(row, col, floatAreaInt, allAreaInt);
                if (isInFloatArea == 2) {
                    return false;
                }
            }
        }
        return true;
    }


    private String getFixValue(String value, Sheet sheet, Integer row) {
        // Empty text and "[row,col]" text are returned unchanged. Other text, with the brackets
        // removed if present, is paired with a row number taken from the first "[x,y]" cell in the
        // same right-hand row.
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            if (value.contains(",")) {
                return value;
            } else {
                // For example, "[MX4]" becomes "MX4", and the row scan below then runs on it.
                value = value.split("\\[")[1].split("\\]")[0];
            }
        }
        int maxColumnCount = sheet.getMaxColumnCount();
        Cell cell = null;
        String valueToString = null;
        String realRow = null;
        for (int i = 0; i < maxColumnCount; i++) {
            cell = sheet.getCell(row, i);
            if (cell == null) {
                continue;
            }
            valueToString = cell.valueToString();
            if (StringUtils.isEmpty(valueToString)) {
                continue;
            }
            if (valueToString.startsWith("[") && valueToString.endsWith("]") && valueToString.contains(",")) {
                // For example, anchor cell "[36,1]" and value "MX4" give "[36,MX4]".
                realRow = valueToString.split(",")[0].substring(1);
                return "[" + realRow + "," + value + "]";
            }
        }
        // When no anchor cell exists in the row, the row part is -1, e.g. "[-1,MX4]".
        return "[-1," + value + "]";
    }

    private Object getNewValue(Integer jqSelRowInt, Integer jqSelColInt) {
        // Shows a zero-based right location as a one-based label. For example, row 4, column 2
        // gives "[" + ToNumberSystem26(3) + ",5]".
        return "[" + TurnSystem26Util.ToNumberSystem26(jqSelColInt + 1) + "," + (jqSelRowInt + 1) + "]";
    }

    private void caCheBcmData(Integer bcmSelRowInt, Integer bcmSelColInt, Integer jqSelRowInt, Integer jqSelColInt, Object cellValue, Map<String, Object> dataCacheMap) {
        // Writes key "leftRow#leftCol" → ["rightRow#rightCol", value], replacing any earlier
        // mapping of that left cell.
        String key = bcmSelRowInt + KEY_SPLIT + bcmSelColInt;
        List<Object> value = new LinkedList<>();
        value.add(jqSelRowInt + KEY_SPLIT + jqSelColInt);
        value.add(cellValue);
        dataCacheMap.put(key, value);
    }

    private SpreadManager getChildSpreads(IFormView childFormView) {
        SpreadManager spreadChild = null;
        // Returns null when the child page has not cached its model; callers skip mapping in that
        // case.
        String schema = childFormView.getPageCache().get("KEY_SPREAD_MODEL");
        if (StringUtils.isNotEmpty(schema))
            spreadChild = JsonSerializerUtil.toSpreadManager(schema);
        return spreadChild;
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Parses the cached JSON only once per instance. When nothing is cached, the result stays
        // null.
        if (this.spread == null) {
            String schema = this.getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(schema)) {
                this.spread = JsonSerializerUtil.toSpreadManager(schema);
            }
        }
        return this.spread;
    }

    private void buildSpread(String data) {
        // Sets the instance model and the page-cache copy together, so later getSpreadModel calls
        // see the new template.
        this.spread = JsonSerializerUtil.toSpreadManager(data);
        this.cacheSpreadModel(this.spread);
    }

    @Override
    public void cacheSpreadModel(SpreadManager sm) {
        // Serializes the whole model into the page cache under "KEY_SPREAD_MODEL", the same key
        // the child page uses in its own cache.
        this.getPageCache().put("KEY_SPREAD_MODEL", JsonSerializerUtil.toJson(sm));
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Builds the log entry with the current model id and business entity number, then adds it
        // through the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.valueOf(this.getModelId()), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }
}
