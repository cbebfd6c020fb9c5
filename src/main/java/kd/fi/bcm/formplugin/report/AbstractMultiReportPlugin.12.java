package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.scheme.SimpleIDNumberTreeNode;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

/**
 * 多维报表基础插件 - 含公用方法和属性
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);


    private boolean isNewDisplayStyle = false;


    /**
     * Aligns the spread filter's viewpoint and page domains with the tab's template model.
     * Dimensions are moved, removed, or added with a default member, and the result is cached.
     */
    private void correctModelFilter(ReportTabModel tabModel) {
        List<String> pDims = new ArrayList<>(16);
        List<String> vDims = new ArrayList<>(16);
        for (PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()) {
            pDims.add(pageDimensionEntry.getDimension().getNumber());
        }

        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            vDims.add(viewPointDimensionEntry.getDimension().getNumber());
        }

        for (PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()) {
            pDims.add(pagePropEntry.getDimension().getNumber());
        }

        /**
         * 更正下视点,模板模型里没有的移到页面维度,
         * 如果缺少,就全部补充
         */
        List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();


        // Drops viewpoint dimensions the template no longer puts on the viewpoint, and keeps them
        // in tmp so they can move to the page domain instead of being lost.
        Iterator<IDimension> iterator = VPDimensions.iterator();
        List<IDimension> tmp = new ArrayList<>(32);
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!vDims.contains(next.getNumber())) {
                tmp.add(next);
                iterator.remove();
            }
        }
        // Template viewpoint dimensions missing from the filter are added with the member
        // configured in the template.
        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
            if (!VPDimensions.contains(dim)) {
                IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(), dim);
                dim.addMember(memer);
                VPDimensions.add(dim);
            }
        }


        /**
         * 更正下页签维度和属性
         */
        List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
        // Viewpoint dimensions removed above are appended here. The filter below keeps one only if
        // the template lists it as a page dimension or a page property.
        PDDimensions.addAll(tmp);

        iterator = PDDimensions.iterator();

        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!pDims.contains(next.getNumber())) {
                iterator.remove();
            }
        }


        IDimension dim = null;
        IDimMember member = null;
        JSONObject dims = new JSONObject();
        for (PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else {
                    // An entity dimension with no configured members gets an initial entity
                    // member; any other dimension takes its first configured member.
                    if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                        member = initEntityMember(dim);
                    } else {
                        Member m = v.getMembers().get(0);
                        Object[] obj = getMember(m, dim);
                        member = (IDimMember) obj[0];
                    }
                }
                // A dimension whose member could not be resolved is still added, without a member.
                if (member != null)
                    dim.addMember(member);
                PDDimensions.add(dim);
            }
        }

        for (PageDimPropEntry v : template.getPagePropEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());

                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    // Page property dimensions take the first member that matches the properties.
                    // If none matches, the dimension is added without a member.
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(), v.getAllMembProperties(), v.getDimension());
                    if (members != null && !members.isEmpty()) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                PDDimensions.add(dim);
            }
        }

        cacheSpreadModel();
    }


    /**
     * 设置正确的模板id
     */
    private boolean setRightTempalteId(ReportTabInfo tabInfo) {
        Map<String, Long> commonFilterMap = commonFilterMap();

        Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
        Long periodId = (Long) getFilterVal("bcm_periodmembertree", commonFilterMap);

        Long sourceId = tabInfo.getTemplateId();
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);

        // Resolves the versioned template for the selected fiscal year and period.
        Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
        Long rightId = result.get(sourceId);
        // When no version applies, the tab keeps its old template id and false is returned.
        if (rightId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。", "AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        tabInfo.setTemplateId(rightId);
        return true;

    }

    /**
     * Entity, fiscal year, period, currency and scenario always count. The process dimension
     * counts only in a dynamic report whose entity is not a leaf.
     */
    private boolean isReportPropertyChanged(String propname) {
        // 组织、财年、期间、币种、情景维度
        if ("bcm_entitymembertree".equals(propname) ||
                "bcm_fymembertree".equals(propname) ||
                "bcm_periodmembertree".equals(propname) ||
                "bcm_currencymembertree".equals(propname) ||
                "bcm_scenemembertree".equals(propname)) {
            return true;
        }
        //动态报表中组织不是叶子节点时,过程维的变化也算
        if (DynamicUtils.isDynamicReport(getSpreadModel()) && !isLeafNodeOfEntity() && "bcm_processmembertree".equals(propname)) {
            return true;
        }
        return false;
    }

    /**
     * True when any member of any page dimension entry belongs to the period member tree.
     */
    protected boolean checkPeriodInPage() {
        List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();

        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                if (entity.equals("bcm_periodmembertree"))
                    return true;
            }
        }
        return false;
    }

    protected Map<String, Object> convertDyna2Map(DynamicObject member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));
        // isleaf and parent are copied only when the entity type declares them, so the map may
        // lack those keys.
        if (member.getDataEntityType().getProperties().containsKey("isleaf"))
            cacheItem.put("isleaf", member.get("isleaf"));
        if (member.getDataEntityType().getProperties().containsKey("parent"))
            cacheItem.put("parent", member.get("parent"));
        return cacheItem;
    }


    public void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        changeCellValueDisplayByUnit(cellValues);
        // Skips the client call when there are no values; hide-zero and caching still run.
        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }
        // The false branch is sent explicitly so that hiding is turned off again when the
        // parameter is off or the template is a work paper.
        if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }
        if (ThreadCache.exists("needCheckPerm")) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            // The flag is consumed here, so the status control runs once for each time the flag is
            // set in this thread.
            ThreadCache.remove("needCheckPerm");
        }
        cacheSpreadModel();
    }

    /**
     * Writes the current values into the given spread JSON instead of sending them to the client.
     * The spread model is not cached here.
     */
    protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        changeCellValueDisplayByUnit(cellValues);
        if (!cellValues.isEmpty()) {
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            // Accepts either a wrapper holding "spread" or the spread object itself.
            if (spread == null) {
                spread = spreadStyle;
            }
            Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            // Every sheet receives the same cell values. Row and cell keys are the string forms of
            // "r" and "c". Missing rows or cells are created, and only "v" is replaced, so
            // existing style entries stay.
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
                for (Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<>(16);
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<>(16);
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    protected Map<String, Object> reloadReportSchema() {

        // The flag is set before the isinitPage check, so it stays set even when nothing is
        // reloaded.
        ThreadCache.put("reloadReportSchema", true);
        Map<String, Object> spreadStyle = null;
        // Returns null while the page is being initialised.
        if (ThreadCache.exists("isinitPage")) return null;

        String spreadStr = getCurrentTabModel().getSpreadJson();
        if (spreadStr.startsWith("base64")) {
            spreadStr = updateWorkPaperSheetName(spreadStr);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = (Map<String, Object>) JSON.parseObject(spreadStr, Map.class);
            // Only JSON carrying "styles" is passed as a map and returned, so the caller can write
            // cell values into it. Base64 and other strings are sent as they are, and null is
            // returned.
            if ((sps != null && sps.containsKey("styles"))) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        if (this.isReportStyleShow()) {
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
            invoker.setBatch(true);
            setSpreadCommonStyle(invoker);
            invoker.startToInvoke();
        }
        return spreadStyle;
    }

    /**
     * Hook for subclasses; here the JSON is returned unchanged.
     */
    protected String updateWorkPaperSheetName(String spreadStr) {
        //do nothing
        return spreadStr;
    }

    /**
     * 初始化页面
     */
    private void initPage() {
        // The mock flag is set before createNewData and the defaults are filled afterwards, so the
        // default members land in the new data entity.
        setMockCreateNewData(true);
        this.getModel().createNewData();
        //初始化组织、时间FYear,Period 还有币种.
        initDefaultFirstMemberFromTemplateModel();
        initMemberFromReportList();

        if (hasNumtoMems()) {
            initMemberFromChkReport();
        }

        if (isReportStyleShow() && this.template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
            DynamicObject defaultMember = getProcessDefaultMember();
            if (defaultMember == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("某些必要的过程成员不存在，请尝试在体系管理页面升级体系。", "AbstractMultiReportPlugin_33", "fi-bcm-formplugin", new Object[0]));
                // Returning here also skips setPageComponentEnable, afterInitPage and the shortcut
                // set-up below.
                return;
            }

            DynamicObject auditTrialDefaultMember = null;

            // 3.2 检查并填充过程维
            DynamicObject processDefaultMember = getProcessDefaultMember();
            // 如果存在审计线索维度
            if (MemberReader.isExistAuditTrailDimension(this.getModelId())) {
                //3.2 检查审计线索维度成员
                auditTrialDefaultMember = getAuditTrialDefaultMember();
                if (auditTrialDefaultMember == null) {
                    this.getView().showMessage(
                            ResManager.loadKDString("审计线索默认成员不存在", "AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]), MessageTypes.Default,
                            new ConfirmCallBackListener("defaultMember_deleted"));
                    // The page stays partly initialised; the "defaultMember_deleted" callback
                    // handles the user's confirmation.
                    return;
                }
            }

            /// 3.2 尝试 载入 维度组合方案
            SchemeContext schemeContext = getSchemeContext(getModelId(), getTemplateId());
            ReportDataSelectScheme rdss = getReportDataSelectScheme(schemeContext, getReportDataSelectSchemeType());
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);

            // A scheme or default members are applied only when the current tab has no cached page
            // filter. CSTE is the exception and always reapplies them.
            if (!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()) {
                boolean dafaultFlag = true;
                //CSTE 和 CWP 入口不进行 选择方案
                if (!isCSTE() && !isCWPPortProcess()) {
                    // 4.2 配置方案.直接取配置方案的第一组维度组合
                    if (rdss.getRDataSelectSchemes().containsKey("all0310")) {
                        // Only the first scheme in the "all0310" list is used, and only when that
                        // list is non-empty; otherwise the defaults are filled.
                        if (!((List) rdss.getRDataSelectSchemes().get("all0310")).isEmpty()) {
                            setValueByScheme(rdss);
                            dafaultFlag = false;
                        }
                    }
                }

                // 4.3 未配置方案.直接取默认配置
                if (dafaultFlag) {

                    // 4.3 填充过程和审计线索默认成员
                    initDimDefaultMember(t -> {
                        return this.getModel().getDataEntityType().getProperties().containsKey("bcm_processmembertree");
                    }, "bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
                    // When no audit trail dimension exists, auditTrialDefaultMember is still null
                    // here.
                    initDimDefaultMember(t -> true, "bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM, auditTrialDefaultMember);
                }

            }
        }
        // 5.数据载入结束,进行可编辑状态控制
        setPageComponentEnable();

        afterInitPage();
        if (isNewDisplayStyle()) {
            initShortcutSelectCombo();
        }
        afterInitShortCut();
        this.getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle())
            this.getView().updateView("morefieldsetpanel");
        // The link query button is shown only for the RPT and CM applications.
        getView().setVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())
                        || ApplicationTypeEnum.CM == ModelUtil.queryApp(getView()),
                "linkquery");
        if (isFromQuery()) {
            hideBtn("btn_analysishelper");
        }
    }

    private void setValueByScheme(ReportDataSelectScheme rdss) {
        ReportDataScheme scheme = (ReportDataScheme) ((List) rdss.getRDataSelectSchemes().get("all0310")).get(0);
        DynamicObject dy = getModel().getDataEntity();

        Map<String, SimpleIDNumberTreeNode> details = scheme.getTreeNodeSchemeDetails();
        details.forEach((k, v) -> {
            String realKey = ReportDataSelectScheme.getCtrlKey(k);

            IDimension dimension = new Dimension(null, k, null);
            dimension = getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
            if (null != dimension) {
                // Currency is never taken from the scheme, and dimensions not on the page domain
                // are skipped.
                if (!dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                    DynamicObject periodDyo = null;
                    // The period is passed only when the entity has the period field and it holds
                    // a value; otherwise null is passed.
                    if (this.getModel().getDataEntityType().getProperties().containsKey("bcm_periodmembertree") && this.getModel().getValue("bcm_periodmembertree") != null) {
                        periodDyo = (DynamicObject) this.getModel().getValue("bcm_periodmembertree");
                    }
                    ReportDataSchemeUtil.setIDNumberTreeNodeFilter2SpreadFilter(getSpreadModel(), v, periodDyo);
                    dy.set(realKey, ReportDataScheme.queryDynamicObjectById(v));
                    this.getView().updateView(realKey);
                    rememberPageViewDimFilter(realKey, ReportDataSchemeUtil.convertDyna2Map(v));
                }
            }

        });
    }

    /**
     * 初始化简单选择
     */
    private void initShortcutSelectCombo() {
        // Runs only for the new display style, and only when not every dimension sits on rows or
        // columns.
        if (isNewDisplayStyle() && !TemplateUtil.isAllDimInRC(getTemplateModel())) {
            ComboEdit combo = this.getView().getControl("shortcut_select");
            List<ComboItem> items = getShortcutSelectItems();

            //视点上有BP和AT维度的模板不展示简单选择维度组合
            boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream()
                    .anyMatch(d -> d.getNumber().equals(PresetConstant.PROCESS_DIM) || d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
            // The combo is hidden when there is nothing to pick or when the viewpoint holds the
            // process or audit trail dimension.
            if (items.isEmpty() || isBPorATinViewPoint) {
                this.getView().setVisible(false, "shortcut_select");
                return;
            }
            this.getView().setVisible(true, "shortcut_select");
            combo.setComboItems(items);
            setShortcutSelectItem(items);
        }

    }

    /**
     * 给简单选择赋值
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        //提取之前的选择;
        String combine = ReportDataSelectScheme.getCurrentSchemeNum();
        if (StringUtils.isEmpty(combine)) {
            try {
                // A missing process or audit trail value throws here and falls back to "custom";
                // setRPTEnable is then skipped.
                String process = ((DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_processmembertree")).getString("number");

                // CWP 入口按过程和审计线索组合
                if (this.isCWPPortProcess()) {
                    if (MemberReader.isExistAuditTrailDimension(this.getModelId())) {
                        String audittrial = ((DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree")).getString("number");
                        // Example: process "P1" and audit trail "A1" give "P1#A1". Without an
                        // audit trail dimension the value becomes "P1#CWP".
                        combine = process + "#" + audittrial;
                    } else if (this.isCWPPortProcess()) {
                        combine = process + "#CWP";
                    }
                } else {
                    combine = this.loadReportDataSelectScheme(null, false);
                }

                this.setRPTEnable(!this.noEntity(), "shortcut_select");
            } catch (Throwable t) {
                //取值失败时使用自定义组合
                combine = "custom";
            }
        }
        //兼容方案切换,必须保证修改过后的方案在combo item.中
        boolean isContain = false;
        for (ComboItem comboItem : items) {
            if (comboItem.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // The combo value must always be one of its items, so a null or unknown combination
        // becomes "custom".
        if (combine == null || !isContain) {
            combine = "custom";
        }

        if (isNewDisplayStyle()) {
            MainEntityType mainEntityType = this.getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if (props.containsKey("shortcut_select")) {
                this.getModel().getDataEntity().set("shortcut_select", combine);
                this.getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * 获取简单选择的组合值
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        //判断是否有币种
        DynamicObject currency = this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree") ?
                (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        // Without a currency field or value the list stays empty and the caller hides the combo.
        // Otherwise "custom" is always the last item.
        if (currency != null) {
            boolean isCvtCurreny = this.isPC();
            boolean isleaf = isLeafNodeOfEntity();

            ReportDataSelectScheme rdss = getReportDataSelectScheme(getSchemeContext(getModelId(), getTemplateId()), getReportDataSelectSchemeType());
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
            list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, isDC()));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合",
                    "AbstractMultiReportPlugin_35", "fi-bcm-formplugin", new Object[0])), "custom"));
        }
        return list;
    }

    /**
     * 浏览态为"2",编辑态为"1"
     */
    protected String getReportDataSelectSchemeType() {
        return isView() ? "2" : "1";
    }

    protected ReportDataSelectScheme getReportDataSelectScheme(SchemeContext schemeContext, String type) {
        // The cache key is a fixed name and holds neither schemeContext nor type, so within one
        // thread a later call with another context or type gets the scheme built by the first
        // call.
        return (ReportDataSelectScheme) ThreadCache.get("getReportDataSelectScheme",
                () -> ReportDataSchemeUtil.getReportDataSelectScheme(schemeContext, type));
    }

}
