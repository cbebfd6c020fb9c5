/*
 * Drives the edit form for one guide-menu node within a model. It fills the classification combo
 * from the model's template catalogs. When the chosen menu form is a report list, it fills the
 * entry grid with the templates of the chosen catalog and all its sub-catalogs. The page cache
 * holds the state shared between requests: the serialized catalog tree, a snapshot of the grid
 * ("entity"), the ids of removed templates ("delete") and the current business type. On save it
 * validates the input, stamps audit fields and a serial, and rebuilds the grid from the snapshot,
 * flagging removed templates as isdelete instead of dropping them. After saving a new node it
 * writes the node's permission entries, then returns the saved ids and closes.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class GuideMenuEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Key of the classification combo. It also serves as the page-cache key of the serialized
     * catalog map and as the confirm-callback id for a classification change.
     */
    private static String TEMPLATECALOG = "classification";
    /**
     * Font class shown on the icon control when no icon is chosen; beforeDoOperation also stores
     * it in iconurl when that field is empty.
     */
    private static String jichuFontIcon = "kdfont kdfont-jichuziliao";
    /**
     * Operation button new--save
     */
    private static final String getOperationSave() {
        return ResManager.loadKDString("新增保存", "GuideMenuEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Operation button state success
     */
    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功。", "GuideMenuEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Operation button state fail
     */
    private static final String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "GuideMenuEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Loads the template catalogs into the classification combo and caches the parent-to-children map
     */
    private void refreshTemplateCalog() {
        // Only catalogs of the current model whose catalog type is the template-catalog type are
        // offered.
        QFilter filterModel = new QFilter("model", "=", getModelId());
        QFilter typeFilter = new QFilter("catalogtype", "in", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType());
        DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[] { filterModel, typeFilter },
                "name,parent");
        ComboEdit dbCombo = (ComboEdit)this.getView().getControl(TEMPLATECALOG);
        ArrayList<ComboItem> dbInstenceItem = new ArrayList();
        Map<String, List<String>> templateCalogs = new HashMap<>();
        // Each catalog becomes a combo item whose value is its id. The map is keyed by parent id
        // and lists the child ids, so catalogs 10 (parent 0) and 11 (parent 10) give {"0":["10"],
        // "10":["11"]}.
        doc.stream().forEach(catalog -> {
            dbInstenceItem.add(new ComboItem(new LocaleString(catalog.getString("name")),catalog.getString("id")));
            // Reuses the parent's existing child list, or starts a new one the first time that
            // parent is seen.
            List<String> templateCalog = templateCalogs.get(catalog.getString("parent")) != null ? templateCalogs.get(catalog.getString("parent")) :new ArrayList<>();
            templateCalog.add(catalog.getString("id"));
            templateCalogs.put(catalog.getString("parent"),templateCalog);
        });
        // The tree is cached serialized so that getQFList can walk a catalog's subtree in a later
        // request.
        this.getPageCache().put(TEMPLATECALOG, ObjectSerialUtil.toByteSerialized(templateCalogs));
        dbCombo.setComboItems(dbInstenceItem);
    }

    /**
     * Returns an empty map when nothing is cached, so getAllChildren then finds no children and
     * keeps only the starting catalog.
     */
    private Map<String, List<String>> getTemplateCalogs() {
        String serial = this.getPageCache().get(TEMPLATECALOG);
        if(StringUtil.isEmptyString(serial)){
            return new HashMap<>();
        }
        return  (Map<String, List<String>>) ObjectSerialUtil.deSerializedBytes(serial);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        this.addBeforeF7SelectListener("parent");
        this.addClickListeners("vectorap");
    }
    /**
     * Keys whose control is not found on the form are skipped silently.
     */
    private void addBeforeF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }


    /**
     * The classification combo is shown only for these four menu forms. checkClassIsReportList
     * uses three of them to decide whether it is required.
     */
    private boolean checkClassificationPerm() {
        DynamicObject menu = (DynamicObject)this.getValue("menu");
        List<String> perms = Arrays.asList("bcm_report_list", "bcm_report_search", "bcm_cslreport_list", "bcm_cwpreport_list");
        return menu != null && perms.contains(menu.getString("formid"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((Control)beforeF7SelectEvent.getSource()).getKey();
        // The parent picker is limited to menus of the same model, excluding the node being edited
        // (custom param "id") and any node that already has a menu configured.
        if ("parent".equals(key)) {
            QFilter filterModel = new QFilter("model", "=", this.getModelId());
            List<QFilter> qFilterList = new ArrayList();
            qFilterList.add(filterModel);
            qFilterList.add(new QFilter("id", "!=", this.getView().getFormShowParameter().getCustomParam("id")));
            qFilterList.add(new QFilter("menu", "=", ""));
            ((ListShowParameter)beforeF7SelectEvent.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, (String)null));
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_reset".equals(evt.getItemKey())) {
            this.getView().showConfirm(ResManager.loadKDString("确定重置为已选分类的内容？", "GuideMenuEditPlugin_11", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
        } else if ("remove".equals(evt.getItemKey())) {
            int[] rows = this.getSelectRow();
            if (rows == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "GuideMenuEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            this.deleteEntity(rows);
        }

    }

    /**
     * Collects the template ids of the selected rows before removing them and appends them to the
     * cached "delete" list. For example, removing template 5 and later template 7 leaves [5, 7].
     * beforeDoOperation uses this list to flag those templates as isdelete in the snapshot.
     */
    private void deleteEntity(int[] rows) {
        List<Long> templateColls = new ArrayList(rows.length);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");

        for (int row : rows) {
            templateColls.add((Long)(entryentity.get(row)).getDynamicObject("open").get("id"));
        }

        String delete = this.getView().getPageCache().get("delete");
        if (delete != null) {
            List indelete = (List)deSerializedBytes(delete);
            indelete.addAll(templateColls);
            this.getView().getPageCache().put("delete", toByteSerialized(indelete));
        } else {
            this.getView().getPageCache().put("delete", toByteSerialized(templateColls));
        }

        // Rows are removed only after their ids are read, because the indexes refer to the grid as
        // it was before the removal.
        this.getModel().deleteEntryRows("entryentity", rows);
    }

    private int[] getSelectRow() {
        EntryGrid entryentityfi = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryentityfi.getSelectRows();
        // An empty selection is turned into null, which is what itemClick tests for.
        return selectRows != null && selectRows.length > 0 ? selectRows : null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if("vectorap".equals(key)){
            FormShowParameter bsp = new FormShowParameter();
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setFormId("ide_vectorlist");
            bsp.setCloseCallBack(new CloseCallBack(this, "vectorapCallBack"));
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackID = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        Object returnData = closedCallBackEvent.getReturnData();
        // Return data is null when the dialog closes without a choice, and then neither the icon
        // nor iconurl changes.
        if (returnData != null && "vectorapCallBack".equalsIgnoreCase(callBackID)) {
            Vector vector = this.getControl("vectorap");
            Map map = (Map)returnData;
            // A blank choice shows the default icon again and clears iconurl. Any other value is
            // both shown and stored.
            if(StringUtils.isBlank((String)map.get("value"))){
                vector.setFontClass(jichuFontIcon);
                model.setValue("iconurl","");
            }else {
                vector.setFontClass((String) map.get("value"));
                model.setValue("iconurl", (String) map.get("value"));

            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The combo items must exist before binding so that a stored classification id can be
        // shown as its catalog name.
        this.refreshTemplateCalog();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object parent = this.getValue("parent");
        // A node without a parent is treated as id 0, which makes checkParent enable the four
        // report fields.
        this.checkParent(parent == null ? 0L : ((DynamicObject)parent).getLong("id"));
        this.filltempnumber();
        this.getView().setVisible(this.checkClassificationPerm(), TEMPLATECALOG );
        // For the three report-list forms a classification must be chosen; checkToSaveData
        // enforces the same rule on save.
        if(checkClassIsReportList()){
            ComboEdit comboEdit = this.getControl("classification");
            comboEdit.setMustInput(true);
        }
        Vector vector = this.getControl("vectorap");
        // A null iconurl falls back to the default icon class.
        vector.setFontClass( this.getModel().getValue("iconurl") == null?jichuFontIcon:(String)this.getModel().getValue("iconurl"));
    }

    /**
     * Runs inside beginInit/endInit so that its setValue calls do not fire propertyChanged. The
     * snapshot is cached before any row is removed. Rows that are flagged isdelete or have no
     * template are therefore hidden from the grid but kept in the snapshot, and beforeDoOperation
     * rebuilds the saved rows from that snapshot.
     */
    private void filltempnumber() {
        IDataModel model = this.getModel();
        model.beginInit();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        this.getView().getPageCache().put("entity", toByteSerialized(entity));
        List<Integer> delList = new ArrayList();
        int length = entity.size();

        // For rows [A with template T1, B flagged isdelete, C with no template], A gets T1's
        // number in opennumber, and indexes 1 and 2 are collected for removal.
        for(int i = 0; i < length; ++i) {
            DynamicObject open = entity.get(i).getDynamicObject("open");
            if (entity.get(i).getBoolean("isdelete")) {
                delList.add(i);
            } else if (open != null) {
                model.setValue("opennumber", open.getString("number"), i);
            } else {
                delList.add(i);
            }
        }

        int[] arrays = delList.stream().filter((integer) -> {
            return integer != null;
        }).mapToInt((value) -> {
            return value;
        }).toArray();
        // Removal happens after the loop, so the indexes collected against the unchanged grid stay
        // valid.
        this.getModel().deleteEntryRows("entryentity", arrays);
        model.endInit();
        this.getView().updateView("entryentity");
        // Marks the model unchanged so that this clean-up does not count as an edit by the user.
        model.setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshTemplateCalog();
        // A "pid" custom param presets the parent of the new node. It is parsed through its string
        // form, so a number or a numeric string both work.
        if (this.getView().getFormShowParameter().getCustomParam("pid") != null) {
            long pid = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("pid") + "");
            this.getModel().setValue("parent", BusinessDataServiceHelper.loadSingle(pid, "bcm_guidemenu"));
        }

        this.getView().setVisible(this.checkClassificationPerm(), TEMPLATECALOG );
    }

    /**
     * Reads the business type of the parent's entries. A non-empty value sets the result to true
     * and disables the four report fields; id 0 or an empty business type enables them.
     */
    private boolean checkParent(long id) {
        boolean isShow = false;
        if (id != 0L) {
            DynamicObject count = QueryServiceHelper.queryOne("bcm_guidemenu", "entryentity.businesstype", new QFilter[]{new QFilter("id", "=", id)});
            isShow = count != null && !StringUtil.isEmptyString(count.getString("entryentity.businesstype"));
        }

        this.getView().setEnable(!isShow, new String[]{"weavereport","queryreport","cwpreport","mergereport"});
        return isShow;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch(name) {
            // Changing the menu re-evaluates whether the classification is visible and required,
            // and clears any classification already chosen.
            case "menu":
                boolean hasClassificationPerm = this.checkClassificationPerm();
                this.getView().setVisible(hasClassificationPerm, new String[]{"classification"});
                this.setValue("classification", (Object)null);
                ComboEdit comboEdit = this.getControl("classification");
                if(this.checkClassIsReportList()){
                    comboEdit.setMustInput(true);
                }else {
                    comboEdit.setMustInput(false);
                }
                break;
            case "classification":
                // Asks before overwriting the grid; the rebuild happens in confirmCallBack only if
                // the user answers Yes.
                this.getView().showConfirm(ResManager.loadKDString("将覆盖下方表格的内容，是否继续？", "GuideMenuEditPlugin_4", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TEMPLATECALOG, this));
                break;
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // A Yes on either the reset or the classification confirmation rebuilds the grid from the
        // chosen classification. Any other answer leaves the grid unchanged.
        switch(callBackId) {
            case "reset":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.refreshChildMenus();
                }
                // falls through
            case "classification":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.refreshChildMenus();
                }
                break;
            default:
                break;
        }
    }

    private void refreshChildMenus() {
        // The grid is cleared first, so if the menu or the classification is missing the grid ends
        // up empty.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject menu = (DynamicObject)this.getValue("menu");

        Object classification = this.getValue("classification");
        if (menu != null && classification != null && !StringUtil.isEmptyString(classification.toString())) {
            // getQFList runs here before getBusinessType is read on the next line, because
            // getQFList is what caches the business type for this menu form.
            DynamicObjectCollection templateColls = QueryServiceHelper.query("bcm_templateentity", "id,versionnumber,number", this.getQFList(menu.getString("formid"), classification).toArray(new QFilter[0]));
            this.fillDataToEntity(this.getBusinessType(), templateColls);
        }
    }

    /**
     * Adds one row per template. opennumber is read back from the template loaded by setting
     * "open". The grid goes back to page 1, the snapshot is replaced, and the "delete" list is
     * dropped because the new rows replace any earlier removals.
     */
    private void fillDataToEntity(String businesstype, DynamicObjectCollection templateColls) {
        IDataModel model = this.getModel();
        Iterator iterator = templateColls.iterator();

        while(iterator.hasNext()) {
            DynamicObject templateColl = (DynamicObject)iterator.next();
            int index = model.createNewEntryRow("entryentity");
            model.setValue("businesstype", businesstype, index);
            model.setValue("opentype", "bcm_templateentity", index);
            model.setValue("open", templateColl.get("id"), index);
            model.setValue("opennumber", model.getEntryRowEntity("entryentity", index).getDynamicObject("open").get("number"), index);
        }

        EntryGrid entry = (EntryGrid)this.getControl("entryentity");
        entry.setPageIndex(1);

        this.getView().getPageCache().put("entity", toByteSerialized(this.getModel().getEntryEntity("entryentity")));
        this.getView().getPageCache().remove("delete");
    }

    private List<QFilter> getQFList(String formid, Object menu) {
        // The catalogs are reloaded so that the subtree is walked on the current catalog tree, not
        // the one cached at bind time.
        this.refreshTemplateCalog();
        Map<String, List<String>> map = this.getTemplateCalogs();
        List<Long> templatecatalogRange = new ArrayList();
        this.getAllChildren(menu, map, templatecatalogRange);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        // Limits templates to the model, to the catalog subtree collected above and to version
        // number 1.
        qfBuilder.add("templatecatalog", "in", templatecatalogRange);
        qfBuilder.add("versionnumber", "=", 1);
        String businessType = "";
        // bcm_cslreport_list gives business type "4". bcm_report_list adds usage = 1 and gives
        // "1". bcm_report_search excludes template type 2 and gives "2". Any other form, such as
        // bcm_cwpreport_list, adds no filter and leaves the business type empty.
        switch(formid) {
            case "bcm_cslreport_list":
                businessType = "4";
                break;
            case "bcm_report_list":
                qfBuilder.add("usage", "=", "1");
                businessType = "1";
                break;
            case "bcm_report_search":
                qfBuilder.add("templatetype", "!=", "2");
                businessType = "2";
                break;
            default:
                break;
        }

        this.setBusinessType(businessType);
        return qfBuilder.toList();
    }

    /**
     * Adds the starting catalog and then, depth first, each child found in the map. With the map
     * {"0":["10"], "10":["11"]} and start "10" the range becomes [10, 11]. Null, "null" and empty
     * values add nothing. The map is keyed by id strings, so child lookups match a String start
     * value.
     */
    private void getAllChildren(Object menu, Map<String, List<String>> map, List<Long> templatecatalogRange) {
        if (menu != null && !"null".equals(menu + "") && !"".equals(menu + "")) {
            templatecatalogRange.add(LongUtil.toLong(menu));
            List<String> children = map.get(menu);
            if (children != null) {
                Iterator childIterator = children.iterator();

                while(childIterator.hasNext()) {
                    String child = (String)childIterator.next();
                    this.getAllChildren(child, map, templatecatalogRange);
                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // All of this applies only to the Save operation. A non-empty message from checkToSaveData
        // cancels the save and is shown as a tip.
        if(args.getSource() instanceof Save){
            String errormesg = checkToSaveData();
            if(!StringUtil.isEmptyString(errormesg)){
                this.getView().showTipNotification(errormesg);
                args.setCancel(true);
                return;
            }
            IDataModel dataModel = this.getModel();
            if(isAddNew()) {
                long modelId = getModelId();
                dataModel.setValue("model", modelId);
                dataModel.setValue("creator", RequestContext.get().getUserId());
                dataModel.setValue("createtime", TimeServiceHelper.now());
                // Fetches only the highest serial in the model (sorted descending, one row). The
                // new node gets that serial plus one: 8 when the highest is 7, and 1 when the
                // model has no nodes yet.
                DataSet fseq = QueryServiceHelper.queryDataSet("getMaxSerial","bcm_guidemenu","serial,parent.serial",
                        new QFilter[] { new QFilter("model", "=", modelId) },"serial desc",1);
                int fseqNum = 0;
                if(fseq.hasNext()){
                    fseqNum = fseq.next().getInteger("serial");
                }
                // The dataset is closed once the single value has been read.
                fseq.close();
                dataModel.setValue("serial", ++fseqNum);
                dataModel.setValue("number", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));

            }else{
                // Existing nodes only get the modifier and modify time; the creation fields stay
                // as they are.
                dataModel.setValue("modifier", RequestContext.get().getUserId());
                dataModel.setValue("modifytime", TimeServiceHelper.now());
            }
            DynamicObject menu = (DynamicObject) getValue("menu");
            Object classification = getValue("classification");
            // The grid is rebuilt from the cached snapshot, so rows hidden by filltempnumber or
            // removed by the user are saved as well. Templates in the "delete" list are flagged
            // isdelete. For example, snapshot templates [5, 6, 7] with delete [6] are saved with
            // isdelete false, true, false.
            if (menu != null && classification != null && !StringUtil.isEmptyString(classification.toString())) {
                String entity = getView().getPageCache().get("entity");
                String deleteCache = getView().getPageCache().get("delete");
                List<Long> delete = null;
                DynamicObjectCollection tempcoloction = null;
                if (deleteCache != null) {
                    delete = (List) deSerializedBytes(deleteCache);

                }
                if (entity != null) {
                    tempcoloction = (DynamicObjectCollection) deSerializedBytes(entity);
                }
                if (delete != null && delete.size() > 0 && tempcoloction != null) {
                    Iterator entryIterator = tempcoloction.iterator();
                    while (entryIterator.hasNext()) {
                        DynamicObject obj = (DynamicObject) entryIterator.next();
                        if (obj.getDynamicObject("open") != null && delete.contains(obj.getDynamicObject("open").get("id"))) {
                            obj.set("isdelete", true);
                        }
                    }
                }
                this.fillEntity(tempcoloction);
            }
            // The classification defaults to -1 and the icon to the default class, but only when
            // they are empty.
            this.initDefaultValue(TEMPLATECALOG, -1);
            this.initDefaultValue("iconurl", jichuFontIcon);
        }
    }

    /**
     * The grid is always cleared. A null snapshot leaves it empty, and snapshot rows without a
     * template are skipped; every other row is copied with its business type, template, number and
     * isdelete flag.
     */
    private void fillEntity(DynamicObjectCollection tempcoloction) {
        this.getModel().deleteEntryData("entryentity");
        IDataModel model = this.getModel();
        if (tempcoloction != null) {
            Iterator iterator = tempcoloction.iterator();

            while(iterator.hasNext()) {
                DynamicObject templateColl = (DynamicObject)iterator.next();
                if (templateColl.getDynamicObject("open") != null) {
                    int index = model.createNewEntryRow("entryentity");
                    model.setValue("businesstype", templateColl.get("businesstype"), index);
                    model.setValue("opentype", "bcm_templateentity", index);
                    model.setValue("open", templateColl.getDynamicObject("open").get("id"), index);
                    model.setValue("opennumber", templateColl.get("opennumber"), index);
                    model.setValue("isdelete", templateColl.getBoolean("isdelete"), index);
                }
            }
        }

    }

    /**
     * Both null and an empty string count as unset. The value is written inside beginInit/endInit
     * so that no change event fires.
     */
    private void initDefaultValue(String key, Object value) {
        IDataModel dataModel = this.getModel();
        if (dataModel.getValue(key) == null || StringUtil.isEmptyString("" + dataModel.getValue(key))) {
            dataModel.beginInit();
            dataModel.setValue(key, value);
            dataModel.endInit();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After any successful save the saved ids go back to the parent form and this form closes.
        // Only a new node also gets its permission record written first.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            if (isAddNew()) {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObject parent = dataEntity.getDynamicObject("parent");
                // The permission record is loaded with the same primary key as the saved menu
                // node.
                DynamicObject guidePerm = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),"bcm_guidemenuperm");
                DynamicObjectCollection dynamicObjectCollection = guidePerm.getDynamicObjectCollection("guidepermentry");
                // A child node takes a clone of its parent's permission entries. A top-level node
                // gets a single bos_user entry for the current user.
                if (!Objects.isNull(parent)) {
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(),
                            "bcm_guidemenuperm");
                    DynamicObject clone = (DynamicObject) OrmUtils.clone(loadSingle,false,true);
                    dynamicObjectCollection.addAll(clone.getDynamicObjectCollection("guidepermentry"));
                }else{
                    DynamicObject perm = new DynamicObject(dynamicObjectCollection.getDynamicObjectType());
                    perm.set("etype","bos_user");
                    perm.set("eusers", RequestContext.get().getUserId());
                    dynamicObjectCollection.add(perm);
                    guidePerm.set("guidepermentry", dynamicObjectCollection);
                }

                SaveServiceHelper.save(guidePerm.getDynamicObjectType(), new Object[] { guidePerm });

                // A success entry is written to the operation log only when a new node is created.
                this.writeOperationLog(getOperationSave(), getOperationStstusSuccess());
            }
            this.getView().returnDataToParent(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds());
            this.getView().close();
        }
   }

    /**
     * Returns an empty string when every check passes, otherwise the first failing message. The
     * checks run in order: name, classification, parent level, parent menu, children. A
     * classification that is empty, "null" or the -1 default is treated as not chosen.
     */
    private String  checkToSaveData() {
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");
        if (!name.isEmpty() && !StringUtil.isEmptyString(name.getLocaleValue())) {
            if(checkClassIsReportList()){
                String classification = String.valueOf(getModel().getValue("classification"));
                if(classification.isEmpty()||StringUtil.isEmptyString(classification)||"null".equals(classification)||Long.parseLong(classification) == -1L){
                    return ResManager.loadKDString("分类未选择。", "GuideMenuEditPlugin_9", "fi-bcm-formplugin", new Object[0]);
                }
            }

            // Level rule for the parent: with the chain A > B > C, choosing B as parent is allowed
            // because B's grandparent is 0. Choosing C is rejected because both C's parent B and
            // its grandparent A are set, which would make the new node a fourth level.
            long parent_id = (Long)this.getModel().getValue("parent_id");
            if (parent_id != 0L) {
                DynamicObject count = QueryServiceHelper.queryOne("bcm_guidemenu", "menu,parent,parent.parent", new QFilter[]{new QFilter("id", "=", parent_id)});
                if (!StringUtil.equals("0", count.getString("parent")) && !StringUtil.equals("0", count.getString("parent.parent"))) {
                    return ResManager.loadKDString("不可创建四级菜单。", "GuideMenuEditPlugin_6", "fi-bcm-formplugin", new Object[0]);
                }

                // A node that already has a menu configured cannot take children.
                if (!StringUtil.isEmptyString(count.getString("menu"))) {
                    return ResManager.loadKDString("已经配置菜单的节点不能作为父节点。", "GuideMenuEditPlugin_7", "fi-bcm-formplugin", new Object[0]);
                }
            }

            // An existing node that has children in this model cannot be given a menu.
            if (this.getModel().getValue("menu") != null && LongUtil.toLong(this.getModel().getValue("id")) != 0L) {
                boolean exists = QueryServiceHelper.exists("bcm_guidemenu", new QFilter[]{new QFilter("parent_id", "=", this.getModel().getValue("id")), new QFilter("model", "=", this.getModelId())});
                if (exists) {
                    return ResManager.loadKDString("非明细节点不可设置菜单。", "GuideMenuEditPlugin_8", "fi-bcm-formplugin", new Object[0]);
                }
            }
            return "";
        } else {
            return ResManager.loadKDString("名称未填写。", "GuideMenuEditPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
    }

    /**
     * Same forms as checkClassificationPerm except bcm_cwpreport_list, for which the
     * classification is shown but not required.
     */
    private boolean checkClassIsReportList() {
        DynamicObject menu = (DynamicObject)this.getValue("menu");
        List<String> perms = Arrays.asList("bcm_report_list", "bcm_report_search", "bcm_cslreport_list");
        return menu != null && perms.contains(menu.getString("formid"));
    }

    private void setBusinessType(String businesstype) {
        this.getPageCache().remove("businesstype");
        this.getPageCache().put("businesstype", businesstype);
    }

    private String getBusinessType() {
        return this.getPageCache().get("businesstype");
    }

    private boolean isAddNew() {
        // Id 0 in the "id" custom param marks a new node. The value is parsed through its string
        // form.
        long id = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("id") + "");
        return id == 0L;
    }

    @Override
    public long getModelId() {
        // The model id comes from the "model" custom param passed when the form is opened.
        return  (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }
}
