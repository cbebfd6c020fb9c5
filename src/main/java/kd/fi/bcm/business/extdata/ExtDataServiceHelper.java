/*
 * Reads, writes and deletes extended data rows and answers whether such data or references to it
 * exist. dataEntity picks the storage entity from a group type, modelIdOf turns a model show
 * number into an id, ExtFieldMappedService maps dimension and field numbers to storage columns,
 * and storageDimField renames the entity column to org for equity rows. queryDataset builds
 * filters and a select list and can group and sum; saveData loads the rows to update, creates new
 * rows, fills both and saves them in one call. The existence checks each run exists queries
 * against the data entities or the model and reference tables.
 */
package kd.fi.bcm.business.extdata;

import kd.bos.dataentity.entity.DynamicObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;

public class ExtDataServiceHelper {

    /** The entity the rows of a group type are kept in: common, equity, or transaction (business) data. */
    public static String dataEntity(Object grouptype) {
        // The group type is compared as text with the enum indexes; null or any unmatched value
        // falls through to the transaction entity, e.g. null gives bcm_extenddata_bus.
        String type = grouptype == null ? null : grouptype.toString();
        if (kd.fi.bcm.common.enums.ExtendDimGroupType.COMMON.getIndex().equals(type)) {
            return "bcm_extenddata";
        }
        if (kd.fi.bcm.common.enums.ExtendDimGroupType.EQUITY.getIndex().equals(type)) {
            return "bcm_extenddata_inv";
        }
        return "bcm_extenddata_bus";
    }

    private static long modelIdOf(Object showNumber) {
        // A null show number or one with no model gives 0 instead of failing.
        Long id = showNumber == null ? null : kd.fi.bcm.common.cache.MemberReader.findModelIdByShowNum(showNumber.toString());
        return id == null ? 0L : id;
    }

