/*
 * Checks the consolidation scheme named in an imported row, but only when the import context
 * reports CM. The scheme number is read from the row's cslscheme JSON. It must be non-empty and
 * must match a scheme of the current model with node type 1. Lookups are cached per number in the
 * instance's map, so each number reaches the database once per validator instance. A found scheme
 * is attached to the row through RowDataExtUtil for later steps.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 合并报表~合并方案检查
 * 1.文本值为空
 * 2.文本值存在
 */
public class CslSchemeValidator extends AbstractDimensionImportValidator {

    /**
     * Maps a scheme number to its lookup result. Optional.empty marks a number that was looked up
     * and not found, so misses are cached as well as hits.
     */
    private Map<String, Optional<DynamicObject>> cachedCslSchemes = new ConcurrentHashMap<>(3);


    @Override
    public int getWeight() {
        return 1005;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (ImportContextHolder.getImportContext().isCM()) {
            Map<String, Object> billData = bill.getData();
            // The cslscheme value is turned into a string and parsed again as a map to read its
            // number.
            String cslNumber = SilentJSONUtils.cast(billData.get("cslscheme").toString(), LinkedHashMap.class).get("number").toString();

            if (StringUtils.isEmpty(cslNumber)) {
                return Optional.of(ImportMsgUtils.isNullCslScheme());
            }
            //缓存this.cachedCslSchemes中查询数据，如果没有，则读取DB并赋值。 数据可能成null
            if (Objects.isNull(cachedCslSchemes.get(cslNumber))) {
                // Double-checked under the instance lock, so concurrent rows with the same number
                // trigger a single database load; the concurrent map keeps the unlocked read
                // consistent.
                synchronized (this) {
                    if (Objects.isNull(cachedCslSchemes.get(cslNumber))) {
                        QFilter filter = new QFilter("model.id", "=", Long.valueOf(getModelId()));
                        QFilter filter2 = new QFilter("number", "=", cslNumber);
                        QFilter filter3 = new QFilter("nodetype", "=", "1");
                        // Only id, nodetype and longnumber are loaded, so those are the only
                        // scheme fields available to steps that read the attached object.
                        DynamicObject cslscheme = BusinessDataServiceHelper.loadSingle("bcm_cslscheme", "id,nodetype,longnumber", new QFilter[]{filter, filter2, filter3});
                        this.cachedCslSchemes.put(cslNumber, Optional.ofNullable(cslscheme));
                    }
                }
            }
            if (!this.cachedCslSchemes.get(cslNumber).isPresent()) {
                return Optional.of(ImportMsgUtils.notExistCslScheme());
            }
            // The cache entry is known to be non-empty here, so get() cannot fail.
            RowDataExtUtil.addCslScheme(bill, this.cachedCslSchemes.get(cslNumber).get());
        }
        return Optional.empty();
    }

}
