/*
 * Shows a dialog with one member picker per model dimension whose member entity is one of six
 * member-tree entities, and on OK returns to the caller a map from each dimension number to the
 * picked member number. After new data is created, the field panel is built and pushed to the
 * view, and its field keys are cached as "f7MapFields". Matching basedata properties are added to
 * a cloned entity type, and initialize re-adds them from that cache on later requests. Each field
 * key is "<member entity>_<dimension number>" in lower case, and the picker setup, the callback
 * and the defaults all split or rebuild keys this way.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

public class LinkageDimSelect extends AbstractBaseFormPlugin {
    /**
     * Page cache key for the JSON map from lower-cased dimension number to dimension id, which
     * onGetControl reads.
     */
    private static final String f7MapCACHEKEY = "f7KeyValueMap";
    private static final String f7KeyPrefix = "bcm_";
    /**
     * Page cache key for the byte-serialized map from field key to "name|number", which the OK
     * handler reads.
     */
    private static final String f7FieldsKey = "f7FieldsKey";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
        // On the first request the page cache is still empty, so this returns at once; on later
        // requests it re-registers the fields built in initPage.
        bindCtrlMapping();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The caller must pass modelId as a Long; if it is missing, toString throws before the
        // page is built.
        Long modelId = (Long) fsp.getCustomParam("modelId");
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        initPage();
    }

    /**
     * The order matters: building the panel fills "f7MapFields", bindCtrlMapping then adds a
     * property for each key, and setValue in the default step works only once those properties
     * exist.
     */
    private void initPage() {
        initPageViewPanel();//初始化页面模块
        bindCtrlMapping();

        initDefaultFirstMemberFromModel();
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * Reads the ';'-joined field keys from the page cache and adds each one as a basedata F7
     * property to the form's main entity type and panel. Its entity is the member-tree entity
     * taken from the key.
     */
    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)){
            return;
        }
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            // Keys that are already properties are skipped, so calling this from both initialize
            // and initPage adds each field only once.
            if (!props.containsKey(field)){
                DataEntityUtils.addBasedataF7ToMainEntity((Container) (Object) this.getControl("fieldsetpanelap"), mainEntityType,
                        field, unpackEntityNumber(field), getModel(), getView());
            }
        }
    }

    /**
     * Drops everything from the last underscore on, e.g. "bcm_icmembertree_d1" gives
     * "bcm_icmembertree"; splitDimNumByF7key returns the "d1" part.
     */
    private String unpackEntityNumber(String f7Key) {
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    private void initPageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        // The panel items are filled before createControl, so the control metadata sent to the
        // view already holds every picker.
        addF7Items((ContainerAp) fieldsetpanelap);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only generated picker keys are recorded; every accepted member entity name starts
            // with "bcm_".
            if (ap.getKey().startsWith(f7KeyPrefix)){
                sb.append(ap.getKey()).append(';');
            }
        }
        // Removes the trailing ';'. With no qualifying dimension the cached value is the empty
        // string, so bindCtrlMapping returns early.
        if (sb.length()>0){
            sb.deleteCharAt(sb.length()-1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
        this.getView().updateView("fieldsetpanelap");
    }

    /**
     * 动态添加字段
     * @param pageviewpanel
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel){
        BasedataField basedata = null;
        Map<String,Object> f7KeyValueMap = new HashMap<>();
        // One field is built per dimension row returned for the current model id.
        DynamicObjectCollection dimensionBaseInfos = QueryDimensionServiceHelper.getDimensionBaseInfos(this.getModelId());
        Map<String, String> f7Fields = new HashMap<>();
        for (DynamicObject dy : dimensionBaseInfos) {
            String membermodel = dy.getString("membermodel");
            // Rows whose member model is not one of these six member-tree entities get no field.
            if (!"bcm_accountmembertree".equals(membermodel) && !"bcm_changetypemembertree".equals(membermodel)
                    && !"bcm_icmembertree".equals(membermodel) && !"bcm_userdefinedmembertree".equals(membermodel)
                    && !"bcm_mycompanymembertree".equals(membermodel) && !"bcm_audittrialmembertree".equals(membermodel)
            ){
                continue;
            }
            EntryFieldAp f7Field = new EntryFieldAp();

            basedata = new BasedataField();
            basedata.setViewDetail(false);

            f7Field.setName(new LocaleString(dy.getString("name")));
            // Lower-cased with Locale.ENGLISH so the key does not depend on the server's default
            // locale, e.g. "bcm_icmembertree" with number "D1" gives "bcm_icmembertree_d1".
            String f7key = (membermodel+'_'+dy.getString("number")).toLowerCase(Locale.ENGLISH);
            // The label keeps the original case of the number, and the OK handler later splits it
            // at '|' to get the name for the tip and the number for the result key.
            f7Fields.put(f7key, dy.getString("name")+'|'+dy.getString("number"));
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("h");
            f7Field.setField((Field)basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            f7Field.setQuickAddNew(false);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);

            // Setting both key and base entity to the member model makes the picker list records
            // of that member-tree entity.
            basedata.setKey(membermodel);
            basedata.setBaseEntityId(membermodel);
            f7Field.setField((Field)basedata);
            // The id map is keyed by the lower-cased number taken back out of the key, which is
            // the form onGetControl looks up.
            f7KeyValueMap.put(splitDimNumByF7key(f7key), dy.getLong("id"));
            pageviewpanel.getItems().add(f7Field);
        }
        // The id map is stored as JSON while the label map is byte-serialized; each reader must
        // use the matching decoder.
        this.getPageCache().put(f7MapCACHEKEY, SerializationUtils.toJsonString(f7KeyValueMap));
        this.getPageCache().put(f7FieldsKey, toByteSerialized(f7Fields));
    }

    private String splitDimNumByF7key(String f7key) {
        return f7key.substring(f7key.lastIndexOf('_')+1);
    }

    /**
     * 初始化默认成员
     */
    private void initDefaultFirstMemberFromModel(){
        // defaultDim is optional; when present it is a byte-serialized list of maps carrying
        // membermodel, dimNum, id, number, isleaf and name.
        String defaultDim = (String)this.getView().getFormShowParameter().getCustomParam("defaultDim");
        if (defaultDim != null){
            List<Map<String,Object>> list = (List<Map<String, Object>>) deSerializedBytes(defaultDim);
            for (Map<String, Object> member : list) {
                String entityNum = member.get("membermodel").toString();
                // Rebuilds the field key the same way addF7Items does, so the default lands on the
                // matching picker.
                String actionId = sugarF7Key(entityNum, member.get("dimNum").toString());
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);

                memberDyna.set("id", member.get("id"));
                memberDyna.set("number", member.get("number"));
                // A leaf member shows its own name; a non-leaf one shows the localized text "all
                // lower-level detail members of <name>".
                String textValue = (boolean)member.get("isleaf")?member.get("name").toString():String.format(ResManager.loadKDString("%s的所有下级明细成员", "LinkageDimSelect_0", FI_BCM_FORMPLUGIN, new Object[0]), member.get("name"));
                memberDyna.set("name", textValue);

                this.getModel().setValue(actionId, memberDyna);
                this.getView().updateView(actionId);
            }
        }
    }

    /**
     * 组装维度成员F7＋维度
     */
    @Override
    protected String sugarF7Key(String memberEntityNumber, String dimNumber){
        // Must stay in step with the key built in addF7Items, or defaults will target fields that
        // do not exist.
        return (memberEntityNumber+'_'+dimNumber).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Only the generated picker fields get the custom member selector; other controls keep the
        // base behaviour.
        if (ctrlKey.startsWith(f7KeyPrefix)){
            String dimNum = splitDimNumByF7key(ctrlKey);
            long dimId = 0l;
            Map<String,Object> f7map = SerializationUtils.fromJsonString(this.getPageCache().get(f7MapCACHEKEY), Map.class);
            // String.valueOf turns a missing entry into "null", which parseLong rejects with
            // NumberFormatException. The check below catches only a stored zero.
            dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));

            if (dimId == 0l){
                throw new KDBizException("not found dimension number ->"+dimNum);
            }

            // Change-type fields use the leaf-only picker type, and every other dimension uses the
            // common type.
            SingleF7TypeEnum f7Type = ctrlKey.contains("changetype") ? SingleF7TypeEnum.LEAF : SingleF7TypeEnum.COMMON;
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), dimId, ctrlKey, this,false, f7Type);
            sf7.setCallBackClassName(this.getClass().getName());
            sf7.setF7title(ResManager.loadKDString("成员选择", "LinkageDimSelect_1", FI_BCM_FORMPLUGIN, new Object[0]));
            // Members are limited to this dimension; change type adds leaf-only, and audit trial
            // excludes data sources 1, 5 and 4 and keeps non-leaf members only.
            QFBuilder qfBuilder = new QFBuilder("dimension", QCP.equals, dimId);
            if (ctrlKey.contains("changetype")) {
                qfBuilder.add("isleaf", QCP.equals, true);
            }
            if (ctrlKey.contains("audittrial")) {
                sf7.setCustomFilter(new QFilter("datasource", "not in", new String[]{"1", "5", "4"}));
                qfBuilder.add("datasource", "not in", new String[]{"1", "5", "4"});
                qfBuilder.add("isleaf", QCP.equals, false);
            }
            sf7.setQFilters(qfBuilder.toList());
            e.setControl(sf7);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id is the picker's field key, and every generated key starts with "bcm".
        if (actionId.startsWith("bcm")) {
            DynamicObject dy = (DynamicObject) closedCallBackEvent.getReturnData();
            if (dy != null) {
                String textValue;
                // Uses the same leaf and non-leaf label rule as the defaults, so a picked member
                // and a default member read alike.
                if (dy.getBoolean("isleaf")) {
                    textValue = dy.getString("name");
                } else {
                    textValue = String.format(ResManager.loadKDString("%s的所有下级明细成员", "LinkageDimSelect_0", FI_BCM_FORMPLUGIN, new Object[0]), dy.getString("name"));
                }

                // The new object's entity is the member-tree entity taken from the key before its
                // last underscore.
                DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(actionId.substring(0, actionId.lastIndexOf('_')));
                memberDyna.set("id", dy.getLong("id"));
                memberDyna.set("name", textValue);
                memberDyna.set("number", dy.getString("number"));
                memberDyna.set("isleaf", dy.getBoolean("isleaf"));

                this.getModel().setValue(actionId, memberDyna);
                this.getView().updateView(actionId);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        if (key.equals("btnok")) {
            // Reads the label map from the page cache, so this works only after addF7Items has run
            // on this page.
            Map<String, String> f7Fields = (Map<String, String>)deSerializedBytes(this.getPageCache().get("f7FieldsKey"));
            Map<String, String> showDimmembers = new HashMap<>(16);
            // HashMap iteration has no fixed order, so when several pickers are empty, which one
            // is named in the tip is not fixed.
            for (Map.Entry<String, String> entry : f7Fields.entrySet()) {
                DynamicObject dy = (DynamicObject) this.getModel().getValue(entry.getKey());
                String[] nameAndNumber = entry.getValue().split("\\|");
                // Stops at the first empty picker, shows "Please select <name>." and returns
                // nothing to the parent.
                if (dy == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择", "LinkageDimSelect_2",
                            FI_BCM_FORMPLUGIN, new Object[0]).concat(nameAndNumber[0]).concat("。"));
                    return;
                }
                // The result is keyed by the original-case dimension number from the label and
                // holds the picked member's number.
                showDimmembers.put(nameAndNumber[1], dy.getString("number"));
            }
            getView().returnDataToParent(showDimmembers);
            this.getView().close();
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Hands the form a clone, so the properties added per dimension go onto this copy and
            // not onto the entity type object the event supplied.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }
}
