/*
 * Reads an entry grid's column layout from the form's runtime metadata and keeps per-user grid and
 * list settings in user configuration. getFieldApInfo finds the entry control by key, and
 * buildGridConfiguration walks its child columns recursively to turn them into
 * GridConfigurationRow beans. changeCols and createDefaultSetting pass those beans through a
 * caller-supplied Consumer before storing them. updateSetting instead loads the stored JSON, lets
 * the Consumer change the list in place and writes it back for the current user. Both depend on
 * the Consumer mutating the list it receives, because the same list object is serialized
 * afterwards.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.OperationColumnAp;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.userconfig.GridConfigDAO;

public class EntryGridUtils {


    public static List<GridConfigurationRow> getFieldApInfo(IFormView formView, String entryId) {
        Objects.requireNonNull(entryId);
        Objects.requireNonNull(formView);
        // The view's entity number is first mapped to a metadata id, and the runtime form metadata
        // is then read by that id.
        String id = MetadataDao.getIdByNumber(formView.getEntityId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String entryApId = null;
        // Takes the first EntryAp whose key equals entryId. If none matches, entryApId stays null,
        // and only controls whose parent id is also null pass the parent check later.
        for (ControlAp<?> ctlAp : formMeta.getItems()) {
            if (ctlAp instanceof EntryAp && Objects.equals(entryId, ctlAp.getKey())) {
                entryApId = ctlAp.getId();
                break;
            }
        }
        return buildGridConfiguration(formView, formMeta.getItems(), entryApId);
    }

    /**
     * Keeps only column-type controls (entry fields, field groups, field containers, operation
     * columns) whose parent id equals entryApId. Hidden ones, ones without "init" in their
     * visibility, and ones not visible in the current view status are dropped.
     */
    private static List<GridConfigurationRow> buildGridConfiguration(IFormView formView, List<ControlAp<?>> items, String entryApId) {
        List<GridConfigurationRow> currentFields = new ArrayList<>(items.size());
        for (ControlAp<?> ctlAp : items) {
            if ((ctlAp instanceof EntryFieldAp || ctlAp instanceof EntryFieldGroupAp || ctlAp instanceof EntryFieldContainerAp || ctlAp instanceof OperationColumnAp) && Objects.equals(entryApId, ctlAp.getParentId())) {
                if (ctlAp.isHidden()) {
                    continue;
                }
                if (!ctlAp.getVisible().contains("init")) {
                    continue;
                }
                int visibleValue = ctlAp.getVisibleValue();

                FormShowParameter formShowParameter = formView.getFormShowParameter();
                // A BillView takes its status from the BillShowParameter bill status; any other
                // view uses the plain form status.
                int statusVal = (formView instanceof BillView) ?
                        ((BillShowParameter) formShowParameter).getBillStatus().getValue() : formShowParameter.getStatus().getValue();
                // 当前状态下不可见的字段不参与列配置
                if ((statusVal == 0 && (visibleValue & 1) != 1) ||
                        (statusVal == 1 && (visibleValue & 2) != 2) ||
                        (statusVal == 2 && (visibleValue & 4) != 4) ||
                        (statusVal == 4 && (visibleValue & 16) != 16) ||
                        (statusVal == 5 && (visibleValue & 32) != 32)) {
                    // Status n is checked against bit 1<<n of visibleValue, for statuses 0, 1, 2,
                    // 4 and 5; any other status skips this check. For example, visibleValue 5
                    // (bits 1 and 4) keeps the column in statuses 0 and 2 but drops it in status
                    // 1.
                    continue;
                }
                LocaleString name = ctlAp.getName();
                String textAlign = ctlAp.getTextAlign();
                String key = ctlAp.getKey();
                // Width stays 0 when the control has no width map or no usable entry.
                int width = 0;
                if (ctlAp.getWidth() != null) {
                    for (Map.Entry<String, String> entry : ctlAp.getWidth().entrySet()) {
                        // Blank values and percentage widths are skipped; the first pixel-style
                        // value found is used.
                        if (!StringUtils.isNotEmpty(entry.getValue()) || entry.getValue().contains("%")) {
                            continue;
                        }
                        // Strips "px" and cuts at the first dot, so "120.5px" becomes "120" and
                        // then 120. A value that still is not an integer makes parseInt throw.
                        width = Integer.parseInt((entry.getValue().replace("px", "").split("\\.")[0]));
                        break;
                    }
                }

                GridConfigurationRow bean = new GridConfigurationRow(name, width, textAlign, key);
                if (ctlAp instanceof EntryFieldGroupAp) {
                    EntryFieldGroupAp fieldGroupAp = (EntryFieldGroupAp) ctlAp;
                    // A field group's own children become nested rows, found by recursing with the
                    // group's id as the parent id.
                    bean.setChildren(buildGridConfiguration(formView, fieldGroupAp.getItems(), ctlAp.getId()));
                }
                currentFields.add(bean);
            }
        }
        return currentFields;
    }


    /**
     * Saves the rows as the grid config for this form and entry, then refreshes that control so
     * the new layout shows.
     */
    public static void updateView(IFormView formView, String entityId, List<GridConfigurationRow> beans) {
        GridConfigDAO gridConfigDAO = new GridConfigDAO();
        gridConfigDAO.saveGridConfig(formView.getFormShowParameter().getFormId(), entityId, beans);
        formView.updateView(entityId);
    }

    /**
     * The consumer edits the freshly built list in place (reorder, resize, remove), and that same
     * list is what gets saved.
     */
    public static void changeCols(IFormView formView, String entityId, Consumer<List<GridConfigurationRow>> consumer) {
        List<GridConfigurationRow> beans = getFieldApInfo(formView, entityId);
        consumer.accept(beans);
        updateView(formView, entityId, beans);
    }

    public static UserConfig getUserConfig(IFormView formView, String configKey) {
        FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
        return service.loadUserConfig(configKey);
    }

    public static <T> List<T> getSetting(IFormView formView, String configKey, Class<T> settingType) {
        UserConfig gridConfig = getUserConfig(formView, configKey);
        // No stored setting yields an empty immutable list rather than null, so callers must not
        // add to the result.
        if (StringUtils.isEmpty(gridConfig.getSetting())) {
            return Collections.emptyList();
        }
        return SerializationUtils.fromJsonStringToList(gridConfig.getSetting(), settingType);
    }

    public static List<GridConfigurationRow> getSetting(IFormView formView, String entryId) {
        return getSetting(formView, GridConfigDAO.buildUserConfigKey(formView.getEntityId(), entryId), GridConfigurationRow.class);
    }



    public static <T> void updateSetting(IFormView formView, String configKey, Class<T> settingType, Consumer<List<T>> consumer) {
        UserConfig gridConfig = getUserConfig(formView, configKey);
        // If no setting is stored yet, nothing happens and the consumer is never called;
        // createDefaultSetting covers that case.
        if (StringUtils.isEmpty(gridConfig.getSetting())) {
            return;
        }
        List<T> fieldApInfo = SerializationUtils.fromJsonStringToList(gridConfig.getSetting(), settingType);
        consumer.accept(fieldApInfo);
        gridConfig.setSetting(SerializationUtils.toJsonString(fieldApInfo));
        // The re-serialized list is saved under configKey for the user of the current request.
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), configKey, gridConfig.getSetting());
    }


    public static void createDefaultSetting(IFormView formView, String entryId, Consumer<List<GridConfigurationRow>> consumer) {
        String configKey = GridConfigDAO.buildUserConfigKey(formView.getEntityId(), entryId);
        UserConfig gridConfig = getUserConfig(formView, configKey);
        // Only runs when nothing is stored, so an existing user setting is never overwritten.
        if (StringUtils.isEmpty(gridConfig.getSetting())) {
            List<GridConfigurationRow> fieldApInfo = getFieldApInfo(formView, entryId);
            consumer.accept(fieldApInfo);
            gridConfig.setSetting(SerializationUtils.toJsonString(fieldApInfo));
            UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), configKey, gridConfig.getSetting());
        }
    }

    public static List<Map> getSettingByBillList(IFormView formView,String entryId){
        // Tries the key made of the list entity id alone first, then falls back to the composite
        // "viewEntity.listEntity.controlKey" key when that finds nothing.
        List<Map> setting = EntryGridUtils.getSetting(formView, buildUserConfigKeyByBillListNew((BillList) formView.getControl(entryId)), Map.class);
        if (null == setting || setting.isEmpty()) {
            setting = EntryGridUtils.getSetting(formView, buildUserConfigKeyByBillList((BillList) formView.getControl(entryId)), Map.class);
        }
        return setting;
    }

    public static String buildUserConfigKeyByBillList(BillList billList) {
        return String.format("%s.%s.%s", billList.getView().getEntityId(), billList.getEntityId(), billList.getKey());
    }

    public static String buildUserConfigKeyByBillListNew(BillList billList) {
        return billList.getEntityId();
    }
}
