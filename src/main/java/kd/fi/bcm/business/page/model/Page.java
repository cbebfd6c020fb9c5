package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;

public class Page implements java.io.Serializable {

    public void bindCtrlMapping(IFormView view) {
        // The elements' controls join the form: the view asks the plug-ins for each (onGetControl), which
        // hand over the element's control.
        List<String> signs = new ArrayList<>();
        for (Area a : areaList) {
            for (Element e : a.getElementListList()) {
                if (e.getSign() != null) {
                    signs.add(e.getSign());
                }
            }
        }
        view.addCustomControls(signs.toArray(new String[0]));
    }

    public void cacheMainProp(IPageCache pageCache, DataEntityPropertyCollection properties) {
        // The text elements' fields (not stored) join the entity's properties; their signs are kept in the page cache.
        List<String> added = new ArrayList<>();
        for (Area a : areaList) {
            for (Element e : a.getElementListList()) {
                if (e instanceof TextEditElement && e.getSign() != null && !properties.containsKey(e.getSign())) {
                    TextProp prop = new TextProp();
                    prop.setName(e.getSign());
                    prop.setDbIgnore(true);
                    properties.add(prop);
                    added.add(e.getSign());
                }
            }
        }
        pageCache.put("page_mainprops", String.join(",", added));
    }

    public void clearOldValue(EADataPushBillPlugin view) {
        clearOldValue(view.getView());
    }

    public void clearOldValue(MultiDimQueryAnalysisPlugin view) {
        clearOldValue(view.getView());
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