    private static String groupTypeOf(long modelId, String extModelNumber) {
        // The group type comes from the extended model's group, found by model id and model
        // number; when no model matches, null is returned and dataEntity then picks the
        // transaction entity.
        DynamicObject model = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_extendsmodel", "extendsgroup.grouptype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId),
                        new kd.bos.orm.query.QFilter("number", "=", extModelNumber)});
        return model == null ? null : model.getString("extendsgroup.grouptype");
    }

    /**
     * The stored rows of the query's extended data model, limited by its dimension filters and its
     * custom filter, with the dimension and extended field columns asked for (under their storage
     * names); summed over the selected columns when asked to.
     */
    @SuppressWarnings("unchecked")
    public static DataSet queryDataset(EdQueryComInfo eqi) {
        long modelId = modelIdOf(eqi.getModelNum());
        String group = eqi.getExtGroup() == null ? null : eqi.getExtGroup().toString();
        ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, group);
        String entity = dataEntity(eqi.getGrouptype());
        java.util.List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        // Rows are always limited to the model's show number; the data model filter is added only
        // when one is given.
        filters.add(new kd.bos.orm.query.QFilter("modelnumber", "=", eqi.getModelNum()));
        if (eqi.getExtModel() != null) {
            filters.add(new kd.bos.orm.query.QFilter("datamodel", "=", eqi.getExtModel()));
        }
        // Maps each dimension number to the member numbers it is filtered on.
        java.util.Map<String, String[]> dimFilter = (java.util.Map<String, String[]>) eqi.getDimFilter();
        if (dimFilter != null && !dimFilter.isEmpty()) {
            // One mapping call covers every filtered dimension.
            java.util.Map<String, String> dimFields = mapped.getDimsFieldMapped(dimFilter.keySet().toArray(new String[0]));
            dimFilter.forEach((dim, members) -> {
                // Null members are dropped, so a dimension whose members are all null adds no
                // filter at all instead of an empty in-list.
                java.util.List<String> values = new ArrayList<>();
                if (members != null) {
                    for (String m : members) {
                        if (m != null) {
                            values.add(m);
                        }
                    }
                }
                if (!values.isEmpty()) {
                    String field = dimFields.get(dim);
                    // Equity rows keep the entity dimension in the org column, the same rule as
                    // storageDimField.
                    if ("bcm_extenddata_inv".equals(entity) && "entity".equals(field)) {
                        field = "org";
                    }
                    filters.add(new kd.bos.orm.query.QFilter(field, "in", values));
                }
            });
        }
        if (eqi.getCustomFilter() != null) {
            filters.add(eqi.getCustomFilter());
        }
        java.util.List<String> dimCols = new ArrayList<>();
        if (eqi.getDimselects() != null) {
            // Dimension columns are selected under their storage names so they match the filters
            // and the grouping keys.
            for (String field : mapped.getDimsFieldMapped(eqi.getDimselects()).values()) {
                dimCols.add(storageDimField(entity, field));
            }
        }
        java.util.List<String> extCols = new ArrayList<>();
        if (eqi.getExtselects() != null) {
            extCols.addAll(mapped.getColsFieldMapped(eqi.getExtselects()).values());
        }
        java.util.List<String> select = new ArrayList<>();
        // When summing, id is left out because it would make every row its own group; otherwise id
        // is selected first.
        if (!eqi.isNeedSum()) {
            select.add("id");
        }
        select.addAll(dimCols);
        select.addAll(extCols);
        DataSet ds = kd.bos.servicehelper.QueryServiceHelper.queryDataSet(ExtDataServiceHelper.class.getName(), entity,
                String.join(",", select), filters.toArray(new kd.bos.orm.query.QFilter[0]), null);
        // Without dimension columns there is nothing to group by, so the raw rows are returned
        // even when a sum was asked for.
        if (!eqi.isNeedSum() || dimCols.isEmpty()) {
            return ds;
        }
        kd.bos.algo.GroupbyDataSet grouped = ds.groupBy(dimCols.toArray(new String[0]));
        for (String col : extCols) {
            // Only extended columns whose storage name starts with numext are summed.
            if (col != null && col.startsWith("numext")) {
                grouped = grouped.sum(col);
            }
        }
        return grouped.finish();
    }

    /** Writes the rows of the save info: updates the stored rows by id, adds the new rows. */
    public static void saveData(EDSaveComInfo edSaveComInfo) {
        // The entity is decided by the group type stored on the extended model, not by anything
        // the save info carries.
        long modelId = modelIdOf(edSaveComInfo.getShowNumber());
        String group = edSaveComInfo.getExtGroup() == null ? null : edSaveComInfo.getExtGroup().toString();
        String entity = dataEntity(groupTypeOf(modelId, edSaveComInfo.getExtModelNumber()));
        ExtFieldMappedService mapped = new ExtFieldMappedService(modelId, group);
        String[] cols = edSaveComInfo.getCols() == null ? new String[0] : edSaveComInfo.getCols();
        String[] dims = edSaveComInfo.getDims() == null ? new String[0] : edSaveComInfo.getDims();
        java.util.Map<String, String> colFields = mapped.getColsFieldMapped(cols);
        // The row dimensions and the fixed dimensions are merged, duplicates dropped, so one
        // mapping call covers both.
        java.util.Set<String> allDims = new java.util.LinkedHashSet<>(java.util.Arrays.asList(dims));
        allDims.addAll(edSaveComInfo.getFixDim().keySet());
        java.util.Map<String, String> dimFields = mapped.getDimsFieldMapped(allDims.toArray(new String[0]));
        java.util.List<DynamicObject> toSave = new ArrayList<>();
        java.util.Map<Long, DynamicObject> stored = new java.util.HashMap<>();
        // Stored rows are loaded only when there are updates, and only with id plus the mapped
        // value and dimension columns the fill step will set.
        if (!edSaveComInfo.getUpdateValues().isEmpty()) {
            java.util.Set<String> loadFields = new java.util.LinkedHashSet<>();
            loadFields.add("id");
            for (String f : colFields.values()) {
                if (f != null) {
                    loadFields.add(f);
                }
            }
            for (String f : dimFields.values()) {
                if (f != null) {
                    loadFields.add(storageDimField(entity, f));
                }
            }
            // Rows are loaded by id alone; an id with no stored row is absent from the map and is
            // skipped below.
            for (DynamicObject row : kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, String.join(",", loadFields),
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", edSaveComInfo.getUpdateValues().keySet())})) {
                stored.put(row.getLong("id"), row);
            }
        }
        for (java.util.Map.Entry<Long, Object[]> e : edSaveComInfo.getUpdateValues().entrySet()) {
            DynamicObject row = stored.get(e.getKey());
            if (row != null) {
                fill(row, entity, cols, colFields, e.getValue(), dims, dimFields, edSaveComInfo.getUpdateDimValues().get(e.getKey()), edSaveComInfo);
                toSave.add(row);
            }
        }
        // Each new row takes its values from getAddValues and its dimension members from
        // getAddDimValues at the same index i.
        for (int i = 0; i < edSaveComInfo.getAddValues().size(); i++) {
            DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(entity);
            // New rows get the model show number and the data model number; updated rows keep the
            // ones they already have.
            row.set("modelnumber", edSaveComInfo.getShowNumber());
            row.set("datamodel", edSaveComInfo.getExtModelNumber());
            fill(row, entity, cols, colFields, edSaveComInfo.getAddValues().get(i), dims, dimFields,
                    edSaveComInfo.getAddDimValues().get(i), edSaveComInfo);
            toSave.add(row);
        }
        // All updated and new rows go in one save call; nothing is saved when the list is empty.
        if (!toSave.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
    }

    private static void fill(DynamicObject row, String entity, String[] cols, java.util.Map<String, String> colFields, Object[] values,
            String[] dims, java.util.Map<String, String> dimFields, String[] dimValues, EDSaveComInfo info) {
        // Values are paired with columns by position and the loop stops at the shorter array; a
        // null values array leaves every column as it is, and a column with no mapping is skipped.
        for (int i = 0; values != null && i < cols.length && i < values.length; i++) {
            String field = colFields.get(cols[i]);
            if (field != null) {
                row.set(field, values[i]);
            }
        }
        // Dimension members pair with dims by position; a null member leaves the row's current
        // value.
        for (int i = 0; dimValues != null && i < dims.length && i < dimValues.length; i++) {
            if (dimValues[i] != null) {
                row.set(storageDimField(entity, dimFields.get(dims[i])), dimValues[i]);
            }
        }
        // Fixed members are set last, so they override a per-row member of the same dimension,
        // e.g. a row member A and a fixed member B leave B.
        info.getFixDim().forEach((dim, member) -> row.set(storageDimField(entity, dimFields.get(dim)), member));
    }

    /** The column a dimension's field is kept in: an equity row keeps its organisation as org. */
    public static String storageDimField(String entity, String field) {
        // For example, bcm_extenddata_inv with entity gives org, while bcm_extenddata with entity
        // stays entity.
        return "bcm_extenddata_inv".equals(entity) && "entity".equals(field) ? "org" : field;
    }

    /** Deletes the stored rows of the data model that carry all the fixed dimension members of the save info. */
    public static void deleteDataBySaveInfo(EDSaveComInfo edclearComInfo) {
        long modelId = modelIdOf(edclearComInfo.getShowNumber());
        String group = edclearComInfo.getExtGroup() == null ? null : edclearComInfo.getExtGroup().toString();
        String entity = dataEntity(groupTypeOf(modelId, edclearComInfo.getExtModelNumber()));
        // Only the fixed dimensions are mapped, since they are the only delete criteria besides
        // the model and data model.
        java.util.Map<String, String> dimFields = new ExtFieldMappedService(modelId, group)
                .getDimsFieldMapped(edclearComInfo.getFixDim().keySet().toArray(new String[0]));
        java.util.List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        filters.add(new kd.bos.orm.query.QFilter("modelnumber", "=", edclearComInfo.getShowNumber()));
        filters.add(new kd.bos.orm.query.QFilter("datamodel", "=", edclearComInfo.getExtModelNumber()));
        // Each fixed member adds an equality filter; with no fixed dimensions only the two filters
        // above remain, so every row of that data model is deleted.
        edclearComInfo.getFixDim().forEach((dim, member) ->
                filters.add(new kd.bos.orm.query.QFilter(storageDimField(entity, dimFields.get(dim)), "=", member)));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
    }

    /** Deletes the stored rows of the data model by their ids. */
    public static void deleteDataByIds(String showNumber, String extModelNumber, java.util.Collection<Long> rowIds) {
        // Empty input returns before any lookup or delete.
        if (rowIds == null || rowIds.isEmpty()) {
            return;
        }
        String entity = dataEntity(groupTypeOf(modelIdOf(showNumber), extModelNumber));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete(entity,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", rowIds)});
    }

    /** The value as a number: numbers and numeric text converted, anything else (or blank) null. */
    public static BigDecimal getBigDecimal(Object value) {
        // Null gives null and a BigDecimal is returned as it is.
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            // Going through toString keeps the decimal form, e.g. a Double 0.1 gives 0.1 rather
            // than its binary expansion.
            return new BigDecimal(value.toString());
        }
        // Text is trimmed first, e.g. " 12.5 " gives 12.5, while blank or non-numeric text gives
        // null.
        String t = value.toString().trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whether equity data (bcm_extenddata_inv) holds a value in the storage column of any of the
     * extended fields (numbers), in the model's extended data models (only the one numbered extModelNumber,
     * when extModelNumber is given).
     */
    public static boolean isExistDataOfInvestExtMem(String shownumber, String extModelNumber, List<String> fieldNumbers) {
        if (fieldNumbers == null || fieldNumbers.isEmpty()) {
            return false;
        }
        long modelId = modelIdOf(shownumber);
        // The link rows of bcm_extmodelfield are found by model id and field number, narrowed to
        // one extended model when its number is given.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("extmodelid.model", "=", modelId);
        filter.and(new kd.bos.orm.query.QFilter("extfield.number", "in", fieldNumbers));
        if (extModelNumber != null && !extModelNumber.trim().isEmpty()) {
            filter.and(new kd.bos.orm.query.QFilter("extmodelid.number", "=", extModelNumber.trim()));
        }
        // Each link row gives a data model and its field's storage column; one exists query per
        // row checks equity data, and the first hit returns true.
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_extmodelfield", "extmodelid.number,extfield.fieldmapped", filter.toArray())) {
            java.util.List<String> models = new ArrayList<>(1);
            models.add(row.getString("extmodelid.number"));
            if (existsValue("bcm_extenddata_inv", shownumber, models, row.getString("extfield.fieldmapped"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a stored row of the data models has a value in the column. */
    private static boolean existsValue(String entity, String modelShowNumber, java.util.Collection<String> dataModels, String column) {
        // A blank column or no data models gives false without a query.
        if (column == null || column.trim().isEmpty() || dataModels == null || dataModels.isEmpty()) {
            return false;
        }
        // The column is tested for not null within the model's show number and the given data
        // models.
        return kd.bos.servicehelper.QueryServiceHelper.exists(entity, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("modelnumber", "=", modelShowNumber),
                new kd.bos.orm.query.QFilter("datamodel", "in", dataModels),
                kd.bos.orm.query.QFilter.isNotNull(column.trim())});
    }

    /** The numbers of the extended data models (bcm_extendsmodel) built on the group. */
    private static java.util.Set<String> dataModelsOfGroup(DynamicObject group) {
        java.util.Set<String> numbers = new java.util.LinkedHashSet<>();
        // A null group has no data models.
        if (group == null) {
            return numbers;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_extendsmodel", "number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extendsgroup", "=", group.getLong("id"))})) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** The storage columns of one kind: prefix + 1 ... prefix + max (e.g. textext1..textext20). */
    public static List<String> getSQLFieldArray(String prefix, Integer max) {
        // A null max gives an empty list, e.g. prefix numext with max 3 gives numext1, numext2,
        // numext3.
        List<String> list = new java.util.ArrayList<>(max == null ? 0 : max);
        for (int i = 1; max != null && i <= max; i++) {
            list.add(prefix + i);
        }
        return list;
    }

    /** Whether any of the extended fields is used by an extended data model (bcm_extmodelfield). */
    public static boolean isExistQuoteOfExtModel(List<Long> fieldIds) {
        if (fieldIds == null || fieldIds.isEmpty()) {
            return false;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_extmodelfield",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extfield", "in", fieldIds)});
    }

    /** The text as a number; null when it is not one. */
    public static BigDecimal getBigDecimal(String exepr) {
        // The cast selects the Object overload; without it the call would resolve to this method
        // and recurse.
        return getBigDecimal((Object) exepr);
    }

    private static boolean existsData(String entity, String modelShowNumber, List<String> dataModels) {
        if (dataModels == null || dataModels.isEmpty()) {
            return false;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists(entity, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("modelnumber", "=", modelShowNumber),
                new kd.bos.orm.query.QFilter("datamodel", "in", dataModels)});
    }

    /** Whether common or transaction data is stored for any of the extended data models (numbers). */
    public static boolean isExtModelExistData(String modelShowNumber, List<String> selectRowNums) {
        // The transaction entity is queried only when the common entity holds no rows.
        return existsData("bcm_extenddata", modelShowNumber, selectRowNums)
                || existsData("bcm_extenddata_bus", modelShowNumber, selectRowNums);
    }

    /** Whether equity data is stored for any of the extended data models (numbers). */
    public static boolean isExistDataOfInvestExtModel(String modelShowNumber, List<String> selectRowNums) {
        return existsData("bcm_extenddata_inv", modelShowNumber, selectRowNums);
    }

    /** Whether a template refers to any of the extended data models (bcm_extmodelref). */
    public static Boolean isExtModelUsed(long modelId, List<Long> selectRowIds) {
        // An empty selection gives FALSE without a query.
        if (selectRowIds == null || selectRowIds.isEmpty()) {
            return Boolean.FALSE;
        }
        return kd.bos.servicehelper.QueryServiceHelper.exists("bcm_extmodelref",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extmodel", "in", selectRowIds)});
    }

    /** Whether stored data of the extended data model (number) has a value in the column of any of the extended fields (ids). */
    public static boolean isExistDataOfExtMemSpecific(String modelShowNumber, String number, List<Long> oriExtFieldId, String grouptype) {
        if (oriExtFieldId == null || oriExtFieldId.isEmpty()) {
            return false;
        }
        // The checks run like isExistDataOfInvestExtMem, but fields are matched by id and the
        // entity follows the given group type.
        long modelId = modelIdOf(modelShowNumber);
        String entity = dataEntity(grouptype);
        java.util.List<String> models = new ArrayList<>(1);
        models.add(number);
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_extmodelfield", "extfield.fieldmapped",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("extmodelid.model", "=", modelId),
                        new kd.bos.orm.query.QFilter("extmodelid.number", "=", number),
                        new kd.bos.orm.query.QFilter("extfield", "in", oriExtFieldId)})) {
            if (existsValue(entity, modelShowNumber, models, row.getString("extfield.fieldmapped"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether stored data of the extended data model (number) has a member in the field of any of the dimensions (numbers). */
    public static boolean isExistDataOfDimMemSpecific(String modelShowNumber, String number, List<String> oriDimFieldNum, String grouptype) {
        if (oriDimFieldNum == null || oriDimFieldNum.isEmpty()) {
            return false;
        }
        String entity = dataEntity(grouptype);
        java.util.List<String> models = new ArrayList<>(1);
        models.add(number);
        // The mapping is built without a group.
        java.util.Map<String, String> dimFields = new ExtFieldMappedService(modelIdOf(modelShowNumber), null)
                .getDimsFieldMapped(oriDimFieldNum.toArray(new String[0]));
        for (String field : dimFields.values()) {
            // Each dimension's column is checked under its storage name, so equity data checks org
            // for the entity dimension.
            if (existsValue(entity, modelShowNumber, models, storageDimField(entity, field))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isExtModelUsed(long modelId, ArrayList<Long> selectRowIds) {
        // The cast to List selects the other overload; without it this method would call itself.
        return isExtModelUsed(modelId, (List<Long>) selectRowIds).booleanValue();
    }

    /**
     * Whether the data of the group's extended data models (group: a bcm_structofextend row) holds
     * a value in the storage column (fieldmapped) of any of the field members (ids).
     */
    public static boolean isExistDataOfExt(String modelShowNumber, List<Long> fieldIds, DynamicObject group) {
        // Null or empty input gives false before any query.
        if (fieldIds == null || fieldIds.isEmpty() || group == null) {
            return false;
        }
        java.util.Set<String> models = dataModelsOfGroup(group);
        if (models.isEmpty()) {
            return false;
        }
        // The group type is read from the group row when its type has that property; otherwise it
        // is looked up by the group's id.
        String grouptype = group.getDataEntityType().getProperties().containsKey("grouptype")
                ? group.getString("grouptype")
                : groupTypeOfMember(group.getLong("id"));
        String entity = dataEntity(grouptype);
        // Each field member's storage column is checked against data of all the group's data
        // models; the first hit returns true.
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bcm_structofextend", "fieldmapped",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", fieldIds)})) {
            if (existsValue(entity, modelShowNumber, models, row.getString("fieldmapped"))) {
                return true;
            }
        }
        return false;
    }

    private static String groupTypeOfMember(long groupId) {
        DynamicObject row = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_structofextend", "grouptype",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", groupId)});
        // Null when the id has no row, which dataEntity turns into the transaction entity.
        return row == null ? null : row.getString("grouptype");
    }

    /**
     * The stored rows of the group's extended data models that hold a value in the column
     * fieldmapped, loaded with that column and newFieldMapped, for the caller to move the values.
     */
    public static DynamicObject[] queryDataOfMem(String modelNumber, String fieldmapped, DynamicObject groupDy, String newFieldMapped) {
        java.util.Set<String> models = dataModelsOfGroup(groupDy);
        // A null group yields no data models, so the check returns before groupDy is read below; a
        // blank column also gives an empty array.
        if (models.isEmpty() || fieldmapped == null || fieldmapped.trim().isEmpty()) {
            return new DynamicObject[0];
        }
        String entity = dataEntity(groupDy.getString("grouptype"));
        // For example, textext3 and textext5 give id,textext3,textext5; a blank newFieldMapped
        // loads only id and the old column.
        String fields = "id," + fieldmapped.trim() + (newFieldMapped == null || newFieldMapped.trim().isEmpty() ? "" : "," + newFieldMapped.trim());
        return kd.bos.servicehelper.BusinessDataServiceHelper.load(entity, fields, new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("modelnumber", "=", modelNumber),
                new kd.bos.orm.query.QFilter("datamodel", "in", models),
                kd.bos.orm.query.QFilter.isNotNull(fieldmapped.trim())});
    }

}
