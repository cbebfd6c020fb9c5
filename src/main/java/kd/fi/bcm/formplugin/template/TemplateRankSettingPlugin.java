/*
 * Lets the user arrange the row and column dimensions of one template area by dragging dimension
 * text controls between a row panel and a column panel. The ordered key lists ("bcm_" plus the
 * lower-cased dimension number) and the key-to-name and key-to-sequence maps live in the page
 * cache. They are seeded either from the template area's existing row and column entries or from
 * the template's rank dimensions. Each rebuild first pushes the panel layout to the client through
 * updateControlMetadata, then bindCtrlMapping adds matching text fields and fills them with
 * dimension names. Drop events move keys between the lists and rebuild both panels. A successful
 * confirm writes the lists back into the area's AreaRangeEntry and then closes, returns the model
 * to the parent, or asks for confirmation.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 模板区域行列维度设置插件，支持拖拽调整行列维
 */

public class TemplateRankSettingPlugin extends AbstractTemplateBasePlugin {

    /**
     * ROW and COL serve as the page-cache keys of the two key lists and as prefixes: ROW +
     * "Fields" holds the field list, and ROW + "panel" equals ROW_PANEL, which
     * bindCtrlMapping(String) relies on to find its container.
     */
    private static final String ROW = "row";// 缓存中行维度编码
    private static final String COL = "col";// 缓存中列维度编码
    private static final String ROW_PANEL = "rowpanel";// 拖拽区行panel
    private static final String COL_PANEL = "colpanel";// 拖拽区列panel
    private static final String ALL_NAME = "map";// 缓存中维度编码对应的维度名称的Map
    private static final String ALL_SEQ = "seq";// 缓存中维度编码对应的维度序号的Map
    private static final String NUMBER = "number";// 维度编码字段
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Runs on every request of the page, so bindCtrlMapping re-adds the dynamic fields listed in
     * the cache to the freshly obtained entity type; on the first request the cache is still empty
     * and it adds nothing.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_confirm", "btn_cancel");
        // 绑定维度拖拽区域的显示控件
        this.bindCtrlMapping();
    }

    /**
     * The two load calls fill the cached lists and the "rowFields"/"colFields" strings and push
     * the panel layouts. Only after that can bindCtrlMapping create the fields and write the
     * names, because it reads those cached strings.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 加载维度成员填充区域
        this.loadColEntry(template);
        this.loadRowEntry(template);

        // 绑定维度拖拽区域的显示控件
        this.bindCtrlMapping();

        // 设置可拖拽区域
        this.getControl(ROW_PANEL).setDroppable(true);
        // Both panels accept drops so a key can be dropped on an empty panel area, which
        // interChange treats as appending to that panel's list.
        this.getControl(COL_PANEL).setDroppable(true);

        // 设置说明信息
        this.getModel().setValue("textareafield", ResManager.loadKDString("行维或列维多于一个维度时，可以通过在Excel中按“维度简码1@维度成员编码1,维度简码2@维度成员编码2,......”格式整理好后粘贴到相应单元格中，系统会自动识别填充好成员组合，如：“A@6001.01,CT@YTD”，识别成功后将显示为“[科目!主营业务收入|6001.01;变动类型!本年累计|YTD]”",
                "TemplateRankSettingPlugin_2", FI_BCM_FORMPLUGIN));

    }

    /**
     * 按缓存的字段列表在对应面板中创建维度控件
     */
    private void bindCtrlMapping(String item) {
        // item is ROW or COL; the cached value is the semicolon-joined key list written by
        // loadRowEntry or loadColEntry, and an empty or absent value leaves the panel without
        // dynamic fields.
        String mapFields = getPageCache().get(item + "Fields");
        if (StringUtils.isEmpty(mapFields)) {
            return;
        }
        String[] fields = mapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        // The form and entity runtime metadata are looked up from the entity type's name so that
        // each new text field can be registered in the entity metadata as well as in the entity
        // type.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(),
                MetaCategory.Entity);
        // 对卡片对应的控件以及其内容进行填充
        for (String sign : fields) {
            // For each key this adds a text property, a text field and a runtime control inside
            // the panel; the model value is then set to the cached dimension name, which is what
            // the user sees in the control.
            this.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, sign,
                    this.getModel(), this.getView());
            this.getModel().setValue(sign, this.getNameMap().get(sign));
            this.getControl(sign).setDraggable(true);
            this.getControl(sign).setDroppable(true);
        }
    }

    /**
     * Row fields are bound before column fields; each call reads only its own cached field list.
     */
    private void bindCtrlMapping() {
        this.bindCtrlMapping(ROW);
        this.bindCtrlMapping(COL);
    }

    /**
     * 使用原实体类型的副本作为新的实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The page works on a clone of the original entity type, and addTextFieldToMainEntity adds
        // its dynamic text properties to the type the model returns; a clone failure is rethrown
        // as an unchecked exception.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 拖拽中的Item构设成控件Control，拖拽显示效果
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The platform asks for controls by key; dynamic dimension keys have no design-time
        // control, so for them a TextEdit bound to the current model and view is built on demand
        // with drag and drop enabled. Other keys are left to the default lookup.
        final String ctrlKey = e.getKey();

        // 动态维度控件以bcm_为前缀
        if (ctrlKey.startsWith("bcm_")) {
            final TextEdit edit = new TextEdit();

            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.setDraggable(true);
            edit.setDroppable(true);

            e.setControl(edit);
        }
    }

    /**
     * 加载行维度成员填充区域，设置item所在位置。区域支持上下拖拽位置。
     *
     * @param template
     *            模板对象
     */
    private void loadRowEntry(TemplateModel template) {
        // Gets the row key list (computing and caching it on first use), sends a row panel
        // containing one locked text item per key, and caches the keys joined by ';'. For example,
        // keys bcm_a and bcm_ct give "bcm_a;bcm_ct"; an empty list gives "" and an empty panel.
        List<String> row = this.getRowEntry();

        FlexPanelAp rowpanel = new FlexPanelAp();
        rowpanel.setKey(ROW_PANEL);
        if (!row.isEmpty()) {
            this.addItems(rowpanel, row);
        }

        // The panel layout must reach the client before bindCtrlMapping adds runtime controls into
        // that panel.
        this.updateControlMetadata(ROW_PANEL, rowpanel.createControl());

        StringBuilder sb = new StringBuilder();
        for (String string : row) {
            sb.append(string).append(';');
        }

        // Drops the trailing ';' appended after the last key, and only when at least one key was
        // appended.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("rowFields", sb.toString());
    }

    /**
     * 加载列维度成员填充区域，设置item所在位置。区域支持上下拖拽位置。
     *
     * @param template
     *            模板对象
     */
    private void loadColEntry(TemplateModel template) {
        // Mirrors loadRowEntry for the column side, writing the column panel and the "colFields"
        // cache entry.
        List<String> col = this.getColEntry();// 当前维度区域成员list（先初始化）

        FlexPanelAp colpanel = new FlexPanelAp();
        colpanel.setKey(COL_PANEL);
        if (!col.isEmpty()) {
            this.addItems(colpanel, col);
        }
        this.updateControlMetadata(COL_PANEL, colpanel.createControl());

        StringBuilder sb = new StringBuilder();
        for (String string : col) {
            sb.append(string).append(';');
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("colFields", sb.toString());
    }

    /**
     * 行维度Item信息填充缓存
     *
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> getRowEntry() {
        // The list is computed only while the cache has no "row" entry; afterwards the cached
        // list, which interChange updates, is returned as is. Building it also adds the name and
        // dseq of each row key to the shared name and sequence maps and writes both maps back,
        // since getNameMap and getSeqMap return deserialized objects.
        if (this.getPageCache().get(ROW) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            List<String> list = new ArrayList<>();
            AreaRangeEntry areaEntry = null;
            List<DynamicObject> rank = this.getRankDim();// 拖拽维度成员

            // An area counts as already configured only when its range matches the area parameter
            // and it has at least one row or column entry; a matching area without entries is
            // treated like a new one.
            for (AreaRangeEntry area : this.getTemplateModel().getAreaRangeEntries()) {
                if (area.getAreaRange().equals(this.getArea())
                        && (area.getRowDimEntries().size() > 0 || area.getColDimEntries().size() > 0)) {
                    areaEntry = area;
                    break;
                }
            }
            // For a new area the first rank dimension becomes the only row dimension, so the rank
            // list is expected to hold at least one dimension. The value stored in the sequence
            // map is the dimension's dseq looked up by model id and number.
            if (areaEntry == null) {
                // 找不到对应区域，说明是新增的区域设置行维（第一个维度）
                DynamicObject obj = rank.get(0);
                list.add(
                        "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH));
                map.put(
                        "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH),
                        obj.getString("name"));
                seq.put(
                        "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH),
                        QueryDimensionServiceHelper
                                .getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString(NUMBER))
                                .getString("dseq"));
            } else {
                // 存在，将查到的行维加入到行维的list
                for (RowDimensionEntry rowDimension : areaEntry.getRowDimEntries()) {
                    // For a configured area the keys keep the order of the saved row entries; for
                    // example, a dimension number "CT" becomes key "bcm_ct".
                    list.add("bcm_"
                            + rowDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
                    map.put(
                            "bcm_"
                                    + rowDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                            rowDimension.getDimension().getName());
                    seq.put(
                            "bcm_"
                                    + rowDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                            QueryDimensionServiceHelper
                                    .getMsgByNumber(this.getTemplateModel().getModelId(),
                                            rowDimension.getDimension().getNumber())
                                    .getString("dseq"));
                }
            }
            // 存入缓存
            this.getPageCache().put(ROW, SerializationUtils.toJsonString(list));
            // Names and sequences are merged into the maps already in the cache, so the maps hold
            // row and column keys together whichever of getRowEntry and getColEntry runs first.
            this.getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
            this.getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
        }

        // 返回视图初始想要显示的行维度控件（不一定包含模块所有的维度）
        return SerializationUtils.fromJsonString(this.getPageCache().get(ROW), List.class);
    }

    /**
     * 列维度Item信息填充缓存
     *
     * @return List<String>
     */
    @SuppressWarnings("unchecked")
    private List<String> getColEntry() {
        // Mirrors getRowEntry for the "col" cache entry. It fetches its own copy of the rank
        // dimensions, so removing the first one here does not affect the row side.
        if (this.getPageCache().get(COL) == null) {
            Map<String, String> map = this.getNameMap();
            Map<String, String> seq = this.getSeqMap();
            List<String> list = new ArrayList<>();
            AreaRangeEntry areaEntry = null;
            List<DynamicObject> rank = this.getRankDim();// 拖拽维度成员

            for (AreaRangeEntry area : this.getTemplateModel().getAreaRangeEntries()) {
                if (area.getAreaRange().equals(this.getArea())
                        && (area.getRowDimEntries().size() > 0 || area.getColDimEntries().size() > 0)) {
                    areaEntry = area;
                    break;
                }
            }

            // For a new area every rank dimension after the first becomes a column dimension. For
            // example, ranks [A, CT, P] give rows [bcm_a] and columns [bcm_ct, bcm_p]; a single
            // rank dimension leaves the column list empty.
            if (areaEntry == null) {
                // 找不到对应区域，说明是新增的区域设置列维（如果有多个，后面的）
                rank.remove(0);
                // Each key gets its display name from the rank object and its sequence from the
                // dseq of the dimension looked up by model id and number.
                for (DynamicObject obj : rank) {
                    list.add(
                            "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH));
                    map.put(
                            "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH),
                            obj.getString("name"));
                    seq.put(
                            "bcm_" + obj.getString(NUMBER).toLowerCase(Locale.ENGLISH),
                            QueryDimensionServiceHelper
                                    .getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString(NUMBER))
                                    .getString("dseq"));
                }
            } else {
                // 存在，将查到的列维加入到列维的list
                for (ColDimensionEntry colDimension : areaEntry.getColDimEntries()) {
                    list.add("bcm_"
                            + colDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
                    map.put(
                            "bcm_"
                                    + colDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                            colDimension.getDimension().getName());
                    seq.put(
                            "bcm_"
                                    + colDimension.getDimension().getNumber().toLowerCase(Locale.ENGLISH),
                            QueryDimensionServiceHelper
                                    .getMsgByNumber(this.getTemplateModel().getModelId(),
                                            colDimension.getDimension().getNumber())
                                    .getString("dseq"));
                }
            }
            // 存入缓存
            this.getPageCache().put(COL, SerializationUtils.toJsonString(list));
            this.getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
            this.getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
        }

        // 返回视图初始想要显示的列维度控件（不一定包含模块所有的维度）
        return SerializationUtils.fromJsonString(this.getPageCache().get(COL), List.class);
    }

    /**
     * 维度编码-维度名称，缓存
     *
     * @return Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getNameMap() {
        // Creates and caches an empty JSON map on first use. Each call returns a newly
        // deserialized map, so callers must put their changes back into the cache for them to
        // persist.
        if (this.getPageCache().get(ALL_NAME) == null) {
            Map<String, String> map = new HashMap<>();
            this.getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
        }

        // Keys are "bcm_" dimension keys and values are display names, which bindCtrlMapping
        // writes into the field controls.
        return SerializationUtils.fromJsonString(this.getPageCache().get(ALL_NAME), Map.class);
    }

    /**
     * 维度编码-维度序号，缓存
     *
     * @return Map
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getSeqMap() {
        // Same lazy pattern as getNameMap. The values are dseq strings that handleAreaRangAndClose
        // parses with Integer.parseInt, so each stored value must be numeric.
        if (this.getPageCache().get(ALL_SEQ) == null) {
            Map<String, String> map = new HashMap<>();
            this.getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(map));
        }

        return SerializationUtils.fromJsonString(this.getPageCache().get(ALL_SEQ), Map.class);
    }

    /**
     * 获取所有维度信息，并添加到维度拖拽区域列表中
     *
     * @param pageviewpanel
     *            面板布局
     * @param list
     *            List
     */
    private void addItems(FlexPanelAp pageviewpanel, List<String> list) {
        // Each key becomes one panel item whose key and name are both the key itself. The item
        // shows no title and centres its text; its value is filled later by bindCtrlMapping.
        for (String item : list) {
            EntryFieldAp entryField = new EntryFieldAp();
            entryField.setName(new LocaleString(item));
            entryField.setKey(item);

            TextField textField = new TextField();
            entryField.setField(textField);
            entryField.setShowTitle(false);
            entryField.setTextAlign("center");
            entryField.setFieldTextAlign("center");
            // Locking the field in the new, edit and view states keeps the user from typing into
            // it, so the only way to change the layout is by dragging.
            entryField.setLock("new,edit,view");
            pageviewpanel.getItems().add(entryField);
        }
    }

    /**
     * addTextFieldToMainEntity
     *
     * @param targContainer
     *            Container
     * @param targetEntity
     *            MainEntityType
     * @param entityMeta
     *            EntityMetadata
     * @param fieldKey
     *            fileldName
     * @param model
     *            IDataModel
     * @param view
     *            IFormView
     */
    private void addTextFieldToMainEntity(Container targContainer, MainEntityType targetEntity, EntityMetadata entityMeta,
                                          String fieldKey, IDataModel model, IFormView view) {
        // 1. add field prop to targetEntity
        final TextProp fieldprop = new TextProp();

        // The property name is the dynamic key, which is how setValue and getControl find this
        // field later.
        fieldprop.setName(fieldKey);

        // Adds the property to the type passed in, which is the model's entity type obtained in
        // bindCtrlMapping.
        targetEntity.addProperty(fieldprop);

        // 如果字段所属容器是一个表格，必须手工关联子实体的属性，模型才能最终生效
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType
                    .addProperty(fieldprop);

        }

        // 2. create metadata of field for run time
        final FieldAp field = new FieldAp();

        field.setName(new LocaleString(fieldKey));
        field.setKey(fieldKey);

        final TextField textFiled = new TextField();

        textFiled.setKey(fieldKey);
        textFiled.setEntityMetadata(entityMeta);
        // The text field is also appended to the entity metadata's items so the runtime control
        // built from it can resolve its field.
        entityMeta.getItems().add(textFiled);

        field.setField(textFiled);

        // The runtime control is bound to the current model and view before it is added to the
        // container's items.
        final Control control = field.buildRuntimeControl();

        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    @Override
    public void customEvent(final CustomEventArgs e) {
        String name = e.getEventName();

        // Only "drop" events are handled, and only when the dragged source is a dynamic dimension
        // key; drops of anything else are ignored.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();

            // msg[0] is the drop target (a dimension key or a panel key) and msg[1] is the dragged
            // source key.
            String[] msg = this.translateMessage(eventArgs);

            String target = msg[0];

            String source = msg[1];

            // When interChange succeeds, both panels are first cleared by sending empty layouts.
            // They are then rebuilt from the cached lists, which getRowEntry and getColEntry now
            // return unchanged, and the fields are re-bound.
            if (source.startsWith("bcm_")) {
                if (this.interChange(target, source)) {

                    FlexPanelAp colpanel = new FlexPanelAp();
                    colpanel.setKey(COL_PANEL);

                    FlexPanelAp rowpanel = new FlexPanelAp();
                    rowpanel.setKey(ROW_PANEL);

                    // Clearing first keeps controls from a key's old panel from remaining next to
                    // the rebuilt layout.
                    this.updateControlMetadata(COL_PANEL, colpanel.createControl());
                    this.updateControlMetadata(ROW_PANEL, rowpanel.createControl());

                    // loadColEntry and loadRowEntry also refresh "colFields" and "rowFields",
                    // which the following bindCtrlMapping call reads.
                    this.loadColEntry(template);
                    this.loadRowEntry(template);

                    this.bindCtrlMapping();

                    // Stores the current data entity, including the newly set dimension name
                    // values, into the page's model cache keyed by page id.
                    RedisModelCache cache = new RedisModelCache(
                            (IRefrencedataProvider) this.getView().getService(IDataModel.class),
                            this.getModel().getDataEntityType(), this.getView().getPageId());
                    cache.storeAll(this.getModel().getDataEntity());

                    // Marks the model as changed after a successful move.
                    this.getModel().setDataChanged(true);
                } else {
                    // interChange returned false because the source list had only one key left.
                    this.getView().showTipNotification(ResManager.loadKDString("行维或列维至少保留1个维度。", "TemplateRankSettingPlugin_0",
                            FI_BCM_FORMPLUGIN));
                }
            }
        }
    }

    private String[] translateMessage(String text) {
        // Expects a bracketed list of two quoted strings. For example, ["bcm_a","rowpanel"] loses
        // its brackets, splits on ',' into "bcm_a" and "rowpanel", and each piece loses its first
        // and last character, giving bcm_a and rowpanel. Values are expected to contain no commas.
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    private boolean interChange(String target, String source) {

        String targetPanel,sourcePanel;

        List<String> rowlist = this.getRowEntry();
        List<String> collist = this.getColEntry();

        targetPanel = "";
        // The source panel is ROW_PANEL when the row list contains the source and COL_PANEL
        // otherwise.
        sourcePanel = rowlist.contains(source) ? ROW_PANEL : COL_PANEL;
        if (target.startsWith("bcm_")) {
            targetPanel = rowlist.contains(target) ? ROW_PANEL : COL_PANEL;
            List<String> tarlist = targetPanel.equals(ROW_PANEL) ? rowlist : collist;
            List<String> sorlist = sourcePanel.equals(ROW_PANEL) ? rowlist : collist;
            // A list holding a single key never gives that key away, even for a move within the
            // same list; returning false leaves both lists and the cache unchanged.
            if (sorlist.size() == 1) {
                // 行维或列维至少保留1个维度
                return false;
            }
            // The source is inserted at the target's index taken before removal. In row list [a,
            // b, c], dropping a on c gives indexes 2 and 0: removing a gives [b, c] and inserting
            // at 2 gives [b, c, a]. Dropping c on a gives [c, a, b].
            int tarnum = tarlist.indexOf(target);
            int sornum = sorlist.indexOf(source);
            sorlist.remove(sornum);
            tarlist.add(tarnum, source);
        } else if (ROW_PANEL.equals(target) || COL_PANEL.equals(target)) {
            targetPanel = target;
            List<String> tarlist = targetPanel.equals(ROW_PANEL) ? rowlist : collist;
            List<String> sorlist = sourcePanel.equals(ROW_PANEL) ? rowlist : collist;
            if (sorlist.size() == 1) {
                // 行维或列维至少保留1个维度
                return false;
            }
            // Dropping on a panel itself appends the source to the end of that panel's list.
            int sornum = sorlist.indexOf(source);
            sorlist.remove(sornum);
            tarlist.add(source);

        }

        // Both lists are written back even when the target is neither a dimension key nor a panel
        // key; in that case they are unchanged and the method still returns true.
        this.getPageCache().put(COL, SerializationUtils.toJsonString(collist));
        this.getPageCache().put(ROW, SerializationUtils.toJsonString(rowlist));
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        // Only the "confirm" operation is handled; any other operation key falls through to
        // default and does nothing.
        switch (objectId) {
            case "confirm":
                // 行维或者列维为空时不允许设置
                if (eventArgs.getOperationResult().isSuccess()) {
                    // A successful confirm is refused while either list is empty, for example for
                    // a new area whose template has a single rank dimension.
                    if (this.getColEntry().isEmpty() || this.getRowEntry().isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("行维或列维至少保留1个维度。",
                                "TemplateRankSettingPlugin_0", FI_BCM_FORMPLUGIN));
                        return;
                    }
                    this.handleAreaRangAndClose(true);
                } else {
                    // On failure only the first error or validation message is shown.
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 如果已有保存的区域，更新区域内容；如果未保存，新增区域范围Entry，插入model
     *
     * @param confirmed
     *            未使用
     */
    private void handleAreaRangAndClose(boolean confirmed) {
        // Takes a snapshot of the area's dimension numbers before the change. It then rebuilds the
        // matching AreaRangeEntry (or a new one) from the cached lists and compares a second
        // snapshot with the first to decide how to close the page.
        TemplateModel model = this.getTemplateModel();// 当前模型
        DynamicObject temp = null;
        AreaRangeEntry areaentry = null;
        String before = this.collectRowAndColDimNum();
        // 是否是新添加的区域
        boolean isNewArea = false;
        // 存在，更新起始位置StartPosition并重置行列维区域
        for (AreaRangeEntry area : model.getAreaRangeEntries()) {
            // Unlike getRowEntry, this matches by area range alone, so a matching entry without
            // dimensions is reused here rather than duplicated.
            if (area.getAreaRange().equals(this.getArea())) {
                areaentry = area;
                // 重新记录开始位置
                area.setStartPosition(this.getStartPoint());
                break;
            }
        }
        // A new entry is created only when no range matches; it is added to the model after its
        // entries are filled.
        if (areaentry == null) {
            // 如果缓存没有当前区域，说明是新增的区域创建AreaRangeEntry并且在后面插入Model
            areaentry = new AreaRangeEntry(model);
            areaentry.setAreaRange(this.getArea());
            areaentry.setStartPosition(this.getStartPoint());
            isNewArea = true;
        }
        // 清除已经保存的行、列Entry
        areaentry.getRowDimEntries().clear();
        areaentry.getColDimEntries().clear();
        // Each key is resolved back to a dimension through its cached dseq and the model id, and
        // the entries are added in list order, which is the order the user arranged.
        for (String row : this.getRowEntry()) {
            temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(this.getSeqMap().get(row)),
                    String.valueOf(model.getModelId()));
            Dimension dim = this.convertDynaObj2Dimension(temp);
            RowDimensionEntry rowDimEntry = new RowDimensionEntry(areaentry);
            rowDimEntry.setDimension(dim);
            rowDimEntry.setSeq(Integer.parseInt(this.getSeqMap().get(row)));
            areaentry.addRowDimEntry(rowDimEntry);
        }
        for (String col : this.getColEntry()) {
            temp = QueryDimensionServiceHelper.getDimByDseq(Integer.parseInt(this.getSeqMap().get(col)),
                    String.valueOf(model.getModelId()));
            Dimension dim = this.convertDynaObj2Dimension(temp);
            ColDimensionEntry colDimEntry = new ColDimensionEntry(areaentry);
            colDimEntry.setDimension(dim);
            colDimEntry.setSeq(Integer.parseInt(this.getSeqMap().get(col)));
            areaentry.addColDimEntry(colDimEntry);
        }
        // Adding the new area only after it is filled keeps it out of the "before" snapshot, which
        // for a new area is therefore "".
        if (isNewArea) {
            // 将区域存入template
            model.getAreaRangeEntries().add(areaentry);
        }
        // "isChange" is true whenever the row or column dimensions of this area differ from the
        // snapshot.
        String after = this.collectRowAndColDimNum();
        model.put("isChange", !before.equals(after));
        // 来自区域变更时直接返回数据并关闭页面，不进行二次确认
        boolean isFromChangeArea = this.getFormCustomParam("isFromChangeArea") == null ? false
                : (Boolean) this.getFormCustomParam("isFromChangeArea");
        // A call from an area change returns the model immediately and marks it modified, without
        // any confirmation.
        if (isFromChangeArea) {
            model.put("templateisModified", true);
            this.returnDataToParent(model);
            this.getView().close();
        } else if (before.equals(after)) {
            // 模板未发生变化
            this.getView().close();
        } else if (StringUtils.isNotEmpty(before) && !"|".equals(before)) {
            // 模板已发生变化
            this.cacheTemplateModel();
            // Reached when the area previously had dimensions, e.g. before "A|CT" and after
            // "CT|A". The model is cached and the user must confirm, because accepting clears the
            // member settings; confirmCallBack handles the answer.
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("行列维已发生变动，请确认清空维度成员设置信息？", "TemplateRankSettingPlugin_1",
                                    FI_BCM_FORMPLUGIN),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("change_confirm", this));
        } else {
            // Reached when the area had no dimensions before, i.e. before is "" or "|", so the new
            // layout is returned without asking.
            this.returnDataToParent(this.getTemplateModel());
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("change_confirm".equals(callBackId)) {
            // Only Yes returns the model marked as changed; any other answer closes the page
            // without returning data.
            if (MessageBoxResult.Yes == e.getResult()) {
                // 标记已变更并返回父页面
                this.getTemplateModel().put("isChange", true);
                this.returnDataToParent(this.getTemplateModel());
            }
            this.getView().close();
        }
    }

    /**
     * 拼接当前区域的行列维编码
     */
    private String collectRowAndColDimNum() {
        // For the matching area this concatenates the row dimension numbers, then '|', then the
        // column numbers; for example, rows A and CT and column P give "ACT|P". No matching area
        // gives "".
        StringBuilder sb = new StringBuilder();
        String area = this.getArea();
        this.getTemplateModel().getAreaRangeEntries().forEach(e -> {
            if (area.equals(e.getAreaRange())) {
                e.getRowDimEntries().forEach(r -> sb.append(r.getDimension().getNumber()));
                sb.append('|');
                e.getColDimEntries().forEach(c -> sb.append(c.getDimension().getNumber()));
            }
        });
        return sb.toString();
    }

    /**
     * 获取参数内容-区域
     *
     * @return String
     */
    private String getArea() {
        // The area range comes from the form's "areaRange" custom parameter and is compared with
        // each AreaRangeEntry's range.
        return (String) this.getView().getFormShowParameter().getCustomParam("areaRange");
    }

    /**
     * 获取参数内容-开始位置
     *
     * @return String
     */
    private String getStartPoint() {
        // Read from the "startPosition" custom parameter and stored as the area's start position
        // on confirm.
        return (String) this.getView().getFormShowParameter().getCustomParam("startPosition");
    }

    /**
     * 获取当前模板下设置的维度
     */
    private List<DynamicObject> getRankDim() {
        // Loads the dimensions of the template's rank for its model; their order decides which one
        // becomes the row dimension of a new area.
        List<DynamicObject> rank = QueryDimensionServiceHelper.getrank(this.getTemplateModel().getRank(),
                this.getTemplateModel().getModelId());
        for (DynamicObject obj : rank) {
            // The intercompany dimension is removed when checkIcEnt is false for the model. The
            // loop stops after that single removal, which also ends the iteration right after
            // modifying the list.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString(NUMBER))
                    && !QueryDimensionServiceHelper.checkIcEnt(this.getTemplateModel().getModelId())) {
                rank.remove(obj);
                break;
            }
        }
        return rank;
    }

    /**
     * 更新item对应的面板
     */
    private void updateControlMetadata(String key, Map<String, Object> ctl) {
        // Sends the client an "updateControlMetadata" action with the control key and its layout
        // map.
        final List<Object> paras = new ArrayList<>(2);

        paras.add(key);

        // A panel with no items gets an explicit empty "items" array, so sending an empty panel
        // tells the client to remove all of its items.
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[] {});
        }

        paras.add(ctl);

        this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata",
                paras);
    }

}
