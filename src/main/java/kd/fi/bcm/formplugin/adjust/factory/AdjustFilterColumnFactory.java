/*
 * Builds the scheme filter columns for the adjustment list: one shared context is made from the
 * model id and the view, and each column built from it gets a localized caption.
 */
package kd.fi.bcm.formplugin.adjust.factory;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.IFormView;

public class AdjustFilterColumnFactory {

    private AdjustSchemeContext actx;

    public AdjustFilterColumnFactory(long model, IFormView view) {
        actx = new AdjustSchemeContext(model, view);
    }

    public List<SchemeFilterColumn> createSchemeFilterColumn() {
        List<SchemeFilterColumn> schemeFilterColumnList = new ArrayList<SchemeFilterColumn>();
        // Both columns pass false for detail and base data, so they filter header fields of the
        // adjustment entity directly.
        schemeFilterColumnList.add(new AdjustSchemeFilterColumn(actx,"name", ResManager.loadKDString("名称","AdjustFilterColumnFactory_0","fi-bcm-formplugin", new Object[0]),false,false));
        schemeFilterColumnList.add(new AdjustSchemeFilterColumn(actx,"number",ResManager.loadKDString("编码","AdjustFilterColumnFactory_1","fi-bcm-formplugin", new Object[0]),false,false));
        return schemeFilterColumnList;
    }


}
