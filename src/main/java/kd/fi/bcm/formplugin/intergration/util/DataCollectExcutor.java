/*
 * Wraps a data-collection model as a Runnable. Its run method passes the model to
 * DataCollectServiceHelper.excuteDataCollect, together with a new message buffer and the flag
 * true.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;

public class DataCollectExcutor implements Runnable {

    private DataCollectModel dataCollectModel;

    public DataCollectExcutor(DataCollectModel dataCollectModel) {
        this.dataCollectModel = dataCollectModel;
    }

    @Override
    public void run() {
        //执行数据收集
        StringBuffer msg = new StringBuffer();
        DataCollectServiceHelper.excuteDataCollect(msg, dataCollectModel, true);
    }

}
