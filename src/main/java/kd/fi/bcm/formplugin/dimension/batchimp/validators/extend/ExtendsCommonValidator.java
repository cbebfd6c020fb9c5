/*
 * Validates one row of an extension-dimension import. A two-segment long number is a field group
 * and a three-segment one is a field. It checks the long number against the number and parent, the
 * number length, the group's storage type, data type and group type, the field's storage type, and
 * that any permission class or enum item exists. For fields whose data type changes or which are
 * new, checkMaxMappingField reserves a storage column (textext/numext/dateext plus an index) under
 * the parent group. It does this through shared ThreadCache state: key dimId maps member id to its
 * column, and keys dimId+parentNum+"txts"/"nums"/"dates" list the columns handed out so far, so
 * later rows in the same thread see earlier reservations. releaseMappingFields undoes one row's
 * reservations when a later check on that row fails.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.extend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class ExtendsCommonValidator extends AbstractDimensionImportValidator {

    /**
     * The three EXTFIELD_* values only tag which column kind checkMaxMappingField is assigning.
     */
    private final static String EXTFIELD_NUM = "ExtField_Num";
    private final static String EXTFIELD_TEXT = "ExtField_Text";
    private final static String EXTFIELD_DATE = "ExtField_Date";
    /**
     * These column-name prefixes build assigned names. releaseMappingFields also reads them back,
     * treating any name that is neither text nor num as date.
     */
    private final static String textPrefix = "textext";
    private final static String numPrefix = "numext";
    private final static String datePrefix = "dateext";

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String number;
        // The dimension id keys both the ThreadCache state and the enum-item lookups.
        Long dimId = ImportContextHolder.getImportContext().getImportDimension().getLong("id");
        number = data.get("number")
            .toString();
        String longnumber = data.get("longnumber")
            .toString();
        // "parent" holds JSON text, and its "number" entry is the parent's number.
        String parentNum = SilentJSONUtils.cast(data.get("parent")
            .toString(), LinkedHashMap.class)
            .get("number")
            .toString();
        String datatype = String.valueOf(data.get("datatype"));

        // For example, "Root!Grp!Fld" gives three segments: field Fld under group Grp.
        String[] longSplits = longnumber.split(String.valueOf('!'));
        // 长编码须为2段（字段组）或3段（字段）
        if (longSplits.length < 2 || longSplits.length > 3) {
            return Optional.of(ImportMsgUtils.longnumberFormatIllegal());
        }

        // 编码和父编码需分别对应长编码的最后一段和倒数第二段
        if (!number.equals(longSplits[longSplits.length - 1])) {
            return Optional.of(ImportMsgUtils.longnumberOfNumFormatIllegal());
        }

        if (!parentNum.equals(longSplits[longSplits.length - 2])) {
            return Optional.of(ImportMsgUtils.longnumberOfParNumFormatIllegal());
        }

        // 校验编码长度
        String entityName = ImportContextHolder.getEntityName();
    	MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        // A true result means the number exceeds the entity's allowed length.
        if (RowDataExtUtil.checkNumberLength(dataEntityType, bill)) {
            return Optional.of(ImportMsgUtils.tooLongOfNumber());
        }

        if (longSplits.length == 2) {
            // 校验长编码2段的存储类型、数据类型
            
           if (!"1".equals(data.get("storagetype").toString()))
                return Optional.of(ImportMsgUtils.bizStoreTypeFormatIllegal());

            if (!"3".equals(data.get("datatype").toString())) {
                return Optional.of(ImportMsgUtils.bizDatatypeFormatIllegal());
            }

            // The group type only has to be present here. Its value later sets the per-kind column
            // limits of fields under this group.
            if (Objects.isNull(data.get("grouptype")))
                return Optional.of(ImportMsgUtils.groupTypeIllegal());
        } else {
            // 校验存储类型
            if (!"2".equals(data.get("storagetype").toString()))
                return Optional.of(ImportMsgUtils.fieldStoreTypeFormatIllegal());
        }

        // 校验权限类别
        if (data.get("permclass") != null && !StringUtils.isEmpty(String.valueOf(data.get("permclass")))) {
            // The permission class is JSON text, and its number is resolved within the current
            // model. A null lookup means it does not exist.
            String permNumber = SilentJSONUtils.cast(data.get("permclass")
                .toString(), LinkedHashMap.class)
                .get("number")
                .toString();
            DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getPermClass(permNumber, getModelId());
            if (modelNumberClassEntity == null)
                return Optional.of(ImportMsgUtils.importInvalidPermClass());
        }

        // 枚举项校验需要校验该枚举名存在
        if (data.get("enumitem") != null && StringUtils.isNotEmpty(String.valueOf(String.valueOf(data.get("enumitem"))))) {
            // The enum item is matched by name within this import dimension. This check also
            // guarantees that later getEnumItem calls for data type "6" find a record.
            String enumName = SilentJSONUtils.cast(data.get("enumitem")
                .toString(), LinkedHashMap.class)
                .get("name")
                .toString();
            DynamicObject modelNumberClassEntity = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
            if (modelNumberClassEntity == null)
                return Optional.of(ImportMsgUtils.importInvalidEnumItem());
        } else {
            // 数据类型为枚举时枚举项必填
            if ("6".equals(datatype))
                return Optional.of(ImportMsgUtils.importInvalidEnumItemValue());
        }

        // The member id is needed both as the ThreadCache mapping key and for the data-existence
        // check.
        long memId = Long.parseLong(data.get("id")
            .toString());

        // 3段长编码的成员校验映射字段
        if (longSplits.length == 3) {
            // Only existing members whose data type changes, and new members, reserve a column. An
            // unchanged data type passes without touching ThreadCache.
            Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
            // 存在时，老的数据和传过来的数据要做比较 数据类型是否一致
            if (existingDy.isPresent()) {
                DynamicObject dynamicObject = existingDy.get();
                String oldDatatype = dynamicObject.getString("datatype");
                // 数据类型发生了变更
                if (!datatype.equals(oldDatatype)) {
                    // For enum type "6", the enum item's own data type decides which column kind
                    // is needed.
                    if ("6".equals(datatype)) {
                        // 数据类型为枚举时取枚举项的数据类型
                        String enumName = SilentJSONUtils.cast(data.get("enumitem")
                            .toString(), LinkedHashMap.class)
                            .get("name")
                            .toString();
                        datatype = BatchImportReadOnlyCache.getEnumItem(enumName, dimId)
                            .getString("datatype");
                    }
                    // Each shared copy of the member sits under its own parent and needs its own
                    // column there, so every share is reserved before the member itself.
                    List<DynamicObject> shareMembers = PersistProxy.instance.listShareMembers(ImportHelper.getNumber(dynamicObject));
                    // 校验共享成员 更改数据类型后超过最大映射字段数时返回错误
                    Map<Long, String> reserved = new LinkedHashMap<>();
                    for (DynamicObject shareMember : shareMembers) {
                        long shareId = shareMember.getLong("id");
                        String shareParNum = shareMember.getString("parent.number");
                        // 校验是否超过了最大限制
                        if (!checkMaxMappingField(datatype, shareId, shareParNum, dimId)) {
                            // Earlier shares of this row already hold columns in ThreadCache, so
                            // they are released before rejecting.
                            releaseMappingFields(reserved, dimId);
                            return Optional.of(ImportMsgUtils.importOverstepMaxLimitOfShare());
                        }
                        reserved.put(shareId, shareParNum);
                    }

                    // 校验非共享成员 校验是否超过了最大限制
                    if (!checkMaxMappingField(datatype, memId, parentNum, dimId)) {
                        releaseMappingFields(reserved, dimId);
                        return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
                    }
                    // The member's own reservation joins the list so that the data check below can
                    // undo it too.
                    reserved.put(memId, parentNum);

                    // 已有数据时不允许修改数据类型
                    if (checkHavedData(data)) {
                        releaseMappingFields(reserved, dimId);
                        return Optional.of(ImportMsgUtils.importInvalidDatatype());
                    }
                }
                // 新成员校验映射字段最大限制
            } else if (longSplits.length == 3) {
                // New fields of enum type take the column kind of their enum item, as for changed
                // members.
                if ("6".equals(datatype)) {
                    String enumName = SilentJSONUtils.cast(data.get("enumitem")
                        .toString(), LinkedHashMap.class)
                        .get("name")
                        .toString();
                    datatype = BatchImportReadOnlyCache.getEnumItem(enumName, dimId)
                        .getString("datatype");
                }
                // 校验是否超过了最大限制
                if (!checkMaxMappingField(datatype, memId, parentNum, dimId))
                    return Optional.of(ImportMsgUtils.importOverstepMaxLimit());
                // 对于普通字段，因为按照编码导入，当父为字段存储时，会出现当前节点的类型为字段组类型，还有在当前节点中新增
                // 数据类型和父的字段组类型不匹配的现象，所以要校验，检查和父的字段组类型的匹配性
                DynamicObject parGroupType =
                    PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum))
                        .get(0);
                // A mapping for memId exists only if checkMaxMappingField just assigned one. The
                // check then confirms that the assigned column name suits the parent's group type.
                if (ThreadCache.get(dimId) != null && ((Map)ThreadCache.get(dimId)).get(memId) != null) {
                    String fieldName = (String)((Map)ThreadCache.get(dimId)).get(memId);
                    if (!ExtDimensionHelper.checkIsExistOfField(fieldName, parGroupType.getString("grouptype"))) {
                        return Optional.of(ImportMsgUtils.fieldNameIsNull());
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**
     * 释放本行已在ThreadCache中占用的映射字段
     */
    private void releaseMappingFields(Map<Long, String> reserved, long dimId) {
        // With no map for this dimension, nothing was reserved in this thread.
        Object cached = ThreadCache.get(dimId);
        if (cached == null)
            return;
        Map<Long, String> id2Mapping = (Map<Long, String>)cached;
        for (Map.Entry<Long, String> entry : reserved.entrySet()) {
            // remove both drops the member's mapping and returns its column. An absent or empty
            // mapping (from group type "3") has no list entry to return.
            String field = id2Mapping.remove(entry.getKey());
            if (StringUtils.isEmpty(field))
                continue;
            // The prefix picks the list. For example, "numext4" with dimId 100 and parent "G1" is
            // removed from key "100G1nums".
            String key = field.startsWith(textPrefix) ? "txts" : field.startsWith(numPrefix) ? "nums" : "dates";
            Object list = ThreadCache.get(dimId + entry.getValue() + key);
            if (list != null) {
                ((List<String>)list).remove(field);
                // The list is changed in place, and putting it back keeps the cache entry pointing
                // at it.
                ThreadCache.put(dimId + entry.getValue() + key, list);
            }
        }
        // Writes the map back after the removals.
        ThreadCache.put(dimId, id2Mapping);
    }

    /**
     * 检查维度成员是否有对应的数据 有数据则不可修改数据类型
     */
    private boolean checkHavedData(Map<String, Object> data) {
        long memId = Long.parseLong(data.get("id")
            .toString());
        String number = data.get("number")
            .toString();
        // The model's shownumber scopes both data lookups.
        String shownumber = ImportContextHolder.getImportContext()
            .getImportModel()
            .getString("shownumber");
        // Looks for extension data stored under this member id, within the row's "extparent"
        // value.
        boolean existDataOfExt = ExtDataServiceHelper.isExistDataOfExt(shownumber, Collections.singletonList(memId),
            (DynamicObject)data.get("extparent"));
        // Also looks for investment extension data that refers to the member by number.
        boolean existDataOfInvestExtMem =
            ExtDataServiceHelper.isExistDataOfInvestExtMem(shownumber, "", Collections.singletonList(number));
        // Either kind of existing data blocks a data type change.
        return existDataOfExt || existDataOfInvestExtMem;
    }

    /**
     * Returns false when the parent group already uses as many columns of this kind as its limit
     * allows. The count is existing children of matching type, plus enum children whose item type
     * matches, plus columns handed out earlier in this import. Otherwise it records the first free
     * column for this id and returns true.
     */
    private boolean checkMaxMappingField(String datatype, long id, String parentNum, long dimId) {
        List<String> dataFieldArray = new ArrayList<>();
        // 记录本次导入中各类型已分配的映射字段
        List<String> txts = new ArrayList<>(16);
        List<String> nums = new ArrayList<>(16);
        List<String> dates = new ArrayList<>(16);
        Map<Long, String> id2Mapping = new HashMap(16);
        // Reusing the thread's map keeps assignments from earlier rows.
        id2Mapping = ThreadCache.get(dimId) != null ? (Map)ThreadCache.get(dimId) : id2Mapping;
        String type = "";
        // The parent is looked up by number, and get(0) assumes it exists.
        DynamicObject parGroupType =
            PersistProxy.instance.batchGetNonShareMember(Collections.singletonList(parentNum))
                .get(0);
        String grouptype = parGroupType.getString("grouptype");
        // Group type "3" has no column limit: the id gets an empty mapping and is accepted.
        if ("3".equals(grouptype)) {
            id2Mapping.put(id, "");
            return true;
        }
        Integer numMax = 0;
        Integer textMax = 0;
        Integer dateMax = 0;
        // Per-kind limits come from the parent's group type. The zeros passed in are only initial
        // arguments.
        Tuple<Integer, Integer, Integer> tuple =
            ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax, grouptype);
        numMax = tuple.p1;
        textMax = tuple.p2;
        dateMax = tuple.p3;

        // 父的子成员的数据类型
        List<DynamicObject> childDy = BatchImportReadOnlyCache.getDatatype(dimId, parentNum);
        // dataTypeEnums holds every data type that shares the same column kind.
        List<String> dataTypeEnums = new ArrayList<>(16);
        // TXT uses text columns. CURRENCY, UNCURRENCY, PROPORTION and DEFAULT share numeric
        // columns. DATETP uses date columns. Any other type leaves type empty, so no branch below
        // assigns anything, yet the caches are still stored and true is returned.
        if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
            dataTypeEnums.add(DataTypeEnum.TXT.getOIndex());
            dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
            type = EXTFIELD_TEXT;
        } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex()) || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
            || datatype.equals(DataTypeEnum.PROPORTION.getOIndex()) || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
            dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex(),
                DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
            dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
            type = EXTFIELD_NUM;
        } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
            dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
            dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
            type = EXTFIELD_DATE;
        }
        // 获取真正的映射到的字段的集合
        List<DynamicObject> results = null;
        // A parent with no cached children counts as having none.
        if (childDy == null) {
            results = new ArrayList<>(0);
        } else {
            results = childDy.stream()
                .filter(x -> dataTypeEnums.contains((x.getString("datatype"))))
                .collect(Collectors.toList());
        }
        // fieldmapped collects every column already taken, so the scan below can skip it.
        List<String> fieldmapped = results.stream()
            .map(x -> (String)(x.get("fieldmapped")))
            .collect(Collectors.toList());

        // Enum children are counted here when their enum item's type matches.
        List<DynamicObject> enumDatatypes = BatchImportReadOnlyCache.getEnumDatatype(dimId);
        List<DynamicObject> enumDatas = null;
        if (childDy != null) {
            // An enum child counts only if its enum item belongs to this dimension and the item's
            // data type has the same column kind.
            enumDatas = childDy.stream()
                .filter(out -> enumDatatypes.stream()
                    .anyMatch(in -> (out.getLong("enumitem.id") == in.getLong("id"))))
                .filter(dt -> dataTypeEnums.contains((dt.getString("enumitem.datatype"))))
                .collect(Collectors.toList());
        } else {
            enumDatas = new ArrayList<>(0);
        }

        // sum is the number of columns of this kind already in use under the parent.
        int sum = results.size();
        if (enumDatas != null && enumDatas.size() > 0) {
            sum += enumDatas.size();
            fieldmapped.addAll(
                enumDatas.stream().map(x -> (String)(x.get("fieldmapped"))).collect(Collectors.toList()));
        }

        // 加上本次导入中已分配的字段
        Object texts = ThreadCache.get(dimId + parentNum + "txts");
        Object numes = ThreadCache.get(dimId + parentNum + "nums");
        Object dat = ThreadCache.get(dimId + parentNum + "dates");
        // Lists from earlier rows replace the empty defaults, so this import's own reservations
        // count too.
        if (texts != null)
            txts = (List<String>)texts;
        if (numes != null)
            nums = (List<String>)numes;
        if (dat != null)
            dates = (List<String>)dat;
        if (EXTFIELD_TEXT.equals(type)) {
            sum += txts.size();
            fieldmapped.addAll(txts);
            // For example, a text limit of 5 with 3 existing children and 2 earlier reservations
            // gives 5, which is rejected. With 4 the row gets a free column.
            if (sum >= textMax)
                return false;
            else {
                // 取第一个未被占用的字段
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    // Candidates are scanned in order, and the first one not taken is recorded as
                    // prefix plus its 1-based position. If slots 1 and 2 are taken, that is
                    // "textext3".
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        id2Mapping.put(id, textPrefix + i);
                        txts.add(textPrefix + i);
                        break;
                    }
                }
            }
        } else if (EXTFIELD_NUM.equals(type)) {
            sum += nums.size();
            fieldmapped.addAll(nums);
            if (sum >= numMax)
                return false;
            else {
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    // The numeric kind follows the same first-free rule, using numPrefix.
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        id2Mapping.put(id, numPrefix + i);
                        nums.add(numPrefix + i);
                        break;
                    }
                }
            }
        } else if (EXTFIELD_DATE.equals(type)) {
            sum += dates.size();
            fieldmapped.addAll(dates);
            if (sum >= dateMax)
                return false;
            else {
                for (int i = 1; i <= dataFieldArray.size(); i++) {
                    // The date kind follows the same first-free rule, using datePrefix.
                    if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                        id2Mapping.put(id, datePrefix + i);
                        dates.add(datePrefix + i);
                        break;
                    }
                }
            }
        }
        // All four entries are written back, because newly created lists exist only locally until
        // they are put into the cache.
        ThreadCache.put(dimId, id2Mapping);// 记录成员跟字段的对应关系
        ThreadCache.put(dimId + parentNum + "txts", txts);
        ThreadCache.put(dimId + parentNum + "nums", nums);
        ThreadCache.put(dimId + parentNum + "dates", dates);
        return true;
    }

}
