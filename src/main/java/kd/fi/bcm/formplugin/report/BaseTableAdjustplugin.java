/*
 * Base form plugin for table-adjustment pages. At initialize it finds which AuditTrail member, and
 * its name, adjustments are written to, and caches the member number in the page cache. It gives
 * each form a cloned entity type, so F7 fields added later go into this form's copy. Subclasses
 * pass a map of dimension member models to dimension objects: initNewStylePageViewPanel builds a
 * panel with one locked F7 field per dimension, and bindCtrlMapping adds the matching base-data
 * properties to the entity type. The remaining helpers map Process and AuditTrail members and
 * names to their adjustment values.
 */
package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.container.Container;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.collections.MapUtils;

public class BaseTableAdjustplugin extends AbstractBaseFormPlugin implements DynamicPage {

    protected static final String FIELD_SET_PANEL = "fieldsetpanelap";
    protected static final String MEMBERMODEL = "membermodel";
    protected static final String NUMBER = "number";
    protected static final String ENTRYENTITY = "entryentity";

    /**
     * Page-cache key under which the resolved adjustment AuditTrail member number is stored.
     */
    protected static String ADJUST_AT_MEM = "adjustAtMem";
    protected static String SELECTCELL = "selectDimCell";

    /**
     * Defaults to CWP and its name until initialize replaces both with the resolved values.
     */
    protected String adjAtMem = "CWP";
    protected String adjAtName = ResManager.loadKDString("底稿式", "DimensionServiceHelper_5", "fi-bcm-business");

    @Override

    public void initialize() {

        super.initialize();
        // Reads the datasource of the CWP AuditTrail member in the form's model, which decides
        // whether CWP itself is the adjustment member.
        String datasource = getAuditDatasource("CWP");

        String cube = (String) this.getView().getFormShowParameter().getCustomParam("cube");
        Pair<String, String> adjAtNumAndName = getAdjAtMemString(cube, datasource);
        adjAtMem = adjAtNumAndName.p1;
        adjAtName = adjAtNumAndName.p2;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_save");
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {

            // Each form works on its own copy of the original entity type, so properties added by
            // bindCtrlMapping change only this copy.
            e.setNewEntityType(
                    (MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {

            // The checked clone exception is rethrown unchecked, so opening the form fails.
            throw new RuntimeException(ex);
        }
    }

    protected Pair<String, String> getAdjAtMemString(String cube, String datasource) {
        String adjAtMem = "CWP";
        String adjAtName = ResManager.loadKDString("底稿式", "DimensionServiceHelper_5", "fi-bcm-business");
        // CWP is kept when its datasource is table adjustment. Otherwise the children of ADJE with
        // the table-adjustment datasource are queried, ordered by dseq and limited to one, so the
        // lowest-sequence child wins.
        if (!DataSourceEnum.TABLEADJUSTMENT.index.equals(datasource)) {
            // 调整维成员可能定义了多个,取序号最小的非报表(来源=表格调整)值
            Long adjeId = MemberReader.findMemberByNumber(cube, "AuditTrail", "ADJE").getId();
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("parent", "=", adjeId);
            qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
            DynamicObjectCollection atNums = QueryServiceHelper.query("bcm_audittrialmembertree", "number, name",
                    qfBuilder.toArray(), "dseq", 1);
            // Requires at least one matching child under ADJE for get(0) to return a row.
            adjAtMem = atNums.get(0).getString("number");
            adjAtName = atNums.get(0).getString("name");

        }
        // Caches the member number even when CWP is kept, so the page always has a value under
        // this key.
        this.getView().getPageCache().put(ADJUST_AT_MEM, adjAtMem);
        return new Pair<String, String>(adjAtMem, adjAtName);
    }

    protected String getAuditDatasource(String number) {
        // The model custom parameter must be a Long, and a CWP member must exist in that model for
        // queryOne to return a row.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "=", number);
        return QueryServiceHelper.queryOne("bcm_audittrialmembertree", "datasource", qFilter.toArray())
                .getString("datasource");

    }

    protected void initNewStylePageViewPanel(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        // The panel is built as metadata, filled with F7 fields, and then pushed to the view as a
        // replacement for the existing FIELD_SET_PANEL control.
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey(FIELD_SET_PANEL);
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "TableAdjustPlugin_4",
                "fi-bcm-formplugin", new Object[0])));
        fieldsetpanelap.setOverflow("visible");
        addF7Items(fieldsetpanelap, commonDimModelNum2dimDy);
        this.getView().updateControlMetadata(FIELD_SET_PANEL, fieldsetpanelap.createControl());
    }

