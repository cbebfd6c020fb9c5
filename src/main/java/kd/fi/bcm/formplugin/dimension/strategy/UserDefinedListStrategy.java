/*
 * Formats user-defined dimension list cells by column key: the shielding rule text, the permission
 * class number, or the enum item name of the row's member.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 自定义维策略
 **/
public class UserDefinedListStrategy extends AbstractDimListStrategy {

    @Override
    public void setValueOfDimField(DimensionListContext dimensionListContext) {
        super.setValueOfDimField(dimensionListContext);
        PackageDataEvent e = dimensionListContext.getE();
        long modelId = dimensionListContext.getModelId();
        long dimId = dimensionListContext.getDimId();
        // 列
        String key = ((ColumnDesc)e.getSource()).getKey();
        if ("shielddim".equals(key)) {
            // Whatever ShieldRuleBulider returns for this dimension and the row's id is set as the
            // cell value.
            String value = ShieldRuleBulider.getRuleStrByMem(dimId, e.getRowData().getLong("id"));
            e.setFormatValue(value);
        } else if ("permclass.number".equals(key)) {
            QFilter qFilter = new QFilter("model","=",modelId);
            qFilter.and("entityname","=","bcm_userdefinedmembertree");
            // Loads through the platform cache every permission-class link of the model for this
            // entity; the row's link is the one whose entityid equals the row id.
            Map<Object,DynamicObject> dyMaps = BusinessDataServiceHelper.loadFromCache("bcm_permclass_entity", "permclass.number, entityid", qFilter.toArray());
            // With no links the cell keeps its raw value.
            if (dyMaps == null || dyMaps.size() == 0) {
                return;
            }
            Iterator<Map.Entry<Object,DynamicObject>> iterator = dyMaps.entrySet().iterator();
            while (iterator.hasNext()) {
                DynamicObject value = iterator.next().getValue();
                // The loop does not stop at a match, so if one member has several links, the last
                // one iterated sets the value.
                if (value != null && value.getLong("entityid") == e.getRowData().getLong("id"))
                    e.setFormatValue(value.getString("permclass.number"));
            }
        } else if ("value".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("dimension","=",dimId);
            qf.and("enumitem", "!=", 0);
            // Passing the user-defined entity name makes getAllMemEnumNames also filter by this
            // dimension id.
            DynamicObjectCollection dys = this.getAllMemEnumNames("bcm_userdefinedmembertree",modelId, dimId, this.getSelectFields());
            if (CollectionUtils.isNotEmpty(dys)) {
                Optional<DynamicObject> memberOp = dys.stream().filter(x -> id == (x.getLong("id"))).findFirst();
                // If no member has this id, the cell is left unchanged.
                if (memberOp.isPresent()) {
                    e.setFormatValue(memberOp.get().getString("enumitem.name"));
                }
            }
        }
    }
}
