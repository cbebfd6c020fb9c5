/*
 * Stores per-row helper objects for a dimension batch import in each row's own data map, under
 * fixed keys, next to the imported column values. Each add method writes one entry. The matching
 * get method reads it back, most of them wrapped in an Optional that is empty when the key was
 * never set or holds null. clearAllExtProps strips these helper entries from a set of rows once
 * they are no longer needed, keeping only "id". The two length checks compare the trimmed imported
 * "number" and "name" with the maximum length declared on the entity's text property.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.Pair;

public class RowDataExtUtil {

    /**
     * These keys share the row's data map with imported fields such as "number" and "name", so
     * every add overwrites whatever value was already stored under the same key.
     */
    private static final String EXT_EXISTING_RECORD = "existingRecordDy";
    private static final String EXT_PARENT = "extparent";
    private static final String EXT_CSLSCHEME = "extcslscheme";
    private static final String EXT_CURRENCY = "currency";
    private static final String EXT_CTRLORG = "extctrorg";
    private static final String EXT_ASSO = "extasso";
    private static final String EXT_DEFINED_PROPS = "extdefinedprops";
    private static final String EXT_EXISTING_DM_ENTRY = "existingDmEntry";
    private static final String EXT_EXISTING_MEMBER_PERMISSION = "memberAssignmentPermission";
    private static final String EXT_ID = "id";
    private static final String EXT_VALUE = "value";

    public static final void addExistingRecord(ImportBillData billData, DynamicObject existingRecordDy) {
        billData.getData().put(EXT_EXISTING_RECORD, existingRecordDy);
    }

    public static final Optional<DynamicObject> getExistingRecord(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_EXISTING_RECORD));
    }

    /**
     * The caller chooses the key here. Such a key stays on the row after clearAllExtProps unless
     * it happens to match one of the keys listed in _allExtProps.
     */
    public static final void addExtObject(ImportBillData billData, Object dynamicObjects, String key) {
        billData.getData().put(key, dynamicObjects);
    }

    public static final Optional<Object> getExtObject(ImportBillData billData, String key) {
        return Optional.ofNullable(billData.getData().get(key));
    }

    public static final void addParent(ImportBillData billData, DynamicObject parentData) {
        billData.getData().put(EXT_PARENT, parentData);
    }

    public static final Optional<DynamicObject> getParent(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_PARENT));
    }

    public static final void addCslScheme(ImportBillData billData, DynamicObject cslScheme) {
        billData.getData().put(EXT_CSLSCHEME, cslScheme);
    }

    public static final Optional<DynamicObject> getCslScheme(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_CSLSCHEME));
    }

    public static final void addCurrency(ImportBillData billData, DynamicObject currency) {
        billData.getData().put(EXT_CURRENCY, currency);
    }

    public static final Optional<DynamicObject> getCurrency(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_CURRENCY));
    }

    @SuppressWarnings("unchecked")
    public static final void addDefinedProps(ImportBillData billData,
                                             Map<String, Pair<Integer, Long>> definedPropSeqIdMap) {
        billData.getData().put(EXT_DEFINED_PROPS, definedPropSeqIdMap);
    }

    /**
     * A row with no stored map gets the shared immutable empty map, so callers can iterate over
     * the result but must not put entries into it.
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, Pair<Integer, Long>> getDefinedProps(ImportBillData billData) {
        if (!billData.getData().containsKey(EXT_DEFINED_PROPS)) {
            return Collections.EMPTY_MAP;
        }
        return (Map<String, Pair<Integer, Long>>) billData.getData().get(EXT_DEFINED_PROPS);
    }

    public static final void addCtrlOrgId(ImportBillData billData, DynamicObject ctrlOrgId) {
        billData.getData().put(EXT_CTRLORG, ctrlOrgId);
    }

    public static final Optional<DynamicObject> getCtrlOrgId(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_CTRLORG));
    }

    public static final void addAssoDy(ImportBillData billData, DynamicObject ctrlOrgId) {
        billData.getData().put(EXT_ASSO, ctrlOrgId);
    }

    public static final Optional<DynamicObject> getAssoDy(ImportBillData billData) {
        return Optional.ofNullable((DynamicObject) billData.getData().get(EXT_ASSO));
    }

    public static final void addValue(ImportBillData billData, Object value) {
        billData.getData().put(EXT_VALUE, value);
    }

    public static final Object getValue(ImportBillData billData) {
        return billData.getData().get(EXT_VALUE);
    }

    public static final void addId(ImportBillData billData, long id) {
        billData.getData().put(EXT_ID, id);
    }

    /**
     * Unboxes the stored Long, so addId must have been called for this row first.
     */
    public static final long getId(ImportBillData billData) {
        return (long) billData.getData().get(EXT_ID);
    }

    /**
     * An id counts as valid only when it is greater than zero; for example, an id of 0 returns
     * false.
     */
    public static final boolean isIdValid(ImportBillData billData) {
        Long id = getId(billData);
        return Objects.nonNull(id) && id > 0;
    }

    /**
     * These are the keys that clearAllExtProps can remove. EXT_CURRENCY is not in the set, so a
     * currency stored with addCurrency survives the clearing.
     */
    private static final Set<String> _allExtProps = new HashSet<>(Arrays.asList(
            EXT_EXISTING_RECORD,
            EXT_PARENT,
            EXT_CSLSCHEME,
            EXT_CTRLORG,
            EXT_ASSO,
            EXT_DEFINED_PROPS,
            EXT_EXISTING_DM_ENTRY,
            EXT_EXISTING_MEMBER_PERMISSION,
            EXT_ID,EXT_VALUE));

    /**
     * A null or empty collection does nothing. Otherwise every listed key except "id" is removed
     * from every row, so the row ids remain readable after the helper objects are dropped.
     */
    public static void clearAllExtProps(Collection<ImportBillData> billDatas) {
        if (CollectionUtils.isEmpty(billDatas)) {
            return;
        }
        // "id" is kept
        _allExtProps.stream().filter(x -> !EXT_ID.equals(x)).forEach(p -> billDatas.stream().forEach(x -> x.getData().remove(p)));
    }

    /**
     * 校验编码长度
     *
     * @param dataEntityType
     * @param billData
     * @return 是否超长
     */
    public static boolean checkNumberLength(MainEntityType dataEntityType, ImportBillData billData) {

        // The limit comes from the entity's metadata, and surrounding spaces are not counted. For
        // example, with a maximum of 50, "  AB01  " trims to 4 characters and passes, while a
        // 51-character number returns true.
        TextProp tpBaseNameProp = (TextProp) dataEntityType.getProperty("number");
        int iNameLen = tpBaseNameProp.getMaxLenth();
        String trim = billData.getData().get("number").toString().trim();
        int len = trim.length();
        if (len > iNameLen) {
            // 编码超长
            return true;
        }
        return false;
    }

    /**
     * 校验名称长度
     *
     * @param dataEntityType
     * @param billData
     * @return 是否超长
     */
    public static boolean checkNameLength(MainEntityType dataEntityType, ImportBillData billData) {
        // Works like checkNumberLength but uses the "name" property: true means the trimmed name
        // is longer than the allowed length.
        TextProp tpBaseNameProp = (TextProp) dataEntityType.getProperty("name");
        int iNameLen = tpBaseNameProp.getMaxLenth();
        String trim = billData.getData().get("name").toString().trim();
        int len = trim.length();
        if (len > iNameLen) {
            // 名称超长
            return true;
        }
        return false;
    }
}
