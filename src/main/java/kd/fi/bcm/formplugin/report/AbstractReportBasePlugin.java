/*
 * Base class for report form plugins: builds the spreadsheet's dimension filter from the template
 * model and refreshes the report's data. getTemplateModel loads the template once and keeps it
 * serialised in the page cache. initSpreadFilter turns the template's viewpoint, page and
 * page-property entries into a FilterView, applying overrides passed as a JSON form parameter.
 * refreshReport checks that every page dimension has a member, loads extended-report data, and
 * applies floating, enum and cell filters. It then refreshes data through organisation and period
 * suppliers and calls the subclass hooks. Subclasses must supply getCurrentOrgInfo and may
 * override the empty hook methods.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.common.util.CellDimFilterUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.util.DynamicUtils;
import kd.fi.bcm.spread.util.FillDataUtils;

/*
 * 报表基础插件
 */
public abstract class AbstractReportBasePlugin extends AbstractTemplateBasePlugin {

    /**
     * Set from the form parameter on every call to getTemplateId rather than read from here.
     */
    private long templateId;
    /**
     * Spread control key; getSpreadKey returns the same literal.
     */
    protected static final String SPREAD_KEY = "report";
    /**
     * ThreadCache key; while it exists, refreshReport skips extended-report loading unless another
     * condition forces it.
     */
    protected static final String SAVE2REFRESH = "save2refresh";
    /**
     * Page-cache flag that forces extended-report loading in refreshReport; it is removed once
     * that loading ends.
     */
    public static final String CALEXTVFORMULA = "calExtVFormula";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    protected boolean isTemplatePlugin() {
        return false;
    }

    @Override
    public String getSpreadKey() {
        return "report";
    }

