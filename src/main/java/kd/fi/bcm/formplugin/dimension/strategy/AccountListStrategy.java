/*
 * Formats account dimension list cells. The accountscale column gets the scale configured for the
 * row's account number, and the value column gets the enum item name of the row's member, looked
 * up in the model's cached member list.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 科目维策略
 **/
public class AccountListStrategy extends AbstractDimListStrategy {

    @Override
    public void setValueOfDimField(DimensionListContext dimensionListContext) {
        super.setValueOfDimField(dimensionListContext);
        PackageDataEvent e = dimensionListContext.getE();
        long modelId = dimensionListContext.getModelId();
        // 列
        String key = ((ColumnDesc)e.getSource()).getKey();
        if ("accountscale".equals(key)) {
            // 缓存科目精度
            String selectField = "accountnumber, scale";
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            // Scale rows for the whole model are read through the platform cache and every row is
            // scanned, so if several rows share an account number, the last one visited sets the
            // value.
            Map<Object,DynamicObject> accountMap = BusinessDataServiceHelper.loadFromCache("bcm_accountscale", selectField,qfBuilder.toArray());
            // With no scale rows the cell keeps its raw value.
            if (accountMap != null && accountMap.size() > 0) {
                accountMap.values().forEach(ele -> {
                    if (ele != null && e.getRowData().getString("number").equals(ele.getString("accountnumber"))) {
                        e.setFormatValue(ele.getInt("scale"));
                    }
                });
            }
        } else if ("value".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("enumitem", "!=", 0);
            // Dimension id 0 is passed because the account entity gets no dimension filter in
            // getAllMemEnumNames.
            DynamicObjectCollection dys = this.getAllMemEnumNames("bcm_accountmembertree", modelId, 0l, this.getSelectFields());
            if (CollectionUtils.isNotEmpty(dys)) {
                Optional<DynamicObject> memberOp = dys.stream().filter(x -> id == (x.getLong("id"))).findFirst();
                // If no member row has this id, the cell keeps its raw value.
                if (memberOp.isPresent()) {
                    e.setFormatValue(memberOp.get().getString("enumitem.name"));
                }
            }
        }
    }
}
