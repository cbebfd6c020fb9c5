package kd.fi.bcm.business.page.model;

import java.util.List;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.formplugin.analytics.MultiDimQueryAnalysisPlugin;
import kd.fi.bcm.formplugin.intergration.EADataPushBillPlugin;

public class Page {
    private List<Area> areaList;
    private boolean changeable;
    private boolean unStable;

    public Page() {
    }

    public void addArea(Area arg0) {
        // TODO behaviour
    }

    public void addEntry(DynamicEntry arg0) {
        // TODO behaviour
    }

    public void bindCtrlMapping(IFormView arg0) {
        // TODO behaviour
    }

    public void cacheMainProp(IPageCache arg0, DataEntityPropertyCollection arg1) {
        // TODO behaviour
    }

    public void clearOldValue(EADataPushBillPlugin arg0) {
        // TODO behaviour
    }

    public void clearOldValue(MultiDimQueryAnalysisPlugin arg0) {
        // TODO behaviour
    }

    public Area findAreaBySign(String arg0) {
        // TODO behaviour
        return null;
    }

    public Element findElementBySign(String arg0) {
        // TODO behaviour
        return null;
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public boolean isUnStable() {
        return unStable;
    }

    public PageBasicInfo seaechSign(String arg0) {
        // TODO behaviour
        return null;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public void updatePage(IFormView arg0) {
        // TODO behaviour
    }
}
