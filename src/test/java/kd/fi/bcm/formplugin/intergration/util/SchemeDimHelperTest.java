/*
 * Tests two SchemeDimHelper lookups. getTarDimEndCol finds the operator or expression column in a
 * mapping sheet's header and returns the index of the column before it, or 0 when there is none.
 * getDseq returns one above the highest fseq stored for a scheme, dimension mapping and source
 * type, or 1 when none exist. The sequence tests write raw rows under scheme ids 91 and 92, which
 * the @After hook deletes.
 */
package kd.fi.bcm.formplugin.intergration.util;

import static org.junit.Assert.assertEquals;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

public class SchemeDimHelperTest {

    @After
    public void clearGroupMaps() {
        // Runs after every test, so each test starts with no rows for schemes 91 and 92 and the
        // expected maxima hold.
        DB.update(BCMConstant.DBROUTE, "delete from t_bcm_isgroupmap where fschemeid in (?, ?)", new Object[]{91L, 92L});
    }

    private static XSSFSheet header(String... row1) {
        XSSFSheet sheet = new XSSFWorkbook().createSheet("map");
        // Headers go in row index 1, the second sheet row, where the helper finds them.
        XSSFRow header = sheet.createRow(1);
        for (int i = 0; i < row1.length; i++) {
            header.createCell(i).setCellValue(row1[i]);
        }
        return sheet;
    }

    // ---- getTarDimEndCol: the column before the operator or expression column

    @Test
    public void targetDimensionsEndBeforeTheOperatorColumn() {
        // computeoprt is at index 4, so the target dimensions end at 3; the second argument is
        // passed as the number of header cells.
        assertEquals(3, SchemeDimHelper.getTarDimEndCol(header("src", "srcname", "entity", "account", "computeoprt", "x"), 6));
        // expressions is at index 3, giving 2.
        assertEquals(2, SchemeDimHelper.getTarDimEndCol(header("src", "srcname", "entity", "expressions"), 4));
    }

    @Test
    public void noOperatorColumnGivesZero() {
        assertEquals(0, SchemeDimHelper.getTarDimEndCol(header("src", "srcname", "entity", "account"), 4));
    }

    // ---- getDseq: next sequence number of one scheme, mapping and source type

    @Test
    public void nextSequenceIsOneAboveTheHighest() {
        String insert = "insert into t_bcm_isgroupmap (fid, fschemeid, fdimmapid, fsrctype, fseq) values (?, ?, ?, ?, ?)";
        DB.update(BCMConstant.DBROUTE, insert, new Object[]{9101L, 91L, 7L, "1", 4});
        DB.update(BCMConstant.DBROUTE, insert, new Object[]{9102L, 91L, 7L, "1", 9});
        DB.update(BCMConstant.DBROUTE, insert, new Object[]{9103L, 91L, 7L, "2", 30});
        DB.update(BCMConstant.DBROUTE, insert, new Object[]{9104L, 92L, 7L, "1", 50});
        // Scheme 91, map 7, type "1" holds 4 and 9, so the next is 10; type "2" holds 30, so 31;
        // the 50 under scheme 92 is not counted.
        assertEquals(10, SchemeDimHelper.getDseq(91L, 7L, "1"));
        assertEquals(31, SchemeDimHelper.getDseq(91L, 7L, "2"));
    }

    @Test
    public void firstSequenceIsOne() {
        // No row exists for map 8, so the sequence starts at 1.
        assertEquals(1, SchemeDimHelper.getDseq(91L, 8L, "1"));
    }
}
