/*
 * Base for report plugins that use the spread control keyed report instead of a template.
 * Subclasses supply the current organization through getCurrentOrgInfo. getECPCByNumber caches the
 * numbers and names of two virtual currencies in the page cache and looks them up by currency
 * number. Two getters share a map of relation-member suppliers, which is serialized into the page
 * cache and restored from there when the map is rebuilt.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgECTranSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.util.FillDataUtils;

/**
 * @Description: 投资共享平台 - 业务报表基类
 *
 */
public abstract class AbstractSheetBasePlugin extends AbstractTemplateBasePlugin {

    private static final String is_orgInRanks = "isOrgInRanks";
    protected static final String SPREAD_KEY = "report";

    @Override
    protected boolean isTemplatePlugin() {
        return false;
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Returns the number and name of one of the real organization's two virtual currencies. On
     * first use the pair list is built as "num0,name0;num1,name1" and cached under ECPC. The EC
     * currency number picks the first pair and any other number picks the second. Example: with
     * the cache "A,a;B,b", the EC number gives {"A","a"} and any other number gives {"B","b"}.
     */
    public String[] getECPCByNumber(String number) {

        String ecpccache = getPageCache().get("ECPC");
        if (StringUtil.isEmptyString(ecpccache)) {
            List<DimMember> virtualCurrs = FillDataUtils.getVirtualCurr(this.getRealOrgInfo().p1);
            if (virtualCurrs.size() == 2) {
                ecpccache = String.format("%s,%s;%s,%s", virtualCurrs.get(0).getNumber(), virtualCurrs.get(0).getName(),
                        virtualCurrs.get(1).getNumber(), virtualCurrs.get(1).getName());

                getPageCache().put("ECPC", ecpccache);
            }
        }
        // If fewer or more than two currencies came back, nothing is cached and ecpccache stays
        // empty, so the given number is returned as both number and name.
        if (StringUtil.isEmptyString(ecpccache)) {
            return new String[] {number, number};
        }
        return ecpccache.split(";")[StringUtil.equals(number, CurrencyEnum.EC.getNumber()) ? 0 : 1].split(",");
    }

    /**
     * Installs an empty view-point and page filter only when the manager has none, so an existing
     * filter is kept.
     */
    protected void initSpreadFilter(SpreadManager spm) {
        if (spm.getFilter() == null) {
            ViewPointDimDomain view = new ViewPointDimDomain();
            PageDimDomain page = new PageDimDomain();
            spm.setFilter(new FilterView(view, page));
        }

    }

    /**
     * Does nothing here; subclasses may override it, as they may checkDimensionMembers.
     */
    protected void refreshReport() {

    }

    protected void checkDimensionMembers() {

    }

    protected abstract Pair<Long, String> getCurrentOrgInfo();

    /**
     * getECPCByNumber and both supplier getters use this rather than getCurrentOrgInfo, so
     * overriding it changes the org they work with.
     */
    protected Pair<Long, String> getRealOrgInfo() {
        return getCurrentOrgInfo();
    }

    /**
     * Holds suppliers keyed by org id as a string, plus the fixed key TranEC_Supplier. Both
     * supplier getters share the map and restore it lazily from the page cache.
     */
    private Map<String, IRelaMembSupplier<String, String>> pool = null;

    /**
     * Returns the supplier for the real org id. On first use it is built from the org id, the org
     * string and the model id, and the whole pool is written back to the page cache under
     * Rela_Supplier_key.
     */
    @SuppressWarnings("unchecked")
    protected IRelaMembSupplier<String, String> getOrgRelaMembSupplier() {
        Pair<Long, String> orgInfo = getRealOrgInfo();

        //反序列化缓存
        if (pool == null) {
            String serial = getPageCache().get("Rela_Supplier_key");
            if (StringUtils.isEmpty(serial)) {
                pool = new HashMap<>(16);
            } else {
                pool = (Map<String, IRelaMembSupplier<String, String>>) deSerializedBytes(serial);
            }
        }
        IRelaMembSupplier<String, String> supplier = pool.get(String.valueOf(orgInfo.p1));
        if (supplier == null) {
            supplier = new OrgRelaMembSupplier(orgInfo.p1, orgInfo.p2, getModelId());
            pool.put(String.valueOf(orgInfo.p1), supplier);
            //序列化进缓存
            getPageCache().put("Rela_Supplier_key", toByteSerialized(pool));
        }

        return supplier;
    }

    @SuppressWarnings("unchecked")
    protected IRelaMembSupplier<String, String> getOrgTranECSupplier() {
        //反序列化缓存
        if (pool == null) {
            String serial = getPageCache().get("TranEC_Supplier_key");
            if (StringUtils.isEmpty(serial)) {
                pool = new HashMap<>(16);
            } else {
                pool = (Map<String, IRelaMembSupplier<String, String>>) deSerializedBytes(serial);
            }
        }
        IRelaMembSupplier<String, String> supplier = pool.get("TranEC_Supplier");
        if (supplier == null) {
            supplier = new OrgECTranSupplier(getModelId());
            pool.put("TranEC_Supplier", supplier);
            //序列化进缓存
            getPageCache().put("TranEC_Supplier_key", toByteSerialized(pool));
        }

        return supplier;
    }

}