    /**
     * 组织是否在行列上（不在视点维度和页面维度中）
     */
    public boolean isOrgInRanks() {
        // The answer is cached as "true" or "false" in the page cache, so the template is scanned
        // at most once per page while that entry stays.
        String isOrgInRanks = getPageCache().get("isOrgInRanks");
        if (!StringUtil.isEmptyString(isOrgInRanks)) {
            return Boolean.parseBoolean(isOrgInRanks);
        }
        // An Entity dimension in the viewpoint or in the page dimensions means the organisation is
        // not on rows or columns.
        List<ViewPointDimensionEntry> viewPointDimensionEntries = getTemplateModel().getViewPointDimensionEntries();
        for (ViewPointDimensionEntry viewPointDimensionEntry : viewPointDimensionEntries) {
            if(StringUtil.equals(viewPointDimensionEntry.getDimension().getNumber(), SysDimensionEnum.Entity.getNumber())) {
                getPageCache().put("isOrgInRanks", String.valueOf(false));
                return false;
            }
        }
        List<PageDimensionEntry> pageDimensionEntries = getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pageDimensionEntry : pageDimensionEntries) {
            if(StringUtil.equals(pageDimensionEntry.getDimension().getNumber(), SysDimensionEnum.Entity.getNumber())) {
                getPageCache().put("isOrgInRanks", String.valueOf(false));
                return false;
            }
        }
        // Reached only when neither the viewpoint nor the page dimensions include Entity.
        getPageCache().put("isOrgInRanks", String.valueOf(true));
        return true;
    }

    public String[] getECPCByNumber(String number) {
        String ECPCCache = getPageCache().get("ECPC");
        if (StringUtil.isEmptyString(ECPCCache)) {
            // Virtual currencies are looked up for the real organisation id. The cache is filled
            // only when exactly two come back; any other count leaves it empty, so the lookup
            // repeats on each call and the fallback below applies.
            List<DimMember> virtualCurrs = FillDataUtils.getVirtualCurr(getRealOrgInfo().p1);
            if (virtualCurrs.size() == 2) {
                ECPCCache = String.format("%s,%s;%s,%s", virtualCurrs.get(0).getNumber(),virtualCurrs.get(0).getName(), virtualCurrs.get(1).getNumber(),virtualCurrs.get(1).getName());
                getPageCache().put("ECPC", ECPCCache);
            }
        }
        // The cache holds "ECnumber,ECname;PCnumber,PCname". The EC number selects the first pair
        // and any other number the second, so with a cache of "a,A;b,B" an EC request returns
        // {"a", "A"}. The result is always number then name. Without a cache, the given number
        // is returned as both number and name.
        if (StringUtil.isEmptyString(ECPCCache)) {
            return new String[] {number, number};
        }
        return ECPCCache.split(";")[StringUtil.equals(number, CurrencyEnum.EC.getNumber()) ? 0 : 1].split(",");
    }

    @Override
    public TemplateModel getTemplateModel() {
        // The template is kept in the field for the life of this plugin instance. It is rebuilt
        // from the page cache when a serialised copy exists and loaded from the database
        // otherwise.
        if(template == null) {
            String serial = this.getPageCache().get(this.KEY_TEMPLATE_MODEL);
            Predicate<String> p = t -> StringUtils.isEmpty(t);
            if(p.test(serial)) {
                template = loadTemplateById(getTemplateId());
            }else {
                template = getTemplateModelFromSerial(serial);
            }
        }
        // Writes the serialised model back on every call, so a later request can rebuild it
        // without reloading.
        this.getPageCache().put(this.KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
        return template;
    }

    protected long getTemplateId() {
        // Reads the id from the form's custom parameters each time; an id of zero is rejected with
        // a runtime exception that carries the id.
        templateId = (Long) getFormCustomParam("template_id");
        if (templateId == 0) {
            throw new RuntimeException(String.format(ResManager.loadKDString("模板ID：%s无效！", "AbstractReportBasePlugin_0", "fi-bcm-formplugin", new Object[0]), templateId));
        }
        return templateId;
    }

    protected TemplateModel loadTemplateById(long templateId) {
        // Loads the template entity by id and copies its data into a fresh TemplateModel.
        DynamicObject dyna = BusinessDataReader.loadSingle(templateId, EntityMetadataCache.getDataEntityType("bcm_templateentity"));
        final TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    @Override
    public SpreadManager getSpreadModel() {
        SpreadManager spm = super.getSpreadModel();
        // The filter is built only once, because initSpreadFilter does nothing when the spread
        // already has one.
        initSpreadFilter(spm);
        return spm;
    }

    protected String getCommonFilterDimensionInfo() {
        return (String) getFormCustomParam("FilterDimensinInfo");
    }

    protected void initSpreadFilter(SpreadManager spm) {
        if (spm.getFilter() == null) {
            TemplateModel template = getTemplateModel();
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            IDimension dim = null;
            IDimMember member = null;
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            // Overrides arrive as JSON keyed by member entity number, each value holding fields
            // such as id, number and name. An empty parameter leaves the object empty, so no
            // dimension is overridden.
            JSONObject dims = new JSONObject();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                dims = JSONObject.parseObject(filterDimensinInfo);
            }
            String tempNumber;
            for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                member = ObjectConvertUtils.toDimMember(v.getMember(), dim);
                tempNumber = v.getDimension().getMemberEntityNumber();
                // For fiscal year and period, PeriodUtils converts the override number relative to
                // the template member's number. The name is then queried for the converted number,
                // and both get calls assume a value is present.
                if ("bcm_fymembertree".equals(tempNumber) && dims.containsKey(tempNumber)) {
                    JSONObject object = (JSONObject) dims.get(tempNumber);
                    Optional<String> trans2SpecificFyOrPer = PeriodUtils.trans2SpecificFy(getModelNumber(), object.getString("number"), member.getNumber());
                    member.setName(getFyOrPeriodName(tempNumber, trans2SpecificFyOrPer.get()).get());
                    member.setNumber(trans2SpecificFyOrPer.get());
                } else if ("bcm_periodmembertree".equals(tempNumber) && dims.containsKey(tempNumber)) {
                    JSONObject object = (JSONObject) dims.get(tempNumber);
                    Optional<String> trans2SpecificFyOrPer = PeriodUtils.trans2SpecificPeriod(getModelNumber(), object.getString("number"), member.getNumber(), true);
                    member.setName(getFyOrPeriodName(tempNumber, trans2SpecificFyOrPer.get()).get());
                    member.setNumber(trans2SpecificFyOrPer.get());
                } else if ("bcm_entitymembertree".equals(tempNumber) && dims.containsKey(tempNumber)) {
                    JSONObject object = (JSONObject) dims.get(tempNumber);
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelNumber(), object.getLong("id"));
                    ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                }

                // The id always comes from the template member, even when the number or name were
                // overridden above.
                member.setId(v.getMember().getId());
                dim.addMember(member);
                view.addDimension(dim);
            }
            // Each page dimension gets at most one member. It is the JSON override, or a default
            // from initEntityMember when the entity dimension has no members, or else the
            // template's first member resolved by scope through getMember.
            for (PageDimensionEntry v : template.getPageDimensionEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    if (DimTypesEnum.ENTITY.getNumber().equals(dim.getNumber())) {
                        IDNumberTreeNode node = MemberReader.findEntityMemberById(getModelNumber(), item.getLong("id"));
                        ((DimMember) member).setPar_SonNum(node.getParent_SonNumber());
                    }

                } else if(v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)){
                    // In this class initEntityMember throws, so subclasses must override it for
                    // templates whose entity page dimension lists no members.
                    member = initEntityMember(dim);
                }else {
                    Member m = v.getMembers().get(0);
                    Object[] obj = getMember(m, dim);
                    member = (IDimMember) obj[0];
                }
                // A null member leaves the dimension empty, which checkFilterConditionIsAllFilled
                // then reports before any data is loaded.
                if(member != null) {
                    dim.addMember(member);
                }
                page.addDimension(dim);
            }
            // Page-property dimensions take the JSON override, or else the first member whose
            // properties match the entry's custom properties. When nothing matches, the dimension
            // is added without a member.
            for (PageDimPropEntry v : template.getPagePropEntries()) {
                dim = ObjectConvertUtils.toIDimension(v.getDimension());
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    // 查询维度属性没有命中任何成员时，不做维度成员设置
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                page.addDimension(dim);
            }

            // The viewpoint and page domains are set together, so the filter is complete once it
            // is non-null.
            spm.setFilter(new FilterView(view, page));
        }
    }

    /**
     * Queries the fiscal-year or period entity for the name of the given number within the current
     * model.
     */
    private Optional<String> getFyOrPeriodName(String entity, String number) {
        QFBuilder qfBuilder = new QFBuilder("model.number", "=", this.getModelNumber());
        qfBuilder.add("number", "=", number);
        return Optional.ofNullable(QueryServiceHelper.queryOne(entity, "name", qfBuilder.toArray()).getString("name"));
    }


    /**
     * Turns a template member with a range scope into one concrete member and returns {IDimMember,
     * Long id}. Scopes not handled below return the member itself.
     */
    protected Object[] getMember(Member m, IDimension dim) {
        final int scope = m.getScope();
        final long memberid = m.getId();
        IDimMember member = null;
        // For these two scopes the result is the first child of the member, ordered by level then
        // dseq.
        if (scope == RangeEnum.VALUE_20.getValue() || scope == RangeEnum.VALUE_40.getValue()) {
            QFilter qf = new QFilter("parent", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf});
            checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else if (scope == RangeEnum.VALUE_60.getValue()) {
            QFilter qf = new QFilter("id", "=", memberid);
            DynamicObject dot = queryOne(m.getDataEntityNumber(), "parent", new QFilter[]{qf});
            checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
            long parentid = dot.getLong("parent");
            QFilter qf1 = new QFilter("parent", "=", parentid);
            QFilter qf2 = new QFilter("id", "!=", memberid);

            dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{qf1, qf2});
            checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};

        } else if (scope == RangeEnum.VALUE_90.getValue() || scope == RangeEnum.VALUE_110.getValue()) {
            String pLongNum = BusinessDataServiceHelper.loadSingle(Long.valueOf(m.getId()), m.getDataEntityNumber(), "longnumber").getString("longnumber");

            DynamicObject dot = queryOne(m.getDataEntityNumber(), "id,name,number,simpleName", new QFilter[]{
                            (new QFilter("longnumber", "like", pLongNum + '!' + "%"))
                                    .or(new QFilter("longnumber", "=", pLongNum))
                            , new QFilter("model", "=", this.getModelId()),
                            new QFilter("isleaf", "=", scope == RangeEnum.VALUE_90.getValue())

                    }
            );
            checkRangeMemberExists(m, dot, RangeEnum.getRangeByVal(scope));
            List<String> items = new ArrayList<>();
            MembRangeItem rangeItem = new MembRangeItem(m.getDataEntityNumber(), Long.valueOf(m.getId()),  m.getNumber(),RangeEnum.getRangeByVal(m.getScope()), false, Long.valueOf(this.getModelId()));
            rangeItem.matchItems((c) -> {
                items.add(c.number);
            });
            member = new DimMember(dot.getString("name"), dot.getString("number"), dot.getString("simpleName"), dim);
            return new Object[]{member, dot.getLong("id")};
        } else {
            // No lookup is done, so the name doubles as the simple name.
            member = new DimMember(m.getName(), m.getNumber(), m.getName(), dim);
            return new Object[]{member, memberid};
        }
    }

    private DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // Fetches at most one row, ordered by level then dseq, so the first match in that order
        // wins; returns null when nothing matches.
        DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(), entityName, selectFields, filters, "level, dseq", 1);
        return list.isEmpty() ? null : list.get(0);
    }

    private void checkRangeMemberExists(Member sourceMemb, DynamicObject targMemb, RangeEnum scope) {
        // Each lookup branch of getMember calls this after each query. A missing range member
        // stops filter building with a logged business error naming the source member and the
        // range.
        if (targMemb == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format(ResManager.loadKDString("查找成员[%1$s]范围-->%2$s不存在成员！", "AbstractReportBasePlugin_2", "fi-bcm-formplugin", new Object[0]), sourceMemb.getName(), scope.getName()));
            log.error(sb.toString());
            throw new KDBizException(sb.toString());
        }
    }

    protected IDimMember initEntityMember(IDimension dim) {
        // Default when no entity member can be chosen; subclasses supply a real default.
        throw new KDBizException(ResManager.loadKDString("组织成员默认成员未设置！", "AbstractReportBasePlugin_5", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Called by refreshReport when a summary calculation is present; empty in this class.
     */
    public void closeDataSetCache() {
    }

    /**
     * 刷新报表
     */
    protected void refreshReport() {
        // A page dimension without a member shows a tip and ends the refresh before any data is
        // loaded.
        if (!checkFilterConditionIsAllFilled()) {
            return;
        }

        SpreadManager sm = getSpreadModel();
        // Old float sequence info is cleared before the spread model is read further.
        AutoFloatUtil.clearOldSeqInfo(sm);
        boolean hasSumCal = EDFormulaUtil.checkHasSumCal(sm);
        if (hasSumCal) {
            closeDataSetCache();
        }

        // Extended-report data is loaded unless the SAVE2REFRESH key exists in the thread cache.
        // The calExtVFormula flag or a summary calculation forces loading even then.
        if (!ThreadCache.exists(AbstractReportBasePlugin.SAVE2REFRESH) || this.getPageCache().get(AbstractReportBasePlugin.CALEXTVFORMULA) != null || EDFormulaUtil.checkHasSumCal(sm)) {
            // 联查报表：注入联查UI
            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), SPREAD_KEY, this.getView());
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber,
                    getSpreadModel(), getTemplateModel(), viewHandle);
            // The page size is taken from the model's settings before the automatic load.
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
            modelHandle.autoLoadExtReport(getSpreadModel(), this.getOrgRelaMembSupplier(), null);
            viewHandle.setExtPosF7Style(this.getModelId(), getSpreadModel());
            // Both flags are cleared so the next refresh is not forced to load again.
            this.getPageCache().remove(AbstractReportBasePlugin.CALEXTVFORMULA);
            this.getPageCache().remove("delExts");
        }
        // Float rows, F7 cells and mark points apply only to dynamic reports; the first two hooks
        // are empty in this class.
        if (DynamicUtils.isDynamicReport(sm)) {
            autoFloat();
            setFloatF7Cell();
            MarkSpecialCell.drawMarkPointForReport(getPageCache(), getView(), getSpreadModel(), SPREAD_KEY);
        }

        // Enum-style cells are set for every template type except MSN.
        if (TemplateTypeEnum.MSN.getType() != getTemplateModel().getTemplateType()) {
            // 设置枚举单元格
            EnumStyleCellUtils.setEnumStyleCell(this, this.getPageCache(), null, null, null);
        }

        // 单元格维度成员过滤
        CellDimFilterUtil.cellDimFilterBuild(sm);
        // 检查维度成员是否存在
        checkDimensionMembers();
        // When handleViewPointRange returns true for the entity dimension, data is refreshed
        // through the viewpoint org supplier. Otherwise it goes through the current org's cached
        // supplier.
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
        ReportDataRefleshService dataReflesh = new ReportDataRefleshService();
        dataReflesh.reflesh(getSpreadModel(), this.getModelNumber(), isInner ? (IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier() : this.getOrgRelaMembSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
        // Only when the issource form parameter is present are corner marks cleared and redrawn
        // from the style cells of a new refresh service.
        if (this.getFormCustomParam("issource") != null) {
            SpreadEasyInvoker.clearAllCornerMark(getSpreadModel(), getClientViewProxy(), getSpreadKey());
            List<Map<String, Object>> style = new ReportDataRefleshService().getStyleCells(getSpreadModel(), this.getModelNumber(), isInner ? (IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier() : this.getOrgRelaMembSupplier(), (IRelaMembSupplier) this.getPeriodRelaMembSupplier());
            if (style != null && !style.isEmpty()) {
                SpreadClientInvoker.invokeMethod(getClientViewProxy(), "setCornerMark", getSpreadKey(), style.toArray());
            }
        }
        // Both hooks run after the data refresh, in this order.
        handleDebitCreditColum();
        afterRefreshData();
    }

    /**
     * 处理借贷列数据
     */
    protected void handleDebitCreditColum() {

    }

    /**
     * 重刷数据后执行
     */
    protected void afterRefreshData() {

    }

    /**
     * 视点维度组织信息
     */
    protected OrgRelaMembSupplier getViewpointOrgRelaMembSupplier() {
        // The viewpoint entity is read from the form's data entity. Its id is passed through
        // getEntityBaseMemberId, while its number is kept as read.
        Object id = ((DynamicObject) this.getModel().getDataEntity().get("bcm_entitymembertree")).getLong("id");
        String number = ((DynamicObject) this.getModel().getDataEntity().get("bcm_entitymembertree")).getString("number");
        Pair<Long, String> orgInfo = Pair.onePair(this.getEntityBaseMemberId(id), number);
        return new OrgRelaMembSupplier(orgInfo.p1, orgInfo.p2, this.getModelId());
    }

    protected void checkDimensionMembers() {
    }

    protected void autoFloat() {
    }

    protected void setFloatF7Cell() {
    }

    protected void enableControl() {
    }

    /**
     * Subclasses provide the org id and number; getRealOrgInfo returns this pair unchanged unless
     * overridden.
     */
    protected abstract Pair<Long, String> getCurrentOrgInfo();

    protected Pair<Long, String> getRealOrgInfo() {
        return getCurrentOrgInfo();
    }

    /**
     * Lazily filled map of suppliers, restored from the page cache and used by both supplier
     * getters.
     */
    private Map<String, IRelaMembSupplier<String, String>> pool = null;

    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        Pair<Long, String> orgInfo = getRealOrgInfo();
        // The pool is read from the page cache only while the field is null; an empty cache entry
        // starts a new map of initial capacity 16.
        if (pool == null) {
            String serial = getPageCache().get("Rela_Supplier_key");
            if (StringUtils.isEmpty(serial)) {
                pool = new HashMap<>(16);
            } else {
                pool = (Map) deSerializedBytes(serial);
            }
        }
        // Keyed by org id as a string; for example, org 1001 uses key "1001", so each organisation
        // keeps its own supplier.
        IRelaMembSupplier<String, String> supplier = pool.get(String.valueOf(orgInfo.p1));
        // A new supplier is created and the whole pool is reserialised, so later requests find it
        // without rebuilding.
        if (supplier == null) {
            supplier = (IRelaMembSupplier) new OrgRelaMembSupplier(orgInfo.p1, orgInfo.p2, this.getModelId());
            pool.put(String.valueOf(orgInfo.p1), supplier);
            getPageCache().put("Rela_Supplier_key", toByteSerialized(pool));
        }
        return supplier;
    }

    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        if (pool == null) {
            String serial = getPageCache().get("TranEC_Supplier_key");
            if (StringUtils.isEmpty(serial)) {
                pool = new HashMap<>(16);
            } else {
                pool = (Map) deSerializedBytes(serial);
            }
        }
        // One supplier for the model is kept under a fixed key, and the pool is saved under its
        // own page-cache key.
        IRelaMembSupplier<String, String> supplier = pool.get("TranEC_Supplier");
        if (supplier == null) {
            supplier = (IRelaMembSupplier) new OrgECTranSupplier(this.getModelId());
            pool.put("TranEC_Supplier", supplier);
            getPageCache().put("TranEC_Supplier_key", toByteSerialized(pool));
        }
        return supplier;
    }

    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynById(orgId, yearId, periodId);
    }

    protected boolean checkFilterConditionIsAllFilled() {
        if (getSpreadModel().getFilter() != null && getSpreadModel().getFilter().getPageDomain() != null) {
            // The filter counts as filled only when every page dimension has at least one member.
            boolean isNotAllFilled = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(e -> e.getMembers().isEmpty());
            if (isNotAllFilled) {
                getView().showTipNotification(ResManager.loadKDString("存在维度未设置成员，无法执行查询数据。", "AbstractReportBasePlugin_7", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            return true;
        } else {
            // A missing filter or page domain raises a business error rather than a tip.
            throw new KDBizException(ResManager.loadKDString("维度过滤条件为空。", "AbstractReportBasePlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
        // Reports answer the formula-wizard request with a notification only.
        getView().showSuccessNotification(ResManager.loadKDString("报表暂不支持公式向导", "AbstractReportBasePlugin_9", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Null by default; refreshReport passes the value to the refresh service as is.
     */
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        return null;
    }


}
