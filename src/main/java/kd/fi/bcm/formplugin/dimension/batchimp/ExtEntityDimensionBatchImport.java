/*
 * Configures batch import of extension-structure members, writing rows into "bcm_structofextend"
 * with "bcm_membofextend" as the member entity. setContext accepts only imports keyed by number.
 * beforeImport then runs initImportContext, which resolves the model and dimension, publishes a
 * DimensionImportContext through ImportContextHolder, builds the weight-sorted validator list and
 * the post-import handlers, and starts an asynchronous data preload. For each row, assemMemberTree
 * fills the tree object: the row's parent level decides which level-specific fields are written,
 * and the ThreadCache entry for the dimension supplies the mapped field. afterImport publishes a
 * message that clears the member cache for this tree entity.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.CommonPostImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.handlers.PermClassImportHandler;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.CheckFieldNullValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.LastLogicValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.MemberNumExistValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ModelAndDimensionConsistentValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.NonShareMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.ParentNumberExistAndSetValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.PropertyValueValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SupportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.common.SystemMemberValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.extend.ExtendsCommonValidator;

public class ExtEntityDimensionBatchImport extends AbstractDimensionBatchImport {

    @Override
    public void beforeImport() {
        // The inherited preparation runs first, and then the import context, validators and
        // handlers are rebuilt for this run.
        super.beforeImport();
        initImportContext();
    }

    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // The parent setup runs before the key check, so a rejected import has still been given
        // its request and import context.
        super.setContext(rc, ctx, startArgs);
        // 固定为按编号导入
        String keyFields = (String) ctx.getOption().get("KeyFields");
        // A null KeyFields option passes, and the check is a substring test, so "number,name" is
        // accepted and "name" alone throws before entityName is assigned.
        if (Objects.nonNull(keyFields) && !keyFields.contains("number")) {
            throw new KDBizException(ImportMsgUtils.onlySupportNumberAsUniqueKey());
        }

        // Names the tree entity that initImportContext later passes into the
        // DimensionImportContext.
        entityName = "bcm_structofextend";
        return this;
    }

    /**
     * This hook adds nothing, so only the ten fixed validators from initImportContext run.
     */
    @Override
    protected void customizeValidators(DimensionImportContext context, List<IDimensionImportValidator> existingValidators) {

    }

    /**
     * Extension members take no extra fields from a base member, so this hook is empty.
     */
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        // Non-share rows get the inherited assembly, and then status "C" and enable "1" are
        // forced, whatever the sheet says.
        super.assemBySpecialExcel(bill, memberTreeDy);
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {
        currentMemTreeDy.set("status", "C");
        currentMemTreeDy.set("enable", "1");
        // A share row takes its issysmember flag from the stored non-share member that
        // initImportContext's caller passes in, not from the sheet.
        currentMemTreeDy.set("issysmember", existingStoreMemTree.get("issysmember"));
    }

    @Override
    public String getMemberName() {
        return "bcm_membofextend";
    }

    @Override
    public void initImportContext() {

        // The model is resolved only once; when it is already set, both it and modelId are kept as
        // they are, and a null result from getCurrentModel aborts the import.
        if (Objects.isNull(model)) {
            model = getCurrentModel();
            if (Objects.isNull(model)) {
                throw new KDBizException(ImportMsgUtils.specificModelFirst());
            }
            modelId = model.getLong("id");
        }

        // getCurrentDimension already throws when the dimension id option is missing; this check
        // also covers an id that matches no record.
        if (Objects.isNull(dimension)) {
            dimension = getCurrentDimension();
            if (Objects.isNull(dimension)) {
                throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
            }
            dimensionId = dimension.getLong("id");
        }

        // The context is stored in a holder instead of being passed along, and assemMemberTree
        // reads the import dimension back from it, so this method must run before any row is
        // assembled.
        DimensionImportContext context = new DimensionImportContext(model,
                dimension,
                entityName,
                ImportHelper.getImportType(ctx),
                appId,
                isModelManager, newMembNums, null);
        ImportContextHolder.setImportContext(context);
        // A fresh list is built on every call; after customizeValidators it is sorted with o2
        // minus o1, so higher weights run first, and a validator of weight 10 runs before one of
        // weight 5.
        validators = new ArrayList<>(10);
        validators.add(new MemberNumExistValidator());
        validators.add(new SupportValidator());
        validators.add(new ModelAndDimensionConsistentValidator());

        validators.add(new ParentNumberExistAndSetValidator());
        validators.add(new CheckFieldNullValidator());
        validators.add(new SystemMemberValidator());
        validators.add(new NonShareMemberValidator());
        validators.add(new LastLogicValidator());
        // 扩展属性检验
        validators.add(new PropertyValueValidator());
        // 扩展共同检验
        validators.add(new ExtendsCommonValidator());
        // 拓展具体检验
        customizeValidators(context, validators);
        // 排下序,用权重
        validators.sort((o1, o2) -> o2.getWeight() - o1.getWeight());

        // The two handlers are created with the same context; subclasses can append more through
        // customizeHandlers.
        handlers = new ArrayList<>(5);
        handlers.add(new CommonPostImportHandler(context));
        handlers.add(new PermClassImportHandler(context));
        customizeHandlers(context,handlers);
        // The preload is handed to BatchProcessHelper instead of being called inline, so
        // initImportContext can return before PersistProxy's data is ready.
        BatchProcessHelper.handleAsync(PersistProxy.instance::preInitData);
    }

    private DynamicObject getCurrentDimension() {
        // A missing option and an id of 0 are both rejected before any query is made.
        Long importDimensionId = (Long) ctx.getOption().get("BcmDimensionId");
        if (Objects.isNull(importDimensionId) || importDimensionId == 0L) {
            throw new KDBizException(ImportMsgUtils.specificDimensionFirst());
        }
        // Only id, number and name are loaded; a null result is left to initImportContext to
        // reject.
        return BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension_ext", "id,number,name",
                new QFilter("id", "=", importDimensionId).toArray());
    }

    @Override
    public void assemMemberTree(ImportBillData bill, DynamicObject memberTreeDy, DynamicObject memberDy, boolean isNew) {
        Map<String, Object> data = bill.getData();
        // The name is overwritten only when the row carries one, so a blank cell keeps the stored
        // name on update.
        if (data.get("name") != null) {
            memberTreeDy.set("name", data.get("name"));
        }
        if (memberDy != null) {
            memberTreeDy.set("member", memberDy);
        }
        // This depends on ImportContextHolder having been filled by initImportContext.
        Long dimId = ImportContextHolder.getImportContext().getImportDimension().getLong("id");
        // The row's parent must already have been resolved; get() on an empty Optional throws
        // NoSuchElementException.
        DynamicObject parent = RowDataExtUtil.getParent(bill).get();
        long parentId = parent.getLong("id");
        int parentLevel = parent.getInt("level");
        String parentLongNum = parent.getString("longnumber");
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        // The per-thread entry for this dimension id is read as a map from tree id to mapped
        // field, and it may be absent.
        Object cache = ThreadCache.get(dimId);

        // 更新
        if (existingDy.isPresent()) {
            // Level and long number are rebuilt from the parent on every update: a parent at level
            // 2 with long number "E!A" and row number "B" gives level 3 and "E!A!B".
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            memberTreeDy.set("datatype", data.get("datatype"));
            memberTreeDy.set("description", data.get("description"));
            memberTreeDy.set("simplename", data.get("simplename"));
            // 判断级次不一样时，不赋值级次独有字段
            if (1 == parentLevel) {
                // A parent at level 1 puts the member at level 2, where storagetype defaults to 1
                // and the group and merge flags are copied as given; members deeper than level 3
                // get none of these fields.
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 1 : data.get("storagetype"));
                memberTreeDy.set("grouptype", data.get("grouptype"));
                memberTreeDy.set("isparticipmerge", data.get("isparticipmerge"));
                memberTreeDy.set("isaccountoffset", data.get("isaccountoffset"));
            } else if (2 == parentLevel) {
                // A parent at level 2 puts the member at level 3: storagetype defaults to 2, and
                // exchange and entryrate default to "1".
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
                memberTreeDy.set("exchange", data.get("exchange") == null ? "1" : data.get("exchange"));
                memberTreeDy.set("entryrate", data.get("entryrate") == null ? "1" : data.get("entryrate"));
                // An enum item is linked only for datatype "6" with an enumitem cell; that cell is
                // parsed as JSON, its "name" is looked up within the dimension, and a name that is
                // not found leaves the field unchanged.
                if ("6".equals(data.get("datatype")) && data.get("enumitem") != null) {
                    String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
                    DynamicObject dynamicObject = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
                    if (dynamicObject != null) {
                        memberTreeDy.set("enumitem", dynamicObject.getLong("id"));
                    }
                }
                // On update the mapped field is replaced only by a non-empty cached value, so an
                // existing mapping survives when the cache has no entry.
                if (cache != null) {
                    String fieldmapped = ((Map<Long, String>) cache).get(memberTreeDy.getLong("id"));
                    if (StringUtils.isNotEmpty(fieldmapped)) {
                        memberTreeDy.set("fieldmapped", fieldmapped);
                    }
                }
            }
            // A share row needs its stored non-share member with the same number; get() throws
            // when none exists.
            if (ImportHelper.isShareType(data)) {
                DynamicObject existingStoreData = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
        }
        // 新增
        else {
            // A new record takes the id already assigned to the row and always starts as a leaf.
            memberTreeDy.set("id", RowDataExtUtil.getId(bill));
            memberTreeDy.set("parent", parentId);
            memberTreeDy.set("level", parentLevel + 1);
            memberTreeDy.set("isleaf", true);
            memberTreeDy.set("longnumber", parentLongNum + '!' + data.get("number"));
            memberTreeDy.set("datatype", data.get("datatype"));
            memberTreeDy.set("description", data.get("description"));
            memberTreeDy.set("simplename", data.get("simplename"));
            // 判断级次不一样时，不赋值级次独有字段
            if (1 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 1 : data.get("storagetype"));
                memberTreeDy.set("grouptype", data.get("grouptype"));
                memberTreeDy.set("isparticipmerge", data.get("isparticipmerge"));
                memberTreeDy.set("isaccountoffset", data.get("isaccountoffset"));
            } else if (2 == parentLevel) {
                memberTreeDy.set("storagetype", data.get("storagetype") == null ? 2 : data.get("storagetype"));
                memberTreeDy.set("exchange", data.get("exchange") == null ? "1" : data.get("exchange"));
                memberTreeDy.set("entryrate", data.get("entryrate") == null ? "1" : data.get("entryrate"));
                // Unlike the update branch, a new row takes whatever the cache holds, including
                // null when the id has no entry.
                if (cache != null) {
                    memberTreeDy.set("fieldmapped", ((Map<Long, String>) cache).get(memberTreeDy.getLong("id")));
                }
                if ("6".equals(data.get("datatype")) && data.get("enumitem") != null) {
                    String enumName = SilentJSONUtils.cast(data.get("enumitem").toString(), LinkedHashMap.class).get("name").toString();
                    DynamicObject dynamicObject = BatchImportReadOnlyCache.getEnumItem(enumName, dimId);
                    if (dynamicObject != null) {
                        memberTreeDy.set("enumitem", dynamicObject.getLong("id"));
                    }
                }
            }
            if (ImportHelper.isShareType(data)) {
                DynamicObject existingStoreData = PersistProxy.instance.getNonShareMember(ImportHelper.getNumber(memberTreeDy), false).get();
                assemBySpecialExcelForShareMember(existingStoreData, memberTreeDy);
            } else {
                assemBySpecialExcel(bill, memberTreeDy);
            }
        }
        // Each defined property maps to a sequence and a value id; sequence 3 with value id 42
        // writes 42 into "dpropertyid3".
        Map<String, Pair<Integer, Long>> definedPropSeqIdMap = RowDataExtUtil.getDefinedProps(bill);
        for (Map.Entry<String, Pair<Integer, Long>> seqIdEntry : definedPropSeqIdMap.entrySet()) {
            Integer seq = seqIdEntry.getValue().p1;
            Long propValueId = seqIdEntry.getValue().p2;
            memberTreeDy.set("dpropertyid" + seq, propValueId);
        }
    }

    @Override
    protected void afterImport() {
        super.afterImport();
        // The clear message is keyed by the model number that is looked up from modelId, so
        // modelId must have been set by initImportContext.
        MQMessagePublisherServiceHelper.publishClearDimMemberCache(MemberReader.findModelNumberById(modelId), "bcm_structofextend");
    }

}
