package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin {

    private void showShareentirySettingTip(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // Only an OperationResult return is shown; any other return value is ignored.
        if (returnData instanceof OperationResult) {
            OperationResult handleShare = (OperationResult) returnData;
            ShowOperationMsgUtil.showOperationResultMulti(handleShare, "", getView(), null);
        }
    }

    /**
     * 回调返回的调整单与当前调整单不同时，打开该调整单
     */
    private void openShareAdjustPage(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // The return value is expected to be an adjustment id. Nothing opens when it is null or
        // equals the current adjustment.
        if (returnData == null || ((Long) returnData).longValue() == getAdjustModel().getId()) {
            return;
        }
        new OpenAdjustPage(returnData).openPage();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        if ("bcm_mycompanymembertree_mycompany".equals(key)) {
            BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7) event.getSource();
            source.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }

        FormShowParameter formShowParameter = event.getFormShowParameter();

        // Branch order matters: the exact key "entity" is matched before the endsWith("entity")
        // branch, so the merge-node F7 never gets the organisation-member callback.
        if (key.endsWith("process")) {
            CloseCallBack callBack = new CloseCallBack(this, key);
            formShowParameter.setCloseCallBack(callBack);
            formShowParameter.setCaption(String.format(ResManager.loadKDString("过程成员-%s", "RptAdjustOffsetPlugin_42", "fi-bcm-formplugin", new Object[0]), AdjustTypeEnum.getAdjustTypeByVal((String) getFormCustomParam("opentype")).getName()));
        } else if (key.equals("entity")) {
            // Switching the merge node is refused once any Entity common dimension has a member,
            // or when ifComCanChange reports false.
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (DimTypesEnum.ENTITY.getNumber().equals(com.getDimension().getNumber()) && com.getMember() != null) {
                    throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。", "RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
                }
            }
            if (!ifComCanChange())
                throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。", "RptAdjustOffsetPlugin_43", "fi-bcm-formplugin", new Object[0]));
        } else if (key.endsWith("entity") || key.equals("org")) {
            CloseCallBack callBack = new CloseCallBack(this, key);
            FormShowParameter showParameter = formShowParameter;
            showParameter.setCloseCallBack(callBack);
            showParameter.setCaption(ResManager.loadKDString("组织成员-", "RptAdjustOffsetPlugin_44", "fi-bcm-formplugin", new Object[0]));
            showParameter.setCustomParam("modelId", getModelId());
            DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
            if (cslScheme != null) {
                showParameter.setCustomParam("cslscheme", cslScheme.getLong("id"));
            }
            showParameter.setCustomParam("isAdjustOrg", "1");
            //needDistinctNumber：是否需要根据号码排重
            showParameter.setCustomParam("needDistinctNumber", "true");
            showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
            showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
            showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
            if (OrgRelaProcessMembPool.isRelaProcess(getAdjustModel().getProcess())) {
                showParameter.setCustomParam("isAdjustOrg", "1");
            }
        } else if (key.endsWith("period")) {
            DynamicObject scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree_scenario");
            DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), getModel(), "bcm_periodmembertree_period");
            DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
        }

        if (key.startsWith("bcm_userdefinedmembertree")) {
            String number = splitDimNumByF7key(key);
            BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
            bdEdit.getQFilters().add(new QFilter("model", "=", getAdjustModel().getModelId()));
            bdEdit.getQFilters().add(new QFilter("dimension.number", "=", number));
            // The map is written by addF7Items, keyed by the lowercase dimension number after the
            // last underscore of each F7 key. Locked, hidden and date-type dimensions hold -1
            // instead of a real id, so their member lookup filters on dimension.id = -1. The
            // number must be present in the map, or parsing the text "null" throws.
            Map<String, Object> f7map = (Map<String, Object>) SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            // Going through String.valueOf lets the id parse whatever numeric type the JSON round
            // trip returns.
            Long dimId = Long.parseLong(String.valueOf(f7map.get(number)));
            event.getCustomQFilters().add(new QFilter("dimension.id", "=", dimId));
        }

        if (key.equalsIgnoreCase("templatecatalog")) {
            PermClassCache.cachePermission(getPageCache(), "bcm_templatecatalog", String.valueOf(this.getModelId()));
            QFilter model = new QFilter("model", "=", this.getModelId());
            // Only catalogs of type 3, or root catalogs with parent id 0, are offered.
            QFilter type = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);
            boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
            QFilter finalFilters = model.and(type);
            if (!isAdmin) {
                // Users without root permission lose catalogs on which they have no permission or
                // only read permission.
                Set<Long> writePermList = PermClassCache.getPermClassIds(getModelId(), "bcm_templatecatalog", new DataTypeEnum[]{DataTypeEnum.NO, DataTypeEnum.READ});
                finalFilters.and("id", "not in", writePermList);
            }
            event.setCustomQFilters(Collections.singletonList(finalFilters));
        }
        //审计轨迹
        if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
            QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            // The event's custom filter list may be null, so it is created before adding.
            if (event.getCustomQFilters() == null) {
                event.setCustomQFilters(new ArrayList<>());
            }
            event.getCustomQFilters().add(qf);

        }
    }

    @Override
    protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs args) {
        Cell cell = getHeader(args.getC());
        // With no dimension on the header cell the filter is left unchanged.
        if (cell.getDimensions().size() == 0) {
            return;
        }
        String number = ((IDimension) cell.getDimensions().get(0)).getNumber();
        String entitysign = (String) cell.getUserObject("entitysign");
        // Mapped dimensions are limited to the members allowed by the account on the same row.
        // Accounts exclude calculated types. For an RADJ adjustment, entities are limited to the
        // merge node.
        if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {
            int row = args.getR();
            QFilter dimMapFilter = getDimMapFilter(number, row);
            if (dimMapFilter != null) {
                filter.and(dimMapFilter);
            }
        } else if ("bcm_accountmembertree".equals(entitysign)) {
            filter.and(new QFilter("iscaltype", "=", false));
        } else if (getAdjustModel().isRADJ()) {
            //限制实体成员为合并节点
            if ("bcm_entitymembertree".equals(entitysign)) {
                filter.and(new QFilter("id", "=", getAdjustModel().getMergeId()));
            }
        }

    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        if ("mycompany".equals(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (!(source instanceof BasedataEditSingleMemberF7)) {
            return;
        }
        Object originalValue = event.getOriginalValue();
        if (!(originalValue instanceof DynamicObject)) {
            return;
        }
        BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
        // The always-true filter gives the Account and Currency branches something to chain onto.
        // The else branch replaces it and may leave it null, which means no custom filter is set.
        QFilter dimMapFilter = new QFilter("1", "=", 1);
        DynamicObject orgVal = (DynamicObject) originalValue;
        String dimNumber = orgVal.getString("number");
        if ("Account".equals(dimNumber)) {
            // Keeps account members that are non-leaf or not calculated types.
            dimMapFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'", new Object[0]));
        } else if ("Currency".equals(dimNumber)) {
            // The EC and DC currency members are never offered.
            dimMapFilter.and("number", "not in", new String[]{"EC", "DC"});
        } else {
            String fieldmapped = orgVal.getString("fieldmapped");
            if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || !StringUtils.isEmpty(fieldmapped)) {
                int row = event.getRow();
                dimMapFilter = getDimMapFilter(dimNumber, row);
                // Intercompany is limited to leaf members whether or not the account mapping
                // returned a filter.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)) {
                    if (dimMapFilter == null) {
                        dimMapFilter = new QFilter("isleaf", "=", "1");
                    } else {
                        dimMapFilter.and("isleaf", "=", "1");
                    }
                }
            }
        }
        dealSpecialDimensionFilter(dimNumber, dimMapFilter);
        if (dimMapFilter != null) {
            f7.setCustomFilter(dimMapFilter);
        }
    }

    /**
     * Returns null when the row has no account header cell or the account maps no members for this
     * dimension. Callers treat null as no restriction.
     */
    private QFilter getDimMapFilter(String dimNumber, int row) {
        QFilter qFilter = null;
        Cell account = this.getHeaderBySignAndRow("bcm_accountmembertree", row);
        if (account != null) {
            UserObject userObject = account.getUserObject();
            Long membid = (Long) userObject.get("membid");
            long modelId = getModelId();
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(membid, modelId, getPageCache());
            Collection<Long> dimIds = accountDimValMap.get(dimNumber);
            if (dimIds != null) {
                qFilter = new QFilter("id", "in", dimIds);
            }
        }
        return qFilter;
    }

    @Override
    protected void afterF7ValueChanged(Cell newCell) {
        // Any F7 change marks the adjustment as modified.
        setModifyStatus(true);
    }

    /**
     * 设定成员选定面板
     */
    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        // Items must be added before createControl, or the updated metadata holds an empty panel.
        addF7Items((ContainerAp) fieldsetpanelap);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder  sb = new StringBuilder();
        // Only keys beginning with "bcm_" are kept, joined by ';' with no trailing separator, e.g.
        // "bcm_a_x;bcm_b_y". The value is empty when there are none.
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith("bcm_")) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }

    /**
     * 用调整单公共维度成员及隐藏列默认值初始化F7的值
     */
    private void initDefaultFirstMemberFromModel() {

        boolean isContainEmptyDim = false;

        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {

            // Entity is never defaulted from the model. Intercompany is skipped when checkIcEnt is
            // false, matching addF7Items.
            if (DimTypesEnum.ENTITY.getNumber().equals(e.getDimension().getNumber())){
                continue;
            } else if ( DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && (!QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId()))) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            // A missing member leaves the F7 empty and keeps the panel expanded.
            if (e.getMember() == null) {
                isContainEmptyDim = true;
                continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(getAdjustModel().getModelId(), entityNum, e.getMember().getId());
            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
            memberDyna.set("id", tree.getBaseTreeNode().getId());
            memberDyna.set("number", tree.getNumber());
            memberDyna.set("name", tree.getName());
            getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        // Runs after the common dimensions, so a hidden column default overwrites a common value
        // that shares the same F7 key.
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null && colmun.getDefaultValue() != null) {
                String entityNum1 = DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber());
                IDNumberTreeNode tree1 = BcmThreadCache.findNodeById(getCurModelNumber(), colmun.getDim().getNumber(), LongUtil.toLong(colmun.getDefaultValue()));
                DynamicObject memberDyna1 = BusinessDataServiceHelper.newDynamicObject(entityNum1);
                memberDyna1.set("id", tree1.getBaseTreeNode().getId());
                memberDyna1.set("number", tree1.getNumber());
                memberDyna1.set("name", tree1.getName());
                getModel().setValue(sugarF7Key(entityNum1, colmun.getDim().getNumber()), memberDyna1);
            }
        });
        ((AdvContainer) this.getControl("advconap1")).setCollapse(!isContainEmptyDim);

    }

    /**
     * 确定维度F7的可编辑性并加入面板
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel) {
        // Builds the panel fields and the f7KeyValueMap that beforeF7Select reads back from the
        // page cache, so this must run before any user-defined dimension F7 opens.
        Map<String, Object> f7KeyValueMap = new HashMap<>(getAdjustModel().getCommDimensionEntries().size());
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(getAdjustModel().getProcess());
        List<ControlAp<?>> lockedItems = new ArrayList<>();
        for (CommDimensionEntry e : getAdjustModel().getCommDimensionEntries()) {

            // 合并节点维度不添加
            if ("bcm_mergenode".equals(e.getNumber())) {
                continue;
            } else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
                    && (!QueryDimensionServiceHelper.checkIcEnt(getAdjustModel().getModelId()))) {
                continue;
            }
            EntryFieldAp f7Field = buildF7FieldAp(e.getDimension());
            // 场景、年、期间、过程维度放入锁定项并隐藏
            if ("Period".equals(e.getDimension().getNumber()) || "Year".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                // -1 marks a dimension that is not editable here; only editable dimensions store
                // their real dimension id.
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
                f7Field.setVisible("");
            } else if ("Scenario".equals(e.getDimension().getNumber()) || "Process".equals(e.getDimension().getNumber())) {
                lockedItems.add(f7Field);
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
                f7Field.setVisible("");
            } // 锁定的F7维度只读
            else if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                f7Field.setLock("new,edit,view");
                lockedItems.add(f7Field);
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), -1L);
            } else {
                // 其余维度可编辑
                f7KeyValueMap.put(splitDimNumByF7key(f7Field.getKey()), e.getDimension().getId());
                pageviewpanel.getItems().add(f7Field);
            }
        }
        // Locked items are appended after all editable ones, so editable F7s always come first in
        // the panel.
        pageviewpanel.getItems().addAll(lockedItems);

        //添加隐藏列的维度，只读
        getAreaPositionManger().createOrGetColmunMap().forEach((s, colmun) -> {
            if (colmun.isHidden() && colmun.getDim() != null) {
                EntryFieldAp f7FieldCopy = buildF7FieldAp(new Dimension(colmun.getDim(), DimEntityNumEnum.getEntieyNumByNumber(colmun.getDim().getNumber())));
                f7FieldCopy.setLock("new,edit,view");
                pageviewpanel.getItems().add(f7FieldCopy);
                f7KeyValueMap.put(splitDimNumByF7key(f7FieldCopy.getKey()), -1L);
            }
        });

        getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
    }

    private EntryFieldAp buildF7FieldAp(Dimension dim) {
        EntryFieldAp f7Field = new EntryFieldAp();
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dim.getName()));
        // Must produce the same key as sugarF7Key, because values are later set through that
        // method. For example "bcm_accountmembertree" and "Account" give
        // "bcm_accountmembertree_account".
        String f7key = (dim.getMemberEntityNumber() + '_' + dim.getNumber()).toLowerCase(Locale.ENGLISH);
        f7Field.setKey(f7key);
        f7Field.setLabelDirection("v");
        f7Field.setField(basedata);
        f7Field.setQuickAddNew(false);
        f7Field.setFieldTextAlign("left");
        f7Field.setAlignSelf("left");
        f7Field.setTextAlign("left");
        f7Field.setFontSize(12);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("1px");
        margin.setRight("0px");
        margin.setLeft("0px");
        margin.setTop("0px");
        style.setMargin(margin);
        f7Field.setStyle(style);
        f7Field.setHidden(isConmmonF7Hidden());
        basedata.setDisplayProp("name,number");
        basedata.setKey(dim.getMemberEntityNumber());
        basedata.setBaseEntityId(dim.getMemberEntityNumber());
        f7Field.setField(basedata);

        // When the pair's first value is true, the field is made invisible.
        if ((Boolean) queryUserDefineDimSet(dim.getNumber()).p1) {
            f7Field.setVisible("");
        }
        return f7Field;
    }

    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum) {
        return AdjustmentServiceHelper.getUserDefineDimSet(getAdjustModel().getModelId(), dimNum, getAdjustModel().getPermClass());
    }

    /**
     * 默认维度是否隐藏
     */
    protected boolean isConmmonF7Hidden() {
        // Subclasses return true to hide the common dimension fields.
        return false;
    }


    /**
     * F7的key对应的维度名键
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
        return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
    }

    private String splitDimNumByF7key(String f7key) {
        // Returns the text after the last underscore, so "bcm_accountmembertree_account" gives
        // "account". A dimension number that itself contains an underscore would yield only its
        // last segment.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }

    @Override
    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
    }


    public BigDecimal getZoom() {
        String zoom = (String) getView().getFormShowParameter().getCustomParam("zoomChange");
        // A missing parameter means a zoom of 1. A non-numeric value makes the BigDecimal
        // constructor throw.
        return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // Forwards the new zoom to the entry and bottom forms.
        CommandParam com = new CommandParam("bcm_adjustoffset_entry","bcm_adjustoffset_bottom","zoomChange",zoomChange);
        sendMsg(getView(), com);
    }
}
