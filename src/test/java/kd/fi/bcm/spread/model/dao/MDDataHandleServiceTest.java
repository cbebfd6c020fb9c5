/*
 * Saves edited report cells to a cube through MDDataHandleService and reads them back with
 * ReportDataRefleshService. Both sides locate a cell by its row account member, plus the
 * organisation from OrgRelaMembSupplier and the period, year and scenario from
 * PeriodRelaMembSupplier. The report helper builds a fresh two-account template each time, so
 * saving and refreshing act on separate SpreadManager instances. Each test uses its own cube
 * number, MDT1 or MDT2, so their data does not mix.
 */
package kd.fi.bcm.spread.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** Saving report cells to the cube by their members, and reading them back. */
public class MDDataHandleServiceTest {

    /** Edited cells are written under the organisation and period of the suppliers; a refresh reads them back. */
    @Test
    public void editedCellsAreSavedAndReadBack() {
        SpreadManager sm = report();
        // Row 1, column 1 is account A001 and row 2 is A002; one value is given as a BigDecimal
        // and one as text to show that both are accepted.
        sm.getBook().getSheet(0).getCell(1, 1).setValue(new BigDecimal("42"));
        sm.getBook().getSheet(0).getCell(2, 1).setValue("7.5");

        VerifyResult result = MDDataHandleService.save(sm, "MDT1", new OrgRelaMembSupplier(1L, "E01", 1L), null,
                new PeriodRelaMembSupplier("MDT1", "FY2026", "M01", "Actual"));

        // An empty VerifyResult means no cell was rejected.
        assertEquals(true, result.isEmpty());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Entity", "Year", "Period", "Scenario", "Account");
        select.addMeasures("FMONEY");
        // Each key joins the member numbers in the order of addDims: Entity, Year, Period,
        // Scenario, Account.
        assertEquals("{E01|FY2026|M01|Actual|A001=42, E01|FY2026|M01|Actual|A002=7.5}", OlapServiceHelper.queryData(select, "MDT1").toString());

        SpreadManager again = report();
        // The refresh reads into a newly built report, so the 42 it shows can only come from the
        // cube.
        new ReportDataRefleshService().reflesh(again, "MDT1", new OrgRelaMembSupplier(1L, "E01", 1L), new PeriodRelaMembSupplier("MDT1", "FY2026", "M01", "Actual"));
        assertEquals("42", again.getBook().getSheet(0).getCell(1, 1).valueToString());
        // Both saved cells match E01; run with E02, the same lookup finds nothing.
        assertEquals(2, new ReportDataRefleshService().getStyleCells(again, "MDT1", new OrgRelaMembSupplier(1L, "E01", 1L),
                new PeriodRelaMembSupplier("MDT1", "FY2026", "M01", "Actual")).size());
        assertTrue(new ReportDataRefleshService().getStyleCells(again, "MDT1", new OrgRelaMembSupplier(2L, "E02", 1L),
                new PeriodRelaMembSupplier("MDT1", "FY2026", "M01", "Actual")).isEmpty());
    }

    /** A value that is not a number is told and not saved; a locked cell is not saved. */
    @Test
    public void textAndLockedCellsAreNotSaved() {
        SpreadManager sm = report();
        Cell text = sm.getBook().getSheet(0).getCell(1, 1);
        // Text that is not a number makes the VerifyResult non-empty.
        text.setValue("abc");
        Cell locked = sm.getBook().getSheet(0).getCell(2, 1);
        locked.setValue("5");
        locked.setLock(true);

        // No period supplier is given here, unlike the first test.
        VerifyResult result = MDDataHandleService.save(sm, "MDT2", new OrgRelaMembSupplier(1L, "E01", 1L), null, null);

        assertEquals(false, result.isEmpty());
        SelectCommandInfo select = new SelectCommandInfo();
        select.addDims("Account");
        select.addMeasures("FMONEY");
        // The empty map shows that neither the text cell nor the locked cell reached MDT2.
        assertEquals("{}", OlapServiceHelper.queryData(select, "MDT2").toString());
    }

    /** A report of accounts A001 and A002 on rows 2 and 3 of column B, built from its template. */
    private static SpreadManager report() {
        SpreadManager sm = new SpreadManager("R", null);
        RowDimDomain rows = new RowDimDomain();
        Dimension account = new Dimension("Account", "Account", null);
        account.addMember(new DimMember("Cash", "A001", null, account));
        account.addMember(new DimMember("Bank", "A002", null, account));
        rows.addDimension(account);
        // The area A1:B3 puts the two account members on rows 2 and 3, next to the value column B.
        sm.getAreaManager().addArea(new PositionInfo("A1", "A1:B3"), rows, new ColumnDimDomain());
        new FreeStyleTemplateFinalBuilder(sm, (Object) null).doBuildReport(true, true);
        return sm;
    }
}
