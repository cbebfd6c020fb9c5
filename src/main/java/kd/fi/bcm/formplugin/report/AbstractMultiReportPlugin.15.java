package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.ctx.SimpleVo;
import kd.fi.bcm.business.convert.query.ExchangeQueryHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener {

    protected long modelId = 0L;
    private boolean isNewDisplayStyle = false;
    /**
     * Static and mutable, so this list is shared by every plugin instance. It is passed as the
     * lock type filter only for table adjustment checks.
     */
    public static List<Integer> lockTypes = new ArrayList<>(16);

    private void bindCtrlMapping(){
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if(StringUtils.isEmpty(f7MapFields)){
            return;
        }
        // f7MapFields is the ';'-joined key list built by the init*PageViewPanel methods, e.g.
        // "a;b".
        String fields[] = f7MapFields.split(";");
        MainEntityType mainEntityType =this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The HW app variant uses its own display sequence map. The same choice is made in
        // initNewStylePageViewPanel, so fields land in the same panels on both paths.
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields, mainEntityType, props, ShortcutSelectStrategy.displaySequence);
        } else {
            setPageDimensionView(fields, mainEntityType, props,ShortcutSelectStrategy.displaySequenceNoHw);
        }
        // The combo property is added only once, and only in the new style.
        if (!props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, "shortcut_select", null, getModel(), getView());
        }
    }




    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props,Map<String, Integer> displaySequenceMap) {
        for(String f : fields) {
            if(!props.containsKey(f)){
                // && binds tighter than ||. A field goes to the main panel in the old style, or
                // when it is in the sequence map, or when it is a variable dimension. Otherwise it
                // goes to "morefieldsetpanel".
                if(displaySequenceMap.containsKey(f)&&isNewDisplayStyle()||!isNewDisplayStyle() || isVarDimension(f)){
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, f, unpackEntityNumber(f), this.getModel(), this.getView());
                } else {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"), mainEntityType, f, unpackEntityNumber(f), this.getModel(), this.getView());
                }
            }
        }
    }

    private void clearOutdatedProps(){
        doClearOutdatedProps("fieldsetpanelap");
        if(isNewDisplayStyle()){
            doClearOutdatedProps("morefieldsetpanel");
        }
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        // Walks backwards so that removing a property does not shift the indexes still to be
        // visited.
        for(int i = props.size()-1;i>=0;i-- ) {
            IDataEntityProperty p = props.get(i);
            // Runs after the containers are cleared, because doClearOutdatedProps finds controls
            // by looking up these property names; removing the properties first would leave their
            // controls behind.
            if(checkControlKeyPrefix(this.getView(),p.getName())||"shortcut_select".equals(p.getName())) {
                props.remove(p);
            }
        }
    }

    private void doClearOutdatedProps(String containerKey){
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);
        // Walks backwards over the properties, as clearOutdatedProps does.
        for(int i = props.size()-1;i>=0;i-- ) {
            IDataEntityProperty p = props.get(i);
            if (checkControlKeyPrefix(this.getView(), p.getName())) {
                // Names ending in "_id" are skipped, so only the other names are matched against
                // control keys.
                if(!p.getName().endsWith("_id")){
                    List<Control> items = targContainer.getItems();
                    for(Control item : items){
                        if(p.getName().equals(item.getKey())){
                            // The break is needed: removing from the list and then continuing the
                            // for-each over it would fail with ConcurrentModificationException. At
                            // most one control per property is removed.
                            items.remove(item);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * 当视点页面维使用视点编码作为键值，解包后供拉取成员使用
     */
    private String unpackEntityNumber(String f7Key) {
        // User-defined dimension keys load members from bcm_userdefinedmembertree. Any other key
        // is used as the entity number itself.
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    private boolean isNewDisplayStyle(){
        // Re-evaluated on every call and stored in the field. The new style is detected only by
        // the form having a "morefieldsetpanel" control.
        this.isNewDisplayStyle = getControl("morefieldsetpanel")!=null;
        return this.isNewDisplayStyle;
    }

    private void initPageViewPanel() {
        if(isNewDisplayStyle()){
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }

    private void initOldStylePageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
        // In the old style every field goes into the single "fieldsetpanelap" panel.
        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);
        addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        // Drops the trailing ';', so "a;b;" becomes "a;b". When no key matches, an empty string is
        // cached and bindCtrlMapping returns early.
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }

    private void initNewStylePageViewPanel() {
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
        fieldsetpanelap.setOverflow("visible");
        FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
        morefieldsetpanelap.setKey("morefieldsetpanel");
        morefieldsetpanelap.setGrow(0);
        morefieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
        morefieldsetpanelap.setOverflow("visible");
        // Keyed by display sequence, so the default fields are later added in ascending sequence
        // order.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();
        Consumer<EntryFieldAp> consumer;
        if(ConfigServiceHelper.isHwApp()){
            consumer =getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequence);
        } else {
            consumer =getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceNoHw);
        }
        addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        // Only the new style includes filter dimension entries. The old style leaves them out.
        addF7Items(getTemplateModel().getFilterDimensionEntries(), false, consumer);
        addF72defaultDisplayField(defaultDisplayField);
        initDefaultDisplay(defaultDisplayField,fieldsetpanelap);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        this.getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The flag read from the cache is written straight back, so the cache always holds an
        // explicit value after init.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        this.getView().setVisible(isDisplayMore,"morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);

        StringBuilder sb = new StringBuilder();
        for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        for(ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if(checkControlKeyPrefix(this.getView(),ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if(sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }


    protected Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,Map<String, Integer> displaySequenceMap) {
        Consumer<EntryFieldAp> consumer = field -> {
            if(displaySequenceMap.containsKey(field.getKey())){
                // If two fields share a sequence number, the later one replaces the earlier one,
                // and the earlier field ends up in neither panel.
                defaultDisplayField.put(displaySequenceMap.get(field.getKey()),field);

            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
        return consumer;
    }


    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay,FlexPanelAp fieldsetpanelap) {
        // When isAllDimInRC is true nothing is added here. The default fields, the shortcut combo
        // and both buttons are all skipped.
        if(TemplateUtil.isAllDimInRC(getTemplateModel())){
            return;
        }
        defaultDisplay.entrySet().forEach(e -> fieldsetpanelap.getItems().add(e.getValue()));
        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboEntryField.setKey("shortcut_select");
        comboEntryField.setField(comboField);
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        // This later call overrides the earlier setMustInput(false), so the field ends up
        // required.
        comboField.setMustInput(true);
        initEntryFieldStyle(comboEntryField);
        fieldsetpanelap.getItems().add(comboEntryField);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin", new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);
        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin", new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        // Only one of the two buttons stays visible. If details are shown, "show_more" is hidden;
        // otherwise "show_less" is hidden.
        this.getView().setVisible(false,isDisplayMore ? "show_more": "show_less");
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        if(noEntity()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = this.getEffectiveSheet().getCell(row, col);
	    // A cell carrying "onceuse" triggers loading the next page of extended data instead of an
	    // edit. The spread model is cached again afterwards, so the new rows persist.
	    if(cell.getUserObject("onceuse")!=null){
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
            viewHandle.setPlugin(this);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, getSpreadModel(), getTemplateModel(), viewHandle);
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()));
            modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), getSpreadModel(), row, col, getOrgRelaMembSupplier());
            this.cacheSpreadModel();

            EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
            handle.statusControl();
            this.getView().hideLoading();
            return;
        }
        // Extended-entity cells return without any message.
        if(TemplateUtil.isExtEntity(getSpreadModel(), row,col)){
            return;
        }
        // With needTip true, checkAndTipCellLock shows its own message, so the generic locked
        // message below appears only when it finds no lock.
        if(checkAndTipCellLock(cell, true,false)){
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractMultiReportPlugin_68", "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * Returns true when the cell is read-only. The "locksheet" page cache check applies only when
     * needTip is true and tableAdj is false.
     */
    protected boolean checkAndTipCellLock(Cell cell, boolean needTip, boolean tableAdj) {
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        String lockMsg;
        if(tableAdj){
            lockMsg = reportStyleHandle.getLockMsg(cell, false, true, lockTypes);
        } else {
            lockMsg = reportStyleHandle.getLockMsg(cell, false, true, null);
        }
        if(StringUtils.isNotEmpty(lockMsg)){
            if(needTip){
                getView().showTipNotification(String.format(ResManager.loadKDString("所选单元格是只读状态，%s", "AbstractMultiReportPlugin_207", "fi-bcm-formplugin", new Object[0]), lockMsg));
            }
            return true;
        } else {
            if(needTip && !tableAdj && getPageCache().get("locksheet")!=null){
                getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_42", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    private boolean checkAtIsEntityInput(boolean unCheck) {
        if(unCheck){
            return true;
        }
        // A missing audit trail member passes. Any other member than "EntityInput" blocks only
        // when the template saves by dimension.
        String auditTrailNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        if(auditTrailNum != null && !"EntityInput".equals(auditTrailNum)) {
            if(this.getTemplateModel().isSaveByDim()) {
                this.getView().showTipNotification(ResManager.loadKDString("只有审计线索的成员为数据输入才能执行公式取数，请修改审计线索后重新取数！", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean checkAtCurrency(boolean unCheck) {
        if(unCheck){
            return true;
        }
        if(!this.getTemplateModel().isSaveByDim()) {
            return true;
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numMap = getCurrentReportCommonParam("number");

        Long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        String orgNum = (String) numMap.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        Long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        String currency = (String) numMap.get(DimTypesEnum.CURRENCY);
        // The currency rule applies only when auto conversion is on for this model, scenario,
        // year, period and organization.
        if(!ExchangeQueryHelper.getAutoConvert(getModelId(), sceneId, yearId, periodId, SimpleVo.newOne(orgNum, orgId))) {
            return true;
        } else {
            // Loads the organization as a bcm_entitymembertree record by its id.
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            // A null currency, "EC" and "DC" always pass. Any other currency must equal the
            // organization member's own currency number.
            if(currency !=null && !"EC".equals(currency) && !"DC".equals(currency)) {
                if(!currency.equals(dy.getString("currency.number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("折算币不能执行公式取数！", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
            return true;
        }
    }

    private boolean checkAtProcess(boolean unCheck) {
        if(unCheck){
            return true;
        }
        String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if(this.getTemplateModel().isSaveByDim()) {
            // A missing process member passes. Otherwise it must be "EIRpt", but only when the
            // template saves by dimension.
            if(process != null  && !"EIRpt".equals(process)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数！", "AbstractMultiReportPlugin_199", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean checkDimType(DimTypesEnum[] dimTypes,boolean unCheck){
        // The filter completeness check runs before unCheck, so unCheck never skips it.
        if (!checkFilterConditionIsAllFilled()) {
            return false;
        }
        if (unCheck) {
            return true;
        }
        // Stops at the first dimension that fails. That check has already shown its own tip.
        for (DimTypesEnum dimType : dimTypes) {
            if(!checkDim(dimType)){
                return false;
            }
        }
        return true;
    }

    private boolean checkDim(DimTypesEnum dimType){
        String ds = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), dimType.getNumber());
        if(this.getTemplateModel().isSaveByDim() && ds != null) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(this.getModelNumber(), dimType.getNumber(), ds);
            // With model parameter "CM043" on, the MYCOMPANY member "MyCompany" is accepted before
            // the leaf and label test below is applied.
            if(ConfigServiceHelper.getBoolParam(modelId,"CM043")&&DimTypesEnum.MYCOMPANY==dimType&& member != null && "MyCompany".equals(member.getNumber())){
                return true;
            } else if (member != null && (!member.isLeaf()||StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("视点页面维中%s为非明细成员或标签类成员，不允许公式取数！", "AbstractMultiReportPlugin_215", "fi-bcm-formplugin", new Object[0]), dimType.getName()));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

}
