/*
 * Pairs an EDResultSetMetaData with a list of EDRow so that both travel together. Both are null
 * until set, and nothing here checks that the rows match the metadata.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;

import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;

public class ExtendInfoModel {

    private EDResultSetMetaData metaData;

    private List<EDRow> rows;

    public EDResultSetMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(EDResultSetMetaData metaData) {
        this.metaData = metaData;
    }

    public List<EDRow> getRows() {
        return rows;
    }

    public void setRows(List<EDRow> rows) {
        this.rows = rows;
    }
}
