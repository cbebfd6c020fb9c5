/*
 * Base validator that measures every check: proxyValidate runs validate and then, even when it
 * throws, adds the elapsed milliseconds and one to a counter. Dividing getTotalTick by
 * getTotalCheckCnt gives the mean time per check until clearTick resets both. Model and dimension
 * ids come from ImportContextHolder.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

public abstract class AbstractDimensionImportValidator implements IDimensionImportValidator{
    /**
     * Atomic counters, so concurrent calls do not lose updates.
     */
    private volatile AtomicLong totalTick = new AtomicLong(0);
    private volatile AtomicInteger totalCheckCnt = new AtomicInteger(0);
    protected static final Log LOG = LogFactory.getLog(AbstractDimensionImportValidator.class);
    protected static final String CUR_APP = "fi-bcm-formplugin";

    @Override
    public Optional<String> proxyValidate(ImportBillData bill) {
        long tick = System.currentTimeMillis();
        try {
            return validate(bill);
        } finally {
            // Runs in finally, so failed validations are timed and counted too.
            totalTick.getAndAdd(System.currentTimeMillis() - tick);
            totalCheckCnt.getAndIncrement();
        }
    }

    public void clearTick() {
        totalTick.set(0);
        totalCheckCnt.set(0);
    }

    public long getTotalTick() {
        return totalTick.get();
    }

    public int getTotalCheckCnt() {
        return totalCheckCnt.get();
    }

    protected long getModelId() {
        return ImportContextHolder.getModelId();
    }

    protected long getDimensionId() {
        return ImportContextHolder.getDimensionId();
    }
}
