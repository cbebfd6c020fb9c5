/*
 * Gives the spreadsheet-based template designer its shared server-side state. That state is a
 * TemplateModel and a SpreadManager, each lazily loaded from the page cache, then the form's
 * custom parameters, then template data, and written back after changes. buildSpread turns the
 * template's area entries into row and column dimension domains and lays them onto sheet 0. The
 * other methods use that model to push cell values, formulas, status-bar text, outlines and
 * shortcut keys to the client spread control. The page cache is wrapped in a proxy that is pushed
 * when the plugin is destroyed or a confirm or close callback fires.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateEntryFormulaCheck;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.AbstractBuilder;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.commons.collections.CollectionUtils;

/**
 * 模板基类
 */
public class AbstractTemplateBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier, ISupportPageCacheProxy {
    /**
     * Key used in both the page cache and the form custom parameters to hold the serialized
     * TemplateModel; it is not final, so it can be reassigned.
     */
    protected String KEY_TEMPLATE_MODEL = "template_model";
    /**
     * Key under which the SpreadManager JSON is kept in the page cache and looked up in the form
     * custom parameters.
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /**
     * Control key of the client spread; every client invocation in this class except the shortcut
     * registration passes this constant directly.
     */
    protected final String SPREAD_KEY = "template_spread";
    protected final String PREFIX = "bcm_";
    protected final String SUFFIX = "4formula";
    /**
     * Shared watch logger; destory writes the page-cache proxy's monitor JSON through it.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractTemplateBasePlugin.class);

    /**
     * Memoized template model; getTemplateModel fills it once and returns it unchanged until the
     * plugin instance is discarded.
     */
    protected TemplateModel template;
    /**
     * Memoized spread model; set by getSpreadModel or buildSpread and reused on every later call.
     */
    protected SpreadManager spread;
    
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String NUMBER = "number";

    /**
     * 子类覆盖
     */
    @Override
    public String getSpreadKey() {
        // Only callers that go through getSpreadKey see an override; the client calls in this
        // class use SPREAD_KEY itself.
        return SPREAD_KEY;
    }

    protected Sheet getEffectiveSheet() {
        // All cell lookups in this class go to the first sheet of the book.
        return getSpreadModel().getBook().getSheet(0);
    }

    protected String sugarKey(String key) {
        // Uses Locale.ENGLISH so lower-casing does not vary with the server's default locale, e.g.
        // "Area" becomes "bcm_area" everywhere.
        return (PREFIX + key).toLowerCase(Locale.ENGLISH);
    }

    protected TemplateModel getTemplateModelFromSerial(String serial) {
        // Decodes the byte-serialized string produced by toSerialTemplateModel and casts it back
        // to TemplateModel.
        return (TemplateModel) deSerializedBytes(serial);
    }

    protected SpreadManager getSpreadModelFromSerial(String serial) {
        // Inverse of toSerialSpreadModel: rebuilds a SpreadManager from its JSON.
        return JsonSerializerUtil.toSpreadManager(serial);
    }

    protected String toSerialTemplateModel(TemplateModel model) {
        return toByteSerialized(model);
    }

    /**
     * 将当前Spread的模型对象，序列化。
     */
    public String toSerialSpreadModel(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    /**
     * 子类覆盖
     */
    protected boolean isTemplatePlugin() {
        // Selects the data source in getSpreadModel: true reads the template's design data, false
        // reads its report data first.
        return true;
    }

    @Override
    public SpreadManager getSpreadModel() {
        // Lookup order is memo field, page cache, form custom parameter, template data, and
        // finally a fresh build from the area entries.
        if (spread != null)
            return spread;
        //查询PageCache中缓存
        String schema = getPageCache().get(KEY_SPREAD_MODEL);
        // Null and empty strings both count as missing at every stage.
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(schema)) {
            schema = (String) getFormCustomParam(KEY_SPREAD_MODEL);
        }

        boolean hasCache = true;
        if (p.test(schema)) {
            //无缓存时从模板数据构造
            schema = isTemplatePlugin() ? getTemplateModel().getData() : getTemplateModel().getRptData();
            if (p.test(schema)) {
                schema = getTemplateModel().getData();
            }
            // A spread that came from template data or a fresh build was not cached yet, so it is
            // normalized and cached below.
            hasCache = false;
        }
        if (!p.test(schema)) {
            spread = JsonSerializerUtil.toSpreadManager(schema);
        } else {
            // buildSpread also assigns this.spread and writes it to the page cache.
            spread = buildSpread(false);
        }

        if (!hasCache) {
            // Resets the cells' change state on the freshly loaded book before it is cached, so
            // the first cached copy starts unchanged.
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            cacheSpreadModel();
        }
        return spread;
    }

