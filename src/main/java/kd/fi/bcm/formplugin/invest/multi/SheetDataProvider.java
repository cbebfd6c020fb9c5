/*
 * Builds the model of one tab. For a REPORT tab it reads the spread JSON, data, model, from and
 * name columns of the record whose id is the tab's report id; for any other type these values stay
 * null. The model is then initialized with these values and marked so that the next cache call
 * stores them as the original data.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;

public class SheetDataProvider {
    public static final String SPREADJSON = "spreadjson";
    public static final String DATA = "data";

    public SheetTabModel query4Cache(SheetTabInfo tab, IPageCache cache) {
        SheetTabModel item = new SheetTabModel(tab.getTabKey(), cache);
        String spreadSerial = null;
        String spreadJson = null;
        String modelid = null;
        String status = null;
        String name= null;
        if (SheetModelTypeEnum.REPORT == tab.getModelType()) {
            DataSet ds = QueryServiceHelper.queryDataSet("", "bcm_invlimsheetentity",
                    SPREADJSON + "," + DATA+",model,from,name",
                        new QFilter("id", "=", ConvertUtil.convertObjToLong(tab.getReportId())).toArray(), null);
            try {
                // Only the first row is read; if no record has this id, every value stays null, as
                // it does for non-report tabs.
                if (ds.hasNext()) {
                    Row row = ds.next();
                    spreadSerial = row.getString(DATA);
                    spreadJson = row.getString(SPREADJSON);
                    modelid = row.getString("model");
                    status = row.getString("from");
                    name= row.getString("name");
                }
            } finally {
                // The finally block closes the dataset even when reading a column throws.
                if (ds != null) {
                    ds.close();
                }
            }
        }
        item.setModelid(modelid);
        item.setStatus(status);
        item.setName(name);
        // The DATA column is the spread serial that the spread manager is built from. Passing true
        // makes cache() store both this serial and the JSON as the originals.
        item.initReportTabModel(spreadJson, spreadSerial, true);
        return item;
    }
}
