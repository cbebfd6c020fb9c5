/*
 * Passes a data-collection model to ThreadPoolService.runDataCollectThread, which runs a
 * DataCollectExcutor built from that model.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.model.DataCollectModel;

public class DataCollectExStarter {

    public static void execDataCollect(DataCollectModel dataCollectModel) {
        ThreadPoolService.runDataCollectThread(() -> {
            new DataCollectExcutor(dataCollectModel).run();
        });
    }

}