    protected QFilter getQFilterByModelID() {
        // Filter on the "model" field equal to the template's model id, for queries scoped to the
        // current model.
        return new QFilter(MODEL, "=", getTemplateModel().getModelId());
    }

    @Override
    public long getModelId() {
        long id = super.getModelId();
        // Falls back to the template's model id when the superclass reports 0, meaning no model id
        // is known there.
        return id == 0 ? getTemplateModel().getModelId() : id;
    }

    protected boolean isFromWp(){
        // True when the form was opened from either of two parent form ids; buildSpread then skips
        // applying dimension rules to the areas.
        return "bcm_papertmpl_process".equals(getPlugin().getView().getFormShowParameter().getParentFormId())
                || "bcm_paperlist".equals(getPlugin().getView().getFormShowParameter().getParentFormId());
    }

    /**
     * hasSpread=true reuses the current spread and resets its areas' dimension domains; false
     * starts a new SpreadManager with one empty area per template entry. Either way the result
     * becomes this.spread and is cached as JSON.
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        TemplateModel template = getTemplateModel();

        SpreadManager spread;
        if (hasSpread) {
            spread = getSpreadModel();
            // Replaces the filter before the builders below read it through spread.getFilter().
            spread.setFilter(builderFiltView());
            //重置规则为原来的位置
            spread.getAreaManager().reSetRowColDimDomain();

        } else {
            // The spread is named after the template, and each template area is registered with
            // empty row and column domains so the loop below can find it.
            spread = new SpreadManager(getTemplateModel().getName(), builderFiltView());
            for (AreaRangeEntry e : template.getAreaRangeEntries()) {
                PositionInfo p = new PositionInfo(e.getStartPosition(), e.getAreaRange());
                spread.getAreaManager().addArea(p, new RowDimDomain(), new ColumnDimDomain());
            }

        }
        //按自由设计规则构造各区域
        if (!getTemplateModel().getAreaRangeEntries().isEmpty()
                && !isFromWp()) {
            // Per area: fetch or create the domains, fill them from the entry's dimension
            // settings, let FreeStyleTemplateBuilder lay them onto sheet 0, then register them
            // again for the same position.
            for (AreaRangeEntry e : template.getAreaRangeEntries()) {
                PositionInfo p = new PositionInfo(e.getStartPosition(), e.getAreaRange());

                RowDimDomain rowDimDomain = spread.getAreaManager().getRowDimDoman(p);

                ColumnDimDomain colDimDomain = spread.getAreaManager().getColDimDomain(p);
                // Domains may be missing when hasSpread is true and the existing spread has no
                // area at this position.
                if (rowDimDomain == null) rowDimDomain = new RowDimDomain();
                if (colDimDomain == null) colDimDomain = new ColumnDimDomain();

                buildDom(rowDimDomain, e.getRowDimEntries());
                buildDom(colDimDomain, e.getColDimEntries());

                AbstractBuilder builder = new FreeStyleTemplateBuilder(spread.getBook().getSheet(0), spread.getFilter(), rowDimDomain, colDimDomain, p);
                builder.doBuild();
                spread.getAreaManager().addArea(p, rowDimDomain, colDimDomain);
            }
        }

        this.spread = spread;
        // Cached immediately so later requests see the rebuilt spread without another build.
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }

    protected FilterView builderFiltView() {
        // Returns null here, so new spreads have no filter view unless a subclass supplies one.
        return null;
    }

    /**
     * Converts each dimension setting into an IDimension, adds it to the domain in list order,
     * then adds its converted members; null or empty entries leave the domain unchanged.
     */
    private void buildDom(Domain dom, List<? extends MembSettingBaseDetail> entries) {
        if (CollectionUtils.isEmpty(entries))
            return;

        for (MembSettingBaseDetail rd : entries) {
            Dimension d = rd.getDimension();
            IDimension dim = ObjectConvertUtils.toIDimension(d);
            dom.addDimension(dim);
            for (Member m : rd.getMembers()) {
                // A null member is added as null rather than skipped, so member positions in the
                // list are kept.
                dim.addMember(m == null ? null : ObjectConvertUtils.toDimMember(m, dim));
            }
        }
    }

    public TemplateModel getTemplateModel() {
        // Lookup order is memo field, page cache, form custom parameter, and finally an empty
        // TemplateModel.
        if (template != null)
            return template;
        //查询PageCache中缓存
        String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
        Predicate<String> p = t -> StringUtils.isEmpty(t);
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);

            if (!p.test(serial))
                template = getTemplateModelFromSerial(serial);
            else
                template = new TemplateModel();

