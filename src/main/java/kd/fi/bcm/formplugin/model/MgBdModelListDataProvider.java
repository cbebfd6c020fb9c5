/*
 * For each row of a model list page, sets the permission column to manage or use, depending on
 * whether the model id is in the user's limited model set. It then replaces the row's "number"
 * with that model's dimension names, joined by "、", leaving out a fixed set of dimension numbers.
 * Dimensions are read with one query per row.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.PermControlEnum;

/**
 * 主数据分页数字权限
 *
 */
public class MgBdModelListDataProvider extends ListDataProvider {
    private static final String PERMCONTROL = "permcontrol";

    /**
     * 主数据 模型之间的基础设置分页查询 添加管理权限列
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection doc = super.getData(start, limit);
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();

        for (DynamicObject dd : doc) {

            // The hidden set is rebuilt for each row because currency is added only for some
            // models.
            Set<String> ebHideDim = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(),
                    DimEntityNumEnum.PROCESS.getNumber(),
                    DimEntityNumEnum.AUDITTRIAL.getNumber(),
                    DimEntityNumEnum.DATETYPE.getNumber());
            // Currency is hidden as well when the model's "isspptproject" flag is false.
            if(dd.getBoolean("isspptproject") == false){
                ebHideDim.add(DimEntityNumEnum.CURRENCY.getNumber());
            }
            // This return comes before any row is changed, so a page whose type lacks the column
            // is returned untouched.
            if (!dd.getDataEntityType().getProperties().containsKey(PERMCONTROL)) {
                return doc;
            }
            if (modelIds.contains(dd.getLong("id"))) {
                dd.set(PERMCONTROL, PermControlEnum.MANAGE.getName());
            } else {
                dd.set(PERMCONTROL, PermControlEnum.USE.getName());
            }

            Long modelid = dd.getLong("id") ;
            QFilter modelQfilter = new QFilter("model", "=", modelid);
            DynamicObjectCollection dimensions = QueryServiceHelper.query("bcm_dimension", "name, number",
                    new QFilter[]{modelQfilter});
            StringBuilder sb = new StringBuilder();
            for (DynamicObject dimension : dimensions){
                String dimnumber = dimension.getString("number");
                if(ebHideDim.contains(dimnumber)){
                    continue;
                }
                sb.append(dimension.getString("name")).append("、");
            }
            // The trailing separator is cut off, e.g. "Entity" and "Account" give
            // "Entity、Account". If no dimension is left to show, "number" keeps its old value.
            if (sb.length() > 0) {
                dd.set("number", sb.substring(0, sb.length() - 1));
            }
        }

        return doc;
    }


}
