/*
 * Works out, for a dimension import, whether a row depends on another row in the same data set.
 * The constructor records, per member number, whether any row with that number is not a share row,
 * and hands the full list to ImportContextHolder for the current request. As rows are picked for a
 * batch, notifyBillSelected records each number with its parent. checkBillIsDependPrevious then
 * answers from those two structures, and close empties both.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.common.enums.StorageTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 导入维度文件,校验导入的维度之间的互相依赖关系
 */
public class DimensionDependencyResolver implements AutoCloseable {

    protected static final Log LOG = LogFactory.getLog(DimensionDependencyResolver.class);

    /**
     * 待导入数据关联的维度(成员编码)信息
     */
    private Map<String, MemNumberInfoVO> existingNumberInfos = null;
    /**
     * 当前批次已选中的成员编码及其父成员编码
     */
    private Multimap<String, String> curBatchNumbers = LinkedListMultimap.create();

    /**
     * With a null or empty list nothing is built and existingNumberInfos stays null. Duplicate
     * numbers share one entry.
     */
    public DimensionDependencyResolver(List<ImportBillData> waitingBills) {
        if (!CollectionUtils.isEmpty(waitingBills)) {
            this.existingNumberInfos = new HashMap<>(waitingBills.size());
            waitingBills.stream().forEach(x -> {
                String memNumber = x.getData().getString("number");
                if (!existingNumberInfos.containsKey(memNumber)) {
                    existingNumberInfos.put(memNumber, new MemNumberInfoVO());
                }
                // The flag only ever turns on. For example, number A imported once as a share row
                // and once as a normal row ends with hasNonShareType true.
                if (!isShareType.test(x)) {
                    existingNumberInfos.get(memNumber).setHasNonShareType(true);
                }
            });
            long tick = System.currentTimeMillis();
            // Caches the rows per request id so that ImportContextHolder.checkNumberIsDepended can
            // later look up the parent numbers they reference.
            ImportContextHolder.initAllWaitingImportData(waitingBills);
            LOG.info(String.format("dimension_import:: imported data to cache: %s, cost: %s", waitingBills.size(), (System.currentTimeMillis() - tick)));
        }
    }

    /**
     * 批量创建成员时关联调用
     *
     * @param selectedBill
     */
    public void notifyBillSelected(ImportBillData  selectedBill) {
        // LinkedListMultimap keeps repeated pairs, so a number selected under two parents adds two
        // entries, and a row with no parent is stored with "".
        this.curBatchNumbers.put(selectedBill.getData().getString("number"), getParentNumber(selectedBill));
    }

    /**
     * 检查导入的数据依赖关系
     *
     * @param importBillData
     * @return
     */
    public boolean checkBillIsDependPrevious(ImportBillData importBillData) {
        // 当前成员的父节点是否已经存在
        String parentNumber = getParentNumber(importBillData);
        // A root row, whose parent is "", skips the parent tests and only meets the own-number
        // test below.
        if (StringUtils.isNotEmpty(parentNumber)) {
            // 父节点在待导入数据中存在非共享成员
            if (existingNumberInfos.containsKey(parentNumber) && existingNumberInfos.get(parentNumber).isHasNonShareType()) {
                return true;
            }
            // 共享成员依赖同编码的非共享成员,或同一父子关系已在当前批次中
            String memNumber = importBillData.getData().getString("number");
            // A share row whose number also appears as a non-share row in the data counts as
            // dependent on that row.
            if (isShareType.test(importBillData) && existingNumberInfos.get(memNumber).isHasNonShareType()) {
                return true;
            }
            // The same number and parent pair has already been selected in this batch.
            if (isShareType.test(importBillData) && curBatchNumbers.containsEntry(memNumber, parentNumber)) {
                return true;
            }
        }
        // 当前编码是否已在当前批次中
        String memNumber = importBillData.getData().getString("number");
        // Any earlier selection of the same number, under whatever parent, also counts as a
        // dependency.
        if (curBatchNumbers.containsKey(memNumber)) {
            return true;
        }
        return false;
    }

    /**
     * The parent column holds JSON text that is parsed into a map. For example, {"number":"P01"}
     * yields "P01", while an empty column or a missing number key yields "".
     */
    private String getParentNumber(ImportBillData importBillData) {
        String parentStr = importBillData.getData().getString("parent");
        String parentNumber = "";
        if (StringUtils.isNotEmpty(parentStr)) {
            Object parentNumberObj = SilentJSONUtils.cast(parentStr, LinkedHashMap.class).get("number");
            if (Objects.nonNull(parentNumberObj)) {
                parentNumber = parentNumberObj.toString();
            }
        }
        return parentNumber;
    }

    /**
     * 释放资源
     */
    @Override
    public void close() {
        // existingNumberInfos is null when the constructor got no rows.
        if (Objects.nonNull(this.existingNumberInfos)) {
            this.existingNumberInfos.clear();
        }
        if (Objects.nonNull(this.curBatchNumbers)) {
            this.curBatchNumbers.clear();
        }
    }

    /**
     * Field initializers run before the constructor body whatever their textual position, so the
     * constructor can already use this predicate. A row is share-type only when its storagetype
     * equals StorageTypeEnum.SHARE.name.
     */
    private volatile Predicate<ImportBillData> isShareType = x -> (StorageTypeEnum.SHARE.name.equals(x.getData().get("storagetype")));

}
