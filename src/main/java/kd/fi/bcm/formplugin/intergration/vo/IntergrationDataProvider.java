/*
 * List data provider whose getData passes the start and limit straight to ListDataProvider, so
 * paging works exactly as in the base provider.
 */
package kd.fi.bcm.formplugin.intergration.vo;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;

public class IntergrationDataProvider extends ListDataProvider {


    public IntergrationDataProvider() {
        super();
    }



    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        return super.getData(start, limit);
    }


}
