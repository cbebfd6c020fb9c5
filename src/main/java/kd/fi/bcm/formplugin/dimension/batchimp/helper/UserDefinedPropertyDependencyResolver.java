/*
 * Decides whether a row waiting for import has to wait for rows imported earlier. The constructor
 * records the number of every waiting row and also registers the rows with ImportContextHolder.
 * notifyBillSelected adds each row picked for the current batch to a second set. A row counts as
 * dependent if its parent number belongs to any waiting row, or if its own number was already
 * picked in this batch. close empties both collections.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 依赖解耦器
 */
public class UserDefinedPropertyDependencyResolver implements AutoCloseable {

    /**
     * Only the keys are used. The map stays null when the constructor receives an empty or null
     * list.
     */
    private Map<String, MemNumberInfoVO> existingNumberInfos = null;

    // 当前导入批次中哪些编码已经导入
    private Set<String> curBatchNumbers = new HashSet<>(16);

    /**
     * Duplicate numbers among the waiting rows are kept only once.
     */
    public UserDefinedPropertyDependencyResolver(List<ImportBillData> waitingBills) {
        if (!CollectionUtils.isEmpty(waitingBills)) {
            existingNumberInfos = new HashMap<>(waitingBills.size());
            waitingBills.stream().forEach(x -> {
                String memNumber = x.getData().getString("number");
                if (!existingNumberInfos.containsKey(memNumber)) {
                    existingNumberInfos.put(memNumber, new MemNumberInfoVO());
                }
            });
            ImportContextHolder.initAllWaitingImportData(waitingBills);
        }
    }

    /**
     * 通知解耦器当前成员即将导入
     * 
     * @param selectedBill
     */
    public void notifyBillSelected(ImportBillData selectedBill) {
        curBatchNumbers.add(selectedBill.getData().getString("number"));
    }

    /**
     * 判断当前导入数据是否依赖 {@link #existingNumberInfos} 中的某条数据
     * 
     * @param importBillData
     * @return
     */
    public boolean checkBillIsDependPrevious(ImportBillData importBillData) {
        String parentStr = importBillData.getData().getString("parentnumber");
        // Any non-empty parent number that appears among the waiting rows' numbers makes this row
        // dependent, even when that parent row has already been picked.
        if (StringUtils.isNotEmpty(parentStr)&&kd.bos.util.StringUtils.isNotEmpty(parentStr) && existingNumberInfos.containsKey(parentStr)) {
            return true;
        }
        String memNumber = importBillData.getData().getString("number");
        // A number already picked in this batch makes the row dependent, so two rows with the same
        // number are never placed in one batch.
        if (curBatchNumbers.contains(memNumber)) { // 自依赖
            return true;
        }
        return false;
    }

    @Override
    public void close() {
        if (Objects.nonNull(existingNumberInfos)) {
            existingNumberInfos.clear();
        }
        if (Objects.nonNull(curBatchNumbers)) {
            curBatchNumbers.clear();
        }
    }
}
