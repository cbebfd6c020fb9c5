/*
 * Multi-member dimension editor for adjustments that opens the bcm_multiplememberf7_adj form. The
 * default-value hook looks up a member of the edit's own entity whose model matches the model id
 * cached under KEY_MODEL_ID. It then sets the field to that single member's id. The
 * member-selection and custom-param hooks only delegate to the base class.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.database.DimMulBasedataEdit;

public class DimMulBasedataEdit4Adjust extends DimMulBasedataEdit {
    protected String getFormId() {
        return "bcm_multiplememberf7_adj";
    }

    /**
     * The default-value hook resets the field to one member of the cached model; the
     * member-selection hook keeps the members picked.
     */
    protected void setdeafultPropertyValue(IPageCache pageCache) {
        setDefaultValue4Change(pageCache);
    }

    protected void setDimensionMemberValue(Object[] ids, IPageCache pageCache) {
        super.setDimensionMemberValue(ids, pageCache);
    }

    private void setDefaultValue4Change(IPageCache pageCache) {
        String entityName = getMainEntityType().getExtendName();
        QFilter filter = new QFilter("model", "=", pageCache.get("KEY_MODEL_ID"));
        // queryOne yields one matching member, so at least one member must exist for the cached
        // model; mem is read without a null check.
        DynamicObject mem = QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[] { filter });
        // The value is wrapped in an array because the field holds several members, even though
        // only one id is set here.
        getModel().setValue(this.getKey(), new Object[] { mem.get("id") });
    }

    protected void setCustomParams(Map<String, Object> params) {
        super.setCustomParams(params);
    }
}
