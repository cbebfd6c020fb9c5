package kd.fi.bcm.business.adjust.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;

/** The adjustment query of a model: its dimensions, and how the query list shows their members. */
public class AdjustQueryService {
    private SchemeContext cxt;

    public AdjustQueryService(long modelId) {
        this.cxt = new SchemeContext(modelId);
    }

    public SchemeContext getCxt() {
        return cxt;
    }

    /**
     * A column of a dimension's member (its field, or the field's number or name) shows the member
     * as "number name"; other columns keep their value.
     */
    public void packData(PackageDataEvent event) {
        if (event.getRowData() == null || !(event.getSource() instanceof ColumnDesc)) {
            return;
        }
        String key = ((ColumnDesc) event.getSource()).getKey();
        String field = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
        Dimension dimension = cxt.getDimensionByField(field);
        if (dimension == null || event.getRowData().getDataEntityType().getProperty(field) == null) {
            return;
        }
        Object member = event.getRowData().get(field);
        if (member instanceof DynamicObject) {
            DynamicObject value = (DynamicObject) member;
            event.setFormatValue(value.getString("number") + " " + value.getString("name"));
        }
    }
}