    protected void addF7Items(FlexPanelAp flexPanelAp, Map<String, DynamicObject> commonDimModelNum2dimDy) {
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (Map.Entry<String, DynamicObject> entry : commonDimModelNum2dimDy.entrySet()) {
            String membermodel = entry.getKey();
            // Dimensions whose F7 key is already a property of the entity type are skipped, so
            // repeated calls do not add the same field twice.
            String membermodelFieldKdy = sugarF7Key(membermodel, entry.getValue().getString(NUMBER));
            if (props.contains(membermodelFieldKdy)) {
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            BasedataField basedata = new BasedataField();
            f7Field.setName(new LocaleString(entry.getValue().getString("name")));
            f7Field.setLabelDirection("h");
            f7Field.setKey(membermodelFieldKdy);
            // Locked in new, edit and view states, so these fields only display the chosen member.
            f7Field.setLock("new,edit,view");
            initEntryFieldStyle(f7Field);
            // The base-data field and its display element share one key, which bindCtrlMapping
            // uses to register the property.
            basedata.setKey(membermodelFieldKdy);
            f7Field.setField(basedata);
            flexPanelAp.getItems().add(f7Field);
        }

    }

    protected void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setLabelWidth(new LocaleString("60px"));
        f7Field.setWidth(new LocaleString("200px"));
        f7Field.setStyle(this.getDefaultStyle());
    }

    protected Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Adds a base-data property for each dimension not yet on the entity type, using the same key
     * as addF7Items but lowercased, and binds it to FIELD_SET_PANEL.
     */
    protected void bindCtrlMapping(Map<String, DynamicObject> commonDimModelNum2dimDy) {
        if (MapUtils.isNotEmpty(commonDimModelNum2dimDy)) {
            MainEntityType mainEntityType = getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            commonDimModelNum2dimDy.forEach((dimModelNum, dim) -> {
                String f7Key = sugarF7Key(dimModelNum, dim.getString(NUMBER));
                if (props.contains(f7Key)) {
                    return;
                }
                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl(FIELD_SET_PANEL),
                        mainEntityType, f7Key.toLowerCase(Locale.ENGLISH), dimModelNum, getModel(), getView());
            });
        }

    }

    protected TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle,
                                                    boolean lock) {
        // The element starts with an empty third argument, so callers set its content later.
        TextEditElement textEditElement = new TextEditElement(name, sign, "");
        textEditElement.setEditStyle(editStyle);
        textEditElement.setWidth(width);
        // Locking covers the new, edit and view states together.
        if (lock) {
            textEditElement.setLock("new,edit,view");
        }
        textEditElement.setFieldTextAlign("center");
        textEditElement.setTextAlign("center");
        return textEditElement;
    }

    /**
     * Process members EIRpt, ERpt, IRpt and Rpt, matched without regard to case, become RAdj, and
     * any AuditTrail member becomes adjustAtMem. For example, ("process", "erpt") gives "RAdj",
     * while other dimensions keep their member.
     */
    protected String dealProcessAndAudit(String dim, String mem, String adjustAtMem) {
        if ("Process".equalsIgnoreCase(dim)
                && ("EIRpt".equalsIgnoreCase(mem) || "ERpt".equalsIgnoreCase(mem) || "IRpt".equalsIgnoreCase(mem)
                || "Rpt".equalsIgnoreCase(mem))) {
            mem = "RAdj";
        } else if ("AuditTrail".equalsIgnoreCase(dim)) {
            mem = adjustAtMem;
        }
        return mem;
    }

    /**
     * Matching here is case-sensitive but accepts either the member-tree entity name or the
     * dimension number. Any Process member's name becomes the RPTLEAF adjustment-type name, and
     * any AuditTrail name becomes adjAtName.
     */
    protected String dealProcessAndAuditname(String dim, String adjAtName, String name) {
        if ("bcm_processmembertree".equals(dim) || "Process".equals(dim)
                ) {
            name = AdjustTypeEnum.RPTLEAF.getName();
        }
        if ("bcm_audittrialmembertree".equals(dim) || "AuditTrail".equals(dim)
                ) {
            name = adjAtName;
        }
        return name;
    }

}