            // Only the non-cache paths write back; a model that came from the page cache is not
            // re-serialized here.
            getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
        } else {
            template = getTemplateModelFromSerial(serial);
        }
        return template;
    }

    /**
     * 将当前的模板对象，序列化后缓存。
     */
    protected void cacheTemplateModel() {
        // Clears report data on the live template before caching, so the page cache never carries
        // it; the in-memory model loses it too.
        getTemplateModel().setRptData(null);
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    protected void cacheTemplateModel(TemplateModel template) {
        getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
    }

    /**
     * Pre-save step: each formula cell in delFormulas also gets a value-clear entry.
     * TemplateVerification may rewrite the spread JSON and add a tip. The clears are then pushed
     * to the client and the spread model is re-cached; the returned JSON is what should be saved.
     */
    protected String beforeSaveTemplate(String spreadJson, boolean isWp, List<Map<String, Object>> delFormulas) {
        List<Map<String, Object>> delValues = new ArrayList<>(16);
        if (!delFormulas.isEmpty()) {
            delFormulas.forEach(e -> {
                // Each clear entry keeps the formula entry's row and column and carries a null
                // value, e.g. a formula at (4,2) yields an update of (4,2) to null.
                delValues.add(SpreadEasyInvoker.packedUpdateCellMap((int) e.get(SpreadProperties.UpdataValueMethod.R.k()),
                        (int) e.get(SpreadProperties.UpdataValueMethod.C.k()), null));
            });
        }

        // The verification receives both lists and may add to them, so the isEmpty checks below
        // are made after it runs.
        Pair<String, String> pair = TemplateVerification.beforeSaveTemplate(spreadJson, getSpreadModel(), getTemplateModel(), isWp, delValues, delFormulas);

        if (pair != null) {
            // p1 replaces the incoming JSON; p2, when not empty, is shown to the user as a tip.
            spreadJson = pair.p1;
            if (StringUtils.isNotEmpty(pair.p2)) {
                getView().showTipNotification(pair.p2);
            }
        }

        if (!delValues.isEmpty()) {
            // Values are cleared on the client before formulas are reset.
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, delValues);
        }

        if (!delFormulas.isEmpty()) {
            SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), SPREAD_KEY, delFormulas);
        }

        // Re-caches the spread because the verification and the clear lists may have changed the
        // server model.
        cacheSpreadModel();
        return spreadJson;
    }

    protected String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    protected String getSpreadModelSerial(SpreadManager spread) {
        return toSerialSpreadModel(spread);
    }


    public SpreadManager getCopyOfSpread() {
        //从本地缓存单拷贝构造一个spread实例
        return getSpreadModelFromSerial(getSpreadModelSerial());
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // Overwrites the page-cache entry that getSpreadModel reads first.
        getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    protected Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        // Maps a dimension record to the template's Dimension model; the data entity number is the
        // record's entity type name, not a field value.
        Dimension dim = new Dimension();
        dim.setId(dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString(NUMBER));
        dim.setName(dynaObj.getString("name"));
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        return dim;
    }

    /**
     * 获取要映射成为动态值的初始区域
     * 由于浮动区域在规则区域配置过程中，右侧浮动设置完成后，浮动区域发生变化，但规则仍然映射的是原来的浮动区域，
     * 所以这时需要去规则中找到该浮动区域之前所包含的所有规则区域。避免出现左侧浮动规则因区域初始化而消失的情况。
     */
    public PositionInfo getMappingFloatPosition(String tarArea, boolean isFloat) {
        //优先找重叠的位置
        AtomicReference<PositionInfo> position = new AtomicReference<>(TemplateUtil.getOverlapPosition(tarArea, true, getSpreadModel()));

        if (position.get() != null)
            return position.get();

        //找基点动态区域与目标区域相同或重叠的规则区域
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            List<BasePointInfo> basePoints = e.getBasePoints();
            if (basePoints == null || basePoints.isEmpty()) {
                continue;
            }
            // Every matching base point sets the same position e, so how many match makes no
            // difference; the check after the loop returns the first such position.
            basePoints.forEach(basePoint -> {
                if (basePoint.getDynaRange().equals(tarArea)
                        || ExcelUtils.isOverlap(basePoint.getDynaRange(), tarArea)) {
                    position.set(e);
                }
            });
            if (position.get() != null)
                return position.get();
        }

        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            //判断tarArea是否位于当前区域之前
            if (ExcelUtils.isBeforeRange(e.getAreaRange(), tarArea)) {
                //浮动时只取没有延伸信息的区域
                if (isFloat) {
                    if (e.getExtendInfo() == null) {
                        return e;
                    }
                } else {
                    return e;
                }
            }
        }

        return null;
    }

    public boolean isExtDataAreaRanage(String tarArea) {
        List<PositionInfo> positions = TemplateUtil.getOverlapPositions(tarArea, getSpreadModel());
        // True only when at least one position overlapping the target has extend info; no overlap
        // gives false.
        return !positions.isEmpty() && positions.stream().anyMatch(ps -> ps.getExtendInfo() != null);
    }

    public List<PositionInfo> getOverlapPositions(String tarArea) {
        return TemplateUtil.getOverlapPositions(tarArea, getSpreadModel());
    }

    /**
     * 鼠标移动到选择单元格（浮动单元格），显示浮动单元格映射的维度成员
     */
    protected void invokeJsupdateCellValues(int r, int c) {
        // Sends the cell's dimension description as its displayed value at the same row and column
        // on the client.
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void invokeJsupdateCellValues(int r, int c, List<IDimMember> members) {
        String msg = Cell.formatDimMsg(members);
        // Stores the formatted text under "cross_name" on the server cell, so the server model
        // matches what the client shows.
        getEffectiveSheet().getCell(r, c).setUserObject("cross_name", msg);

        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
    }

    /**
     * Builds the row/column/value map that the client update-value call expects; set-formula calls
     * use packedSetFormulaCellMap instead.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    public Map<String, Object> packedSetFormulaCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        valMap.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        valMap.put(SpreadProperties.SetFormulaMethod.F.k(), value);
        return valMap;
    }

    protected PositionInfo checkAreaSetting(PositionInfo ps, boolean isFloat) {
        // Resolves the float or row-number label used in the error messages below.
        String name = isFloat ? ResManager.loadKDString("浮动", "AbstractTemplateBasePlugin_1", FI_BCM_FORMPLUGIN) : ResManager.loadKDString("行次", "AbstractTemplateBasePlugin_2", FI_BCM_FORMPLUGIN);

        if (ps == null) {
            if (CollectionUtils.isNotEmpty(getSpreadModel().getAreaManager().getPostionInfoSet())) {
                // With no position given, falls back to the first position in the area manager's
                // set; with no areas at all it throws.
                ps = getSpreadModel().getAreaManager().getPostionInfoSet().iterator().next();
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("模板未设置区域，不可设置%s。", "AbstractTemplateBasePlugin_3", FI_BCM_FORMPLUGIN), name));
            }
        }

        if (isFloat) {
            // Floating setup needs the template area for this range to have both row and column
            // dimension entries.
            AreaRangeEntry area = getTemplateModel().findAreaByArea(ps.getAreaRange());
            if (area.getRowDimEntries().isEmpty() || area.getColDimEntries().isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("进行%s设置之前必须先设置行列维。", "AbstractTemplateBasePlugin_4", FI_BCM_FORMPLUGIN), name));
            }
        }
        return ps;
    }

    /**
     * 选择单元格或移动单元格，状态栏显示维度信息,针对模板
     */
    protected void displaySelectCellDimCrossInfoUsedByTemplate() {
        // Reads the cell at the selector's start; when several cells are selected, only the
        // top-left one is described.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        StatusBarModel statusBarModel = new StatusBarModel();
        List<DimMember> dimMembers = getCrossDimMember(cell);

        // With no computed cross members, falls back to the member list stored on the cell under
        // KEY_DIM_FLAG.
        if (dimMembers.isEmpty() && cell.getUserObject("KEY_DIM_FLAG") != null) {
            if ((boolean) cell.getUserObject("not_cross", false)
                    && !(boolean) cell.getUserObject("edit_cross", false)) {
                // A cell flagged not_cross and not edit_cross gets an empty status bar.
                SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
                return;
            } else {
                dimMembers = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
            }

        }

        if (!dimMembers.isEmpty()) {

            // Model number and the dimension number→name map are read once and then reused for
            // every member below.
            String modelNum = MemberReader.findModelNumberById(getModelId());
            Map<String, String> numberMapName = MemberReader.getDimNumberMapNameById(getModelId());
            StringBuilder dimMemberDetail = new StringBuilder("[");
            dimMembers.forEach(dimMember -> {
                String dimNumber = dimMember.getDimension().getNumber();
                String memberNumber = dimMember.getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
                    // For the entity dimension the parent-son number, when present, replaces the
                    // plain member number.
                    if (StringUtils.isNotEmpty(dimMember.getPar_SonNum())) {
                        memberNumber = dimMember.getPar_SonNum();
                    }
                }
                String dimName = "";
                String memberName = "";
                // The CURRENT system variable has no member node, so its own name is used, and the
                // dimension name comes from the map when present.
                if (SystemVarsEnum.CURRENT.getNumber().equals(memberNumber)) {
                    memberName = SystemVarsEnum.CURRENT.getName();
                    if (numberMapName.get(dimNumber) != null) {
                        dimName = numberMapName.get(dimNumber);
                    }
                } else {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memberNumber);
                    // Members not found in the tree keep empty dimension and member names but
                    // still show their number.
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        dimName = numberMapName.get(node.getDimNumber());
                        memberName = node.getName();
                    }
                }
                // Each member adds dimName, a separator, memberName, a name/number separator,
                // number, and a trailing ADJUST_ACCOUNT separator, e.g. two members give
                // "[D1·M1·N1·D2·M2·N2·]" before the last separator is trimmed.
                dimMemberDetail.append(dimName).append(SystemSeparatorChar.LONGNUMBER_SEPARAROT)
                        .append(memberName).append(SystemSeparatorChar.NAME_AND_NUMBER)
                        .append(memberNumber).append(SystemSeparatorChar.ADJUST_ACCOUNT);
            });
            if (dimMemberDetail.length() > 0) {
                // Removes the separator after the last member so the list ends with "]".
                dimMemberDetail.deleteCharAt(dimMemberDetail.lastIndexOf(SystemSeparatorChar.ADJUST_ACCOUNT.toString()));
            }
            dimMemberDetail.append("]");
            statusBarModel.setCellNameStr(dimMemberDetail.toString());
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
    }

    /**
     * 鼠标移动到非选择单元格（浮动单元格），显示浮动单元格映射的维度成员
     */
    protected void showdiplayCellDimMember(){
        // Shows dimension text only for cells inside an area without extend info; any other cell
        // sends an empty status bar.
        int r = getSelectorStartRow();
        int c = getSelectorStartCol();
        StatusBarModel statusBarModel = new StatusBarModel();
        PositionInfo pos = TemplateUtil.getOverlapPosition(r, c, getSpreadModel());
        if (pos == null) {
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
            return;
        }
        if (pos.getExtendInfo() == null) {
            StringBuilder dimMemberDetail = new StringBuilder();
            Pair<List<DimMember>, List<DynaMembScopeInfo>> pair = new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel())
                    .getCellDimMember(r, c, pos, false);
            // Text is built only when the cell resolves to concrete members and no dynamic member
            // scope; otherwise the builder stays empty and nothing is set.
            if (pair != null && !pair.p1.isEmpty() && pair.p2.isEmpty()) {
                dimMemberDetail = new StringBuilder("[");
                getDimMemberDetail(pair.p1, dimMemberDetail);
                if (dimMemberDetail.length() > 0) {
                    dimMemberDetail.deleteCharAt(dimMemberDetail.lastIndexOf(SystemSeparatorChar.ADJUST_ACCOUNT.toString()));
                }
                dimMemberDetail.append("]");
            }
            if (dimMemberDetail != null && StringUtils.isNotEmpty(dimMemberDetail.toString())) {
                statusBarModel.setCellNameStr(dimMemberDetail.toString());
            }
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
    }

    /**
     * 获取选择单元格对应的维度成员
     */
    protected List<DimMember> getCrossDimMember(Cell cell) {
        // Builds a fresh checker on the current template and spread for each call.
        return new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel()).getCrossDimMember(cell);
    }

    /**
     * 克隆选择单元格对应的维度成员，保证修改不会影响后台缓存的内存数据
     *
     * @param cellDims 后台缓存的选择单元格对应的维度成员
     * @return 克隆后的选择单元格对应的维度成员
     */
    public List<DimMember> cloneDimMemberList(List<DimMember> cellDims) {
        List<DimMember> dimMemberList = new ArrayList<>(cellDims.size());
        cellDims.forEach(dimMember -> {
            // Copies only name, number and dimension, passing null for the third constructor
            // argument; the dimension object itself is shared, not copied.
            dimMemberList.add(new DimMember(dimMember.getName(), dimMember.getNumber(), null, dimMember.getDimension()));
        });
        return dimMemberList;
    }

    /**
     * 获取区域内行方向（左侧浮动）或列方向（右侧浮动）的维度编码列表
     *
     * @param isRow 是否为行方向
     * @return 维度编码
     */
    protected List<String> getDimNumber(AreaRangeEntry e, boolean isRow) {
        // Null dimension entries for the requested direction give an empty list.
        List<String> dimNumbers = new ArrayList<>(8);
        //获取区域内行方向的维度编码
        if (isRow && e.getRowDimEntries() != null) {
            e.getRowDimEntries().forEach(rowDimensionEntry -> {
                dimNumbers.add(rowDimensionEntry.getDimension().getNumber());
            });
            //获取区域内列方向的维度编码
        } else if (!isRow && e.getColDimEntries() != null) {
            e.getColDimEntries().forEach(colDimensionEntry -> {
                dimNumbers.add(colDimensionEntry.getDimension().getNumber());
            });
        }
        return dimNumbers;
    }

    /**
     * Appends each member as dimension name, member name and number, each followed by a separator.
     * A member whose dimension name plus separator already appears is skipped, so the first member
     * per dimension name wins. Entity members use the parent-son number when present.
     */
    private StringBuilder getDimMemberDetail(List<DimMember> dimMembers, StringBuilder dimMemberDetail) {
        dimMembers.forEach(dimMember -> {
            if (dimMemberDetail.indexOf(dimMember.getDimension().getName() + SystemSeparatorChar.LONGNUMBER_SEPARAROT) < 0) {
                String number = dimMember.getNumber();
                if (DimTypesEnum.ENTITY.getNumber().equals(dimMember.getDimension().getNumber())) {
                    if (StringUtils.isNotEmpty(dimMember.getPar_SonNum())) {
                        number = dimMember.getPar_SonNum();
                    }
                }
                dimMemberDetail.append(dimMember.getDimension().getName()).append(SystemSeparatorChar.LONGNUMBER_SEPARAROT)
                        .append(dimMember.getName()).append(SystemSeparatorChar.NAME_AND_NUMBER)
                        .append(number).append(SystemSeparatorChar.ADJUST_ACCOUNT);
            }
        });
        return dimMemberDetail;
    }

    protected List<Tuple<String, String, String>> findRowColDimList(String position, boolean isCross) {
        //先判断当前sheet的区域与保存的区域是否相同
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(), e.getAreaRange());
            if (spreadPositionInfo == null) {
                getView().showConfirm(ResManager.loadKDString("维度设置发生变化，请还原我的模板。", "AbstractMultiReportPlugin_203"
                        , FI_BCM_FORMPLUGIN), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("exit_save", this));
                break;
            }
        }
        // Computed even after a mismatch, because showConfirm does not wait for the user's answer.
        return new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel()).findRowColDimList(position, isCross);
    }

    protected void fillDimTupleList(AreaRangeEntry e, List<Tuple<String, String, String>> rowColDimMesList, PositionTypeEnum positionTypeEnum) {
        new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel()).fillDimTupleList(e, rowColDimMesList, positionTypeEnum);
    }

    /**
     * 回调标识为exit_save时关闭页面
     *
     * @param e 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        if ("exit_save".equals(key)) {
            // Closes on the exit_save callback whichever button was pressed, since only the
            // callback id is checked.
            getView().close();
        }
    }

    protected void registSpreadShortcutKey() {
        //注册Debug时的快捷键。
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "openDebug", "F8", true, true, true);
        //注册请求参数开关快捷键。
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showDebugSwitcher", "F10", true, true, true);
        //注册公式计算的日志开关快捷键。
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showCalcFormulaDebug", "F11", true, true, true);
    }

    public void showCalcFormulaDebug() {
        // Opens the formula-calculation debug form modally as a child page of this view.
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_calcformuladebug");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formparam);
    }

    public void openDebug() {
        // Opens the query page as a new tab in the parent view's "_submaintab_" area, with this
        // form as its parent.
        FormShowParameter formShowParameter = new FormShowParameter();
        IFormView parentView = getView().getParentView();
        formShowParameter.setFormId("bcm_query_mainpage");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setParentFormId(getView().getEntityId());
        formShowParameter.setParentPageId(getView().getPageId());
        parentView.showForm(formShowParameter);
        // Sends the parent's pending actions along with this form's response, so the tab opened on
        // the parent view is shown.
        getView().sendFormAction(parentView);
    }

    /**
     * Opens the debug-setting form modally as a child of this page.
     */
    public void showDebugSwitcher() {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_debugsetting");
        formparam.setParentPageId(this.getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formparam);
    }

    //region 以下是代理出来的内容，是PageCache
    private IPageCache pageCacheProxy = null;
    /**
     * Handle to the proxy wrapper, kept so destory can push its contents and restore the original
     * page cache.
     */
    private IPageCacheProxy.PageCacheProxy proxy;

    @Override
    public IPageCache getPageCache() {
        // Creates the proxy once per plugin instance and registers it as the view's IPageCache
        // service, so other consumers of that service use the same proxy.
        if (pageCacheProxy == null) {
            IPageCacheProxy.PageCacheProxy proxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
            this.pageCacheProxy = proxy.getProxy();
            this.proxy = proxy;
            getView().addService(IPageCache.class, pageCacheProxy);
        }

        return pageCacheProxy;
    }

    @Override
    public void destory() {
        // Only after the superclass teardown are the proxied cache writes pushed, the original
        // page-cache service put back and the monitor stats logged.
        super.destory();
        if (proxy != null) {
            forcePushCache();
            getView().addService(IPageCache.class, proxy.getOriginalPageCache());

            log.info(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(), proxy.toJsonMonitor()));
        }

    }

    /**
     * Runs the beforeDestroy hook and then pushes the proxy, so anything the hook caches is
     * included; does nothing if the proxy was never created.
     */
    protected void forcePushCache() {
        if (proxy != null) {
            beforeDestroy();
            this.proxy.pushCache();
        }
    }

    /**
     * Empty hook called just before the proxy is pushed; subclasses can flush state into the cache
     * here.
     */
    protected void beforeDestroy() {
    }

    /**
     * Guards setView so the interceptor is installed only once per plugin instance.
     */
    private boolean isInitFormViewInterceptor = false;

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        if (isInitFormViewInterceptor) {
            return;
        }

        getPageCache();//此处逻辑的作用：优先加载缓存中的数据，防止后续destory()方法重置未真实加载的缓存。

        FormViewPluginProxy viewProxy = formView.getService(FormViewPluginProxy.class);

        // Skips wrapping when no plugin proxy service exists or its class name contains "CGLIB".
        if (viewProxy != null
                && !viewProxy.getClass().getName().contains("CGLIB")) {
            //为什么监听fireConfirmCallBack 和fireClosedCallback
            //因为模板插件中使用了showConfirm/showClose（IMessageCallBack）异步产生了跨页面的回话保持
            FormViewPluginProxy proxyService = new Interceptor(viewProxy, new ITransationHandle() {

                @Override
                public void beforeTransation(Method method, Object[] args) {

                }

                @Override
                public void afterTransation(Method method, Object[] args) {
                    // After a close or confirm callback runs, each plugin implementing
                    // ISupportPageCacheProxy is destroyed, which pushes its proxied cache.
                    if ("fireClosedCallBack".equals(method.getName())
                            ||
                            "fireConfirmedCallBack".equals(method.getName())) {
                        for (IFormPlugin pl : viewProxy.getPlugIns()) {
                            if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
                                AbstractFormPlugin.class.cast(pl).destory();
                            }
                        }
                    }
                }
            }).createProxy();

            // The new proxy gets the same plugin list and replaces the original as the view's
            // FormViewPluginProxy service.
            proxyService.registerPlugins(viewProxy.getPlugIns());
            formView.addService(FormViewPluginProxy.class, proxyService);
        }

        isInitFormViewInterceptor = true;
    }

    @Override
    public void pushCache() {
        // Exposes forcePushCache through ISupportPageCacheProxy.
        forcePushCache();
    }
    //endregion

    /**
     * 判断选择的单元格是否需要清空公式设置
     *
     * @param sheet      单元格所在sheet
     * @param selector   选择状态
     * @param selections 整列或整行的信息
     */
    public static List<Map<String, Object>> judgeNeedClearFormula(Sheet sheet, SpreadSelector selector, List<Map<String, Integer>> selections, List<Map<String, Object>> cellValues) {
        // Clears formulas either on the listed cells or on every cell of the selector's inclusive
        // rectangle. It returns set-formula entries with a null formula and, when cellValues is
        // given, adds the cleared cells' values to it.
        List<Map<String, Object>> cellFormulas = new ArrayList<>(12);
        if (CollectionUtils.isNotEmpty(selections)) {
            for (Map<String, Integer> selection : selections) {
                Integer row = selection.get("row");
                Integer col = selection.get("col");
                Cell cell = sheet.getCell(row, col);
                clearCell(cell, cellFormulas, cellValues);
            }
        } else {
            // Bounds are inclusive, e.g. rows 2–3 and column 1 visit cells (2,1) and (3,1).
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    Cell cell = sheet.getCell(i, j);
                    clearCell(cell, cellFormulas, cellValues);
                }
            }
        }
        return cellFormulas;
    }

    private static void clearCell(Cell cell, List<Map<String, Object>> cellFormulas, List<Map<String, Object>> cellValues) {
        // Cells without a formula are left out of both lists.
        if (cell.hasFormula()) {
            Map<String, Object> e = new HashMap<>(3);
            e.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
            e.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
            e.put(SpreadProperties.SetFormulaMethod.F.k(), null);

            // The prior value is recorded only when it is non-null and the caller passed a list.
            if (cell.getValue() != null && cellValues != null) {
                Map<String, Object> eV = new HashMap<>(3);
                eV.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                eV.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                eV.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                cellValues.add(eV);
            }
            cellFormulas.add(e);
            // Also removes the formula from the server-side cell, so the server model matches the
            // client after the returned entries are sent.
            cell.setFormula(null);
        }
    }

    protected String checkCanAddFormula(int row, int col) {
        TemplateEntryFormulaCheck formulaCheck = new TemplateEntryFormulaCheck(getTemplateModel(), getSpreadModel());
        // Range models must be collected before the single-cell check can judge the cell.
        formulaCheck.collectRangeModels();
        return formulaCheck.singleCellFormulaCheck(getEffectiveSheet().getCell(row, col), true, false);
    }

    protected AreaRangeEntry getOverlapAreaRange(String tarArea) {
        //先找重叠的位置
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    public List<String> getAllSeqAreas() {
        List<String> results = Lists.newArrayListWithExpectedSize(3);
        // Only positions with sequence info contribute, one sequence area each.
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getSequenceInfo() != null) {
                results.add(positionInfo.getSequenceInfo().getSeqArea());
            }
        }

        return results;
    }

    /*以下是支持自定义行列组合代码*/
    public void supportGroupRC(SpreadEasyInvoker invoker) {
        // The four row and column group menu items appear only when the model's "spreadgroup"
        // parameter is true; their ids equal the group methods below.
        if (ConfigServiceHelper.getBoolParam(getModelId(), "spreadgroup")) {
            invoker.addContextMenuItem("createRGroup",
                    ResManager.loadKDString("组合", "AbstractTemplateBasePlugin_5", FI_BCM_FORMPLUGIN), new String[]{"rowHeader"});
            invoker.addContextMenuItem("cancelRGroup",
                    ResManager.loadKDString("取消组合", "AbstractTemplateBasePlugin_6", FI_BCM_FORMPLUGIN), new String[]{"rowHeader"});
            invoker.addContextMenuItem("createCGroup",
                    ResManager.loadKDString("组合", "AbstractTemplateBasePlugin_5", FI_BCM_FORMPLUGIN), new String[]{"colHeader"});
            invoker.addContextMenuItem("cancelCGroup",
                    ResManager.loadKDString("取消组合", "AbstractTemplateBasePlugin_6", FI_BCM_FORMPLUGIN), new String[]{"colHeader"});
        }

    }

    public void createRGroup() {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> group = new HashMap<>(16);
        List<Map<String, Object>> groups = new ArrayList<>(16);

        // Groups the selected rows: index is the start row, count is end − start + 1, e.g. rows
        // 3–5 give index 3, count 3.
        group.put(SpreadProperties.SetOutlines.INDEX.k(), getSpreadSelector().getStartRow());
        group.put(SpreadProperties.SetOutlines.COUNT.k(), getSpreadSelector().getEndRow() - getSpreadSelector().getStartRow() + 1);
        groups.add(group);
        param.put(SpreadProperties.SetOutlines.GROUPS.k(), groups);
        SpreadClientInvoker.invokeSetRowOutlines(getClientViewProxy(), SPREAD_KEY, param);
    }

    public void cancelRGroup() {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> group = new HashMap<>(16);
        List<Map<String, Object>> groups = new ArrayList<>(16);

        group.put(SpreadProperties.SetOutlines.INDEX.k(), getSpreadSelector().getStartRow());
        group.put(SpreadProperties.SetOutlines.COUNT.k(), getSpreadSelector().getEndRow() - getSpreadSelector().getStartRow() + 1);
        // Sends the same row range as createRGroup with ISHIDE set to true.
        group.put(SpreadProperties.SetOutlines.ISHIDE.k(), true);
        groups.add(group);
        param.put(SpreadProperties.SetOutlines.GROUPS.k(), groups);
        SpreadClientInvoker.invokeSetRowOutlines(getClientViewProxy(), SPREAD_KEY, param);
    }

    public void createCGroup() {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> group = new HashMap<>(16);
        List<Map<String, Object>> groups = new ArrayList<>(16);

        // Column counterpart of createRGroup: index is the start column and count is the number of
        // selected columns.
        group.put(SpreadProperties.SetOutlines.INDEX.k(), getSpreadSelector().getStartCol());
        group.put(SpreadProperties.SetOutlines.COUNT.k(), getSpreadSelector().getEndCol() - getSpreadSelector().getStartCol() + 1);
        groups.add(group);
        param.put(SpreadProperties.SetOutlines.GROUPS.k(), groups);
        SpreadClientInvoker.invokeSetColOutlines(getClientViewProxy(), SPREAD_KEY, param);
    }

    public void cancelCGroup() {
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> group = new HashMap<>(16);
        List<Map<String, Object>> groups = new ArrayList<>(16);
        group.put(SpreadProperties.SetOutlines.INDEX.k(), getSpreadSelector().getStartCol());
        group.put(SpreadProperties.SetOutlines.COUNT.k(), getSpreadSelector().getEndCol() - getSpreadSelector().getStartCol() + 1);
        // Sends the same column range as createCGroup with ISHIDE set to true.
        group.put(SpreadProperties.SetOutlines.ISHIDE.k(), true);
        groups.add(group);
        param.put(SpreadProperties.SetOutlines.GROUPS.k(), groups);
        SpreadClientInvoker.invokeSetColOutlines(getClientViewProxy(), SPREAD_KEY, param);
    }

    /*以上是支持自定义行列组合代码*/

}
