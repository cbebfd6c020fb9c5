/*
 * Restricts an F7 list of dimension mappings to the scheme passed as the schemeId custom
 * parameter. setFilter adds a filter on that scheme and on the ids that getDimMapIds finds among
 * the scheme's bcm_isdimmap rows whose isdimmapsrcentry id is not null.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class DIDimMappingF7ListPlugin extends AbstractBaseListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        Long schemeId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        List<Long> ids = getDimMapIds(schemeId);
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        qFilter.and(new QFilter("id", "in", ids));
        e.addCustomQFilter(qFilter);
    }

    protected List<Long> getDimMapIds(Long schemeId) {
        QFilter qFilter = new QFilter("scheme.id", "=", LongUtil.toLong(schemeId));
        // Only mappings with a linked source entry are counted; a subclass can override this
        // method to change the id set.
        qFilter.and(new QFilter("isdimmapsrcentry.id", "!=", null));
        List<Long> ids = QueryServiceHelper.query("bcm_isdimmap", "id", qFilter.toArray())
                .stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        return ids;
    }
}
