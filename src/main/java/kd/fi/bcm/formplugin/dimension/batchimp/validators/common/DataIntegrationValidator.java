/*
 * Rejects member rows that conflict with multidimensional data already in OLAP. It blocks three
 * cases when the member has data: adding a child under a childless parent, switching the member to
 * the label storage type, and moving it to another parent. All three rules go through
 * checkMemberHasOlapData. That method lazily loads two caches on first use and reuses them for
 * every later row this instance validates. Volatile fields with double-checked locking let
 * concurrent calls load each cache only once.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * @apiNote
 * 1. 父成员若无子成员，不允许出现非叶子节点上有多维数据；
 * 2. 不允许出现成员关联数据后，把存储类型设为标签；
 * 3. 不允许成员关联数据后变更父成员；
 */
public class DataIntegrationValidator extends AbstractDimensionImportValidator {
    /**
     * Maps member number to whether OLAP holds data for it. It is filled by one batch query, then
     * extended with false entries for numbers the query did not report.
     */
    private volatile Map<String, Boolean> olapDataMap = null;
    /**
     * Member numbers of the import dimension that exist in OLAP. It serves as a pre-filter before
     * the data map is consulted.
     */
    private volatile Set<String> olapNumberSet = null;

    @Override
    public int getWeight() {
        // Weight of this validator. The others shown here return 0, 50 and 100.
        return 5;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        //导入叶子成员，但是父成员已经关联多维数据的提示预警
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        if (parent.isPresent()) {
            // A parent with no children is still a leaf, so the imported row would make it a
            // non-leaf. This is refused only when the parent's number has OLAP data.
            boolean isHadChild = !PersistProxy.instance.listChildMembers(parent.get().getLong("id")).isEmpty();
            if (!isHadChild) {//父成员无子成员
                String parentNumber = ImportHelper.getNumber(parent.get());
                if (checkMemberHasOlapData(parentNumber)) {
                    return Optional.of(ImportMsgUtils.leafNodeAndHasOlapData());
                }
            }
        }
        //修改存储类型的提示预警处理
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        if (existingDy.isPresent()) {
            String newStorageType = ImportHelper.getImportBillProp(bill, "storagetype").toString();
            String oldStorageType = existingDy.get().getString("storagetype");
            // Fires only on an actual change whose target is the label storage type. Keeping a
            // type, or changing to any other type, is not checked here.
            if (!newStorageType.equals(oldStorageType) && StorageTypeEnum.LABEL.index.equals(newStorageType) && checkMemberHasOlapData(bill.getData().getString("number"))) {
                //禁止修改成员的存储类型为标签
                return Optional.of(ImportMsgUtils.prohibitSetLabelWhenHasData());
            }
        }
        //禁止修改父成员
        if (parent.isPresent() && existingDy.isPresent()) {
            // The stored parent is loaded by id to get its number, which is compared with the
            // row's parent.number column. If the old parent record is not found, the check is
            // skipped.
            long oldParentId = ImportHelper.getBaseDataIdCompatible(existingDy.get(), "parent");
            DynamicObject oldParentDy = PersistProxy.instance.getById(oldParentId, false);
            if (Objects.nonNull(oldParentDy)) {
                String oldParentNum = ImportHelper.getNumber(oldParentDy);
                String newParentNum = ImportHelper.getImportBillProp(bill, "parent.number").toString();
                if (!oldParentNum.equals(newParentNum) && checkMemberHasOlapData(bill.getData().getString("number"))) {
                    return Optional.of(ImportMsgUtils.prohibitChangeParentWhenHasData());
                }
            }
        }
        return Optional.empty();
    }

    private boolean checkMemberHasOlapData(String number) {
        if (Objects.isNull(olapNumberSet)) {
            synchronized (this) {
                if (Objects.isNull(olapNumberSet)) {
                    DimensionImportContext importContext = ImportContextHolder.getImportContext();
                    String modelNum = importContext.getImportModel().getString("number");
                    String dimensionNum = importContext.getImportDimension().getString("number");
                    olapNumberSet = new HashSet<>(OlapServiceHelper.getMembersOfDimFromOlap(dimensionNum, modelNum));
                }
            }
        }
        // Numbers absent from OLAP return false before the data map is built. The batch data query
        // therefore runs only once a member really exists there.
        if (!olapNumberSet.contains(number)) {
            return false;
        }
        if (Objects.isNull(olapDataMap)) {
            synchronized (this) {
                if (Objects.isNull(olapDataMap)) {
                    Map<String, Boolean> dataMap = Collections.synchronizedMap(new HashMap<>(8));
                    if (!CollectionUtils.isEmpty(olapNumberSet)) {
                        DimensionImportContext importContext = ImportContextHolder.getImportContext();
                        String modelNum = importContext.getImportModel().getString("number");
                        String dimensionNum = importContext.getImportDimension().getString("number");
                        long tick = System.currentTimeMillis();
                        // One query covers every OLAP member of the dimension, so later rows are
                        // answered from the map. The elapsed milliseconds are logged with the
                        // member count.
                        dataMap = OlapServiceHelper.judgeExistMDDataByMember(modelNum, dimensionNum, olapNumberSet);
                        LOG.info(String.format("query_olap_data_cost on cube: %s on dimension: %s with members: %s, cost %s", modelNum, dimensionNum, olapNumberSet.size(), System.currentTimeMillis() - tick));
                    }
                    olapDataMap = dataMap;
                }
            }
        }
        // Numbers the query left out are stored as false, so each lookup returns a non-null
        // Boolean.
        if (Objects.isNull(olapDataMap.get(number))) {
            olapDataMap.put(number, false);
        }
        return olapDataMap.get(number);
    }

}
