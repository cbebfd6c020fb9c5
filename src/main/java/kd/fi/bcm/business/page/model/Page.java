package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;

public class Page {

    public void bindCtrlMapping(IFormView arg0) {
        // Not done: binding run-time created controls to the form is the host's dynamic-control work, which the
        // host stand-in does not have.
    }

    public void cacheMainProp(IPageCache arg0, DataEntityPropertyCollection arg1) {
        // Not done: caching run-time added main-entity properties is the host's dynamic-metadata work, which the
        // host stand-in does not have.
    }

    public void clearOldValue(EADataPushBillPlugin arg0) {
        clearOldValue(arg0.getView());
    }

    public void clearOldValue(MultiDimQueryAnalysisPlugin arg0) {
        clearOldValue(arg0.getView());
    }

    /** Drops the values this page kept in the view's page cache (one per element sign, see updatePage). */
    private void clearOldValue(IFormView view) {
        if (view == null || view.getPageCache() == null) {
            return;
        }
        IPageCache cache = view.getPageCache();
        for (Area a : areaList) {
            for (Element e : a.getElementListList()) {
                if (e.getSign() != null) {
                    cache.remove(e.getSign());
                }
            }
        }
        cache.remove("page_elements");
    }

    /*
     * A page built at run time: areas (panels) holding elements (fields, labels, buttons). The
     * structure is real; drawing it into a form is the host's dynamic-control work and is done by
     * updatePage only as far as the host stand-in has controls: each element's value is kept in
     * the view's page cache under its sign.
     */
    private final List<Area> areaList = new ArrayList<>(4);
    private final List<kd.fi.bcm.business.page.model.entry.DynamicEntry> entries = new ArrayList<>(2);
    private boolean changeable = true;
    private boolean unStable;

    public Page() {
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public void addArea(Area area) {
        areaList.add(area);
    }

    public void addEntry(kd.fi.bcm.business.page.model.entry.DynamicEntry entry) {
        entries.add(entry);
    }

    public Area findAreaBySign(String sign) {
        for (Area a : areaList) {
            if (sign.equals(a.getSign())) {
                return a;
            }
        }
        return null;
    }

    public Element findElementBySign(String sign) {
        for (Area a : areaList) {
            Element e = a.findElementBySign(sign);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** The area or element with the sign. */
    public PageBasicInfo seaechSign(String sign) {
        Area a = findAreaBySign(sign);
        return a != null ? a : findElementBySign(sign);
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public boolean isUnStable() {
        return unStable;
    }

    public void setUnStable(boolean unStable) {
        this.unStable = unStable;
    }

    /** Records the page's elements (area by area) in the view's page cache. */
    public void updatePage(IFormView view) {
        StringBuilder signs = new StringBuilder();
        for (Area a : areaList) {
            for (Element e : a.getElementListList()) {
                if (signs.length() > 0) {
                    signs.append(',');
                }
                signs.append(a.getSign()).append(':').append(e.getSign());
            }
        }
        view.getPageCache().put("page_elements", signs.toString());
    }
}
