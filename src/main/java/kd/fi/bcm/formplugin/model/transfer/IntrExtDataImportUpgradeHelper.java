/*
 * Patches extended business data rows belonging to the model whose id is given, using two SQL
 * updates on the bcm route that match the model by its show number.
 */
package kd.fi.bcm.formplugin.model.transfer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Description: 通用方案/系统调整的内部交易数据/扩展账相关的upgrade逻辑
 */
public class IntrExtDataImportUpgradeHelper {
	/**
	 * 执行所有的导入后的升级Service
	 */
	public static void upgradeAfterImportModel(long newModelId) {
		// for T_BCM_EXTENDDATA_BUS
        // 更新系统调整数据的联查内部交易数据的凭证来源和组分录为ADJ组分录
        String sql = "update t_bcm_extenddata_bus set faudittrail = 'EntityInput' where fprocess = 'EJE' and (faudittrail = ' ' or faudittrail is null)  and fmodelnumber = (select t.fshownumber from t_bcm_model t where t.fid = "+newModelId+")";
        // Must run before the next update: rows that update renames to ADJ would no longer match
        // fprocess = 'EJE' here and would keep a blank audit trail.
        DB.execute(DBRoute.of("bcm"), sql);
        String sql2 = "update t_bcm_extenddata_bus set fprocess = 'ADJ' where fprocess = 'EJE' and (fsid like 'AIT_%' or fsid = ' ')  and fmodelnumber = (select t.fshownumber from t_bcm_model t where t.fid = "+newModelId+")";
        DB.execute(DBRoute.of("bcm"), sql2);
	}

}
