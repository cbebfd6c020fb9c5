/*
 * Maps each client spread method and its parameters to the exact strings the client expects, one
 * nested enum per method or group of methods. In most enums the constant name and the stored
 * string differ in case, so payloads are built from k(), never from name() or toString(). Callers
 * pick the method by one constant and fill a map keyed by the k() of the others. The three name
 * enums for context menu items, toolbar items and work areas store no string and return name(), so
 * there the constant spelling itself is what the client gets.
 */
package kd.fi.bcm.spread.domain.view.js;

/**
 * Names of the client spread control's methods and of their parameters, as sent to the client.
 * Each method type lists the method name (its upper-case constant, e.g. SETCELLSTYLE) and its
 * parameter keys (e.g. R, C, RC, CC for row, column, row count, column count); {@code k()} is the
 * name on the client.
 */
public class SpreadProperties {

    /**
     * Holds only nested enums; the private constructor keeps the class from being instantiated
     * outside itself.
     */
    private SpreadProperties() {
    }

    /**
     * The method string here is all lower case (addcontentmenuitems), while the hiding enum sends
     * hideContextMenuItems in mixed case; NAME, SUBMENU and WORKAREA carry the same strings as in
     * HideContextMenuItemsMethod.
     */
    public enum AddContextMenuItemsMethod {
        ADDCONTENTMENUITEMS("addcontentmenuitems"),
        CALLBACK("callback"),
        ITEMS("items"),
        NAME("name"),
        SUBMENU("submenu"),
        TEXT("text"),
        WORKAREA("workarea");

        /**
         * The string sent to the client; k() returns it, whereas name() would return the
         * upper-case constant, e.g. ADDCONTENTMENUITEMS instead of addcontentmenuitems.
         */
        private final String key;

        AddContextMenuItemsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Method name plus one column key C; AUTOFITCOLUMNS sends autoFitColumns.
     */
    public enum AutoFitColumns {
        AUTOFITCOLUMNS("autoFitColumns"),
        C("c");

        private final String key;

        AutoFitColumns(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Row counterpart of AutoFitColumns, with the key R in place of C.
     */
    public enum AutoFitRows {
        AUTOFITROWS("autoFitRows"),
        R("r");

        private final String key;

        AutoFitRows(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * CALLBACK and INVOKEMETHOD carry the same strings as the like-named constants of
     * SetUpdateFrontFormula, GetLockedCells and setHyperLinkCellMethod, so a value built with
     * either enum's constant reads the same on the client.
     */
    public enum CallBackActionMethod {
        CALLBACK("callback"),
        CALLBACKACTION("callBackAction"),
        INVOKEMETHOD("invokemethod");

        private final String key;

        CallBackActionMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Addresses a block of cells by the four keys R, C, RC and CC, as LockCellMethod,
     * UnlockCellMethod and FieldInsertMethod do; CLEARCELLSSTYLE sends clearCellsStyle.
     */
    public enum ClearCellsStyleMethod {
        C("c"),
        CC("cc"),
        CLEARCELLSSTYLE("clearCellsStyle"),
        R("r"),
        RC("rc");

        private final String key;

        ClearCellsStyleMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Names of the context menu items of the client spread. */
    public enum ContextMenuItemNamesEnum {
        /**
         * Written in the client's own spelling, underscores and mixed case included
         * (cols_insertColsLeft, colHeaderinsertCopiedCells), because k() returns name(); renaming
         * a constant changes the item name sent.
         */
        cellHistoryDataTrace, cellsFormat, clearContents, colHeaderinsertCopiedCells, colHeaderinsertCutCells, cols_insertColsLeft, cols_insertColsRight, copy, cut, deleteColumns, deleteRowOrColumns, deleteRows, filter, hideColumns, hideRows, insertColMany, insertColsLeft, insertColsRight, insertColumns, insertComment, insertCopiedCells, insertCopiedCol, insertCopiedRow, insertCutCells, insertRowMany, insertRowOrColumns, insertRows, insertRowsBottom, insertRowsTop, pasteAll, pasteFormatting, pasteFormula, pasteFormulaFormatting, pasteOptions, pasteValues, pasteValuesFormatting, richText, rowHeaderinsertCopiedCells, rowHeaderinsertCutCells, rows_insertRowsBottom, rows_insertRowsTop, sort, unhideColumns, unhideRows;

        public String k() {
            return name();
        }
    }

    /**
     * Keys fromrow and fromcol sit beside torow and tocol, with RC, CC, RANGE, SI and TYPE;
     * COPYCELLSTO sends copyCellsTo.
     */
    public enum CopyCellsToMethod {
        CC("cc"),
        COPYCELLSTO("copyCellsTo"),
        FROMCOL("fromcol"),
        FROMROW("fromrow"),
        RANGE("range"),
        RC("rc"),
        SI("si"),
        TOCOL("tocol"),
        TOROW("torow"),
        TYPE("type");

        private final String key;

        CopyCellsToMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A file name key besides exportExcelFile; BatchExportExcelFiles further down carries a method
     * name and no keys.
     */
    public enum ExportExcelFileMethod {
        EXPORTEXCELFILE("exportExcelFile"),
        FILENAME("filename");

        private final String key;

        ExportExcelFileMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Two method names, FIELDINSERTROW and FIELDINSERTCOL, share the same cell keys; a caller
     * picks one name and fills R, C, RC and CC either way, and FieldDelMethod holds the matching
     * delete names.
     */
    public enum FieldInsertMethod {
        C("c"),
        CC("cc"),
        FIELDINSERTCOL("fieldinsertcol"),
        FIELDINSERTROW("fieldinsertrow"),
        R("r"),
        RC("rc");

        private final String key;

        FieldInsertMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Besides the cell keys it has RANGE and COMPRESSION, the latter with the same string as
     * GetLockedCells.COMPRESSION.
     */
    public enum GetRangeValues {
        C("c"),
        CC("cc"),
        COMPRESSION("compression"),
        GETRANGEVALUES("getRangeValues"),
        R("r"),
        RANGE("range"),
        RC("rc");

        private final String key;

        GetRangeValues(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * ISHIDE has the same string as SetOutlines.ISHIDE; the method string hideContextMenuItems is
     * mixed case.
     */
    public enum HideContextMenuItemsMethod {
        HIDECONTEXTMENUITEMS("hideContextMenuItems"),
        ISHIDE("ishide"),
        NAME("name"),
        SUBMENU("submenu"),
        WORKAREA("workarea");

        private final String key;

        HideContextMenuItemsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The method string hideRow is mixed case while ISUNDO sends isundo all lower case, unlike
     * SetFormulaMethod's isUndo, so the two undo keys are not interchangeable.
     */
    public enum HideRow {
        COUNT("count"),
        DATA("data"),
        HIDEROW("hideRow"),
        INDEX("index"),
        ISUNDO("isundo"),
        SI("si");

        private final String key;

        HideRow(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Only a row and a column method name with no keys; DelMethod, FieldDelMethod and AppendMethod
     * follow the same row-or-column pair.
     */
    public enum InsertMethod {
        INSERTCOL("insertcol"),
        INSERTROW("insertrow");

        private final String key;

        InsertMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * LOACKCELL sends lockCell while UnlockCellMethod's UNLOACKCELL sends unloackcell, so callers
     * refer to each constant by its name as written.
     */
    public enum LockCellMethod {
        C("c"),
        CC("cc"),
        LOACKCELL("lockCell"),
        R("r"),
        RC("rc");

        private final String key;

        LockCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Keys ISLOCK and ALLOWSINGLEUNLOCK beside NAME; LOCKTOOLBARITEMS sends lockToolbarItems.
     */
    public enum LockToolbarItemsMethod {
        ALLOWSINGLEUNLOCK("allowsingleunlock"),
        ISLOCK("islock"),
        LOCKTOOLBARITEMS("lockToolbarItems"),
        NAME("name");

        private final String key;

        LockToolbarItemsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * NAME and FORMULANAME send different strings, as do DESCRIPTION and DESCRIPTIONIFNO, so each
     * must be picked by its own constant; RETURENTYPE sends returentype as written.
     */
    public enum RegisterCustomFormulaMethod {
        ARGSNUM("argsnum"),
        DESCRIPTION("description"),
        DESCRIPTIONIFNO("descriptionifno"),
        FORMULANAME("formulaname"),
        NAME("name"),
        PARAMETERS("parameters"),
        REGISTERCUSTOMFORMULA("registerCustomFormula"),
        RETURENTYPE("returentype");

        private final String key;

        RegisterCustomFormulaMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Offers both the four cell keys and a RANGE key; RESETCELL sends resetCell.
     */
    public enum ResetCellMethod {
        C("c"),
        CC("cc"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        RESETCELL("resetCell");

        private final String key;

        ResetCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The largest key set: style keys such as BACKCOLOR, FORECOLOR, FONT, BORDER, BORDERSTYLE and
     * the two alignments sit beside the cell keys, RANGE, DATA, SETROWFILTER, TI and WW.
     */
    public enum SetCellStyleMethod {
        BACKCOLOR("backcolor"),
        BORDER("border"),
        BORDERCOLOR("bordercolor"),
        BORDERSTYLE("borderstyle"),
        C("c"),
        CC("cc"),
        DATA("data"),
        DIRECTIONALIGN("directionalign"),
        FONT("font"),
        FORECOLOR("forecolor"),
        FORMAT("format"),
        HORIZONTALALIGN("horizontalalign"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        SETCELLSTYLE("setCellStyle"),
        SETROWFILTER("setrowfilter"),
        STYLE("style"),
        TI("ti"),
        WW("ww");

        private final String key;

        SetCellStyleMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A COLS key with VALUE; SetRowsVisible repeats this shape with ROWS.
     */
    public enum SetColumnsVisible {
        COLS("cols"),
        SETCOLUMNSVISIBLE("setColumnsVisible"),
        VALUE("value");

        private final String key;

        SetColumnsVisible(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * INDEX and NUM keys; SetRowsHeightMethod has the same two keys with setRowsHeight as its
     * method string.
     */
    public enum SetColumnsWidthMethod {
        INDEX("index"),
        NUM("num"),
        SETCOLUMNSWIDTH("setColumnsWidth");

        private final String key;

        SetColumnsWidthMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * CELL and RANGE keys along with the four cell keys, plus SELECTTYPE, DISPLAYSTYLE and
     * LOCKCLICKABLE.
     */
    public enum SetF7TypeCellMethod {
        C("c"),
        CC("cc"),
        CELL("cell"),
        DISPLAYSTYLE("displaystyle"),
        LOCKCLICKABLE("lockclickable"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        SELECTTYPE("selecttype"),
        SETF7TYPECELL("setF7TypeCell");

        private final String key;

        SetF7TypeCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Addresses one cell by R and C only, with no count keys; isUndo is the one constant led by a
     * lower-case letter and sends isUndo.
     */
    public enum SetFormulaMethod {
        C("c"),
        F("f"),
        R("r"),
        SETFORMULA("setFormula"),
        isUndo("isUndo");

        private final String key;

        SetFormulaMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * The method constant is FROZENSHEET, sent as frozensheet all lower case; FLC, TR and TC are
     * keys sent as written.
     */
    public enum SetFrozenSheetMethod {
        C("c"),
        FLC("flc"),
        FROZENSHEET("frozensheet"),
        R("r"),
        SI("si"),
        TC("tc"),
        TR("tr");

        private final String key;

        SetFrozenSheetMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Two method names, one for rows and one for columns, sharing the keys INDEX, COUNT, ISHIDE
     * and GROUPS.
     */
    public enum SetOutlines {
        COUNT("count"),
        GROUPS("groups"),
        INDEX("index"),
        ISHIDE("ishide"),
        SETCOLUMNOUTLINES("setcolumnoutlines"),
        SETROWOUTLINES("setrowoutlines");

        private final String key;

        SetOutlines(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    public enum SetRowsHeightMethod {
        INDEX("index"),
        NUM("num"),
        SETROWSHEIGHT("setRowsHeight");

        private final String key;

        SetRowsHeightMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    public enum SetRowsVisible {
        ROWS("rows"),
        SETROWSVISIBLE("setRowsVisible"),
        VALUE("value");

        private final String key;

        SetRowsVisible(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Keys ROWHEIGHT, SETTING and SI beside setSheetDefaults.
     */
    public enum SetSheetDefaultsMethod {
        ROWHEIGHT("rowheight"),
        SETSHEETDEFAULTS("setSheetDefaults"),
        SETTING("setting"),
        SI("si");

        private final String key;

        SetSheetDefaultsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Only a RANGE key beside setSpan.
     */
    public enum SetSpanMethod {
        RANGE("range"),
        SETSPAN("setSpan");

        private final String key;

        SetSpanMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * No constant sends a set name: GETFORMULA sends getformula, and CALLBACK and INVOKEMETHOD sit
     * beside R, C, F, OPTIONS and SI.
     */
    public enum SetUpdateFrontFormula {
        C("c"),
        CALLBACK("callback"),
        F("f"),
        GETFORMULA("getformula"),
        INVOKEMETHOD("invokemethod"),
        OPTIONS("options"),
        R("r"),
        SI("si");

        private final String key;

        SetUpdateFrontFormula(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Two option keys, OPTIONS and CLIPBOARDOPTIONS, beside setWorkSheetOptions.
     */
    public enum SetWorkSheetOptions {
        CLIPBOARDOPTIONS("clipboardoptions"),
        OPTIONS("options"),
        SETWORKSHEETOPTIONS("setWorkSheetOptions");

        private final String key;

        SetWorkSheetOptions(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * One constant shares the enum's name, so it is written SetWorkbookOptions.SetWorkbookOptions;
     * the option strings keep their camel case.
     */
    public enum SetWorkbookOptions {
        AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle"),
        SetWorkbookOptions("setWorkbookOptions"),
        allowExtendPasteRange("allowExtendPasteRange"),
        defaultDragFillType("defaultDragFillType");

        private final String key;

        SetWorkbookOptions(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Names of the toolbar items of the client spread. */
    public enum ToolbarItemNamesEnum {
        /**
         * As with the context menu names, k() returns name(), so these capitalized constants are
         * the exact strings sent.
         */
        CellFormat, ClearCells, DataValidation, DeleteRowAndCol, ForeAndBackColor, InsertRowAndCol, LockCells, MergeCells, Print, SwitchView, UploadFile;

        public String k() {
            return name();
        }
    }

    /**
     * Same four cell keys as LockCellMethod, but the method string unloackcell is all lower case.
     */
    public enum UnlockCellMethod {
        C("c"),
        CC("cc"),
        R("r"),
        RC("rc"),
        UNLOACKCELL("unloackcell");

        private final String key;

        UnlockCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * One cell by R and C with a V key; the method string is updataValue as written.
     */
    public enum UpdataValueMethod {
        C("c"),
        R("r"),
        UPDATAVALUE("updataValue"),
        V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /** Names of the work areas of the client spread. */
    public enum WorkAreaEnum {
        /**
         * Sent through name(), so the strings are colHeader and rowHeader exactly as spelled here.
         */
        colHeader, rowHeader;

        public String k() {
            return name();
        }
    }

    /**
     * The only enum whose type name starts in lower case, so it must be referenced as
     * setHyperLinkCellMethod; its keys combine the cell keys, RANGE and the callback pair.
     */
    public enum setHyperLinkCellMethod {
        C("c"),
        CALLBACK("callback"),
        CC("cc"),
        INVOKEMETHOD("invokemethod"),
        R("r"),
        RANGE("range"),
        RC("rc"),
        SETHYPERLINKCELL("setHyperLinkCell");

        private final String key;

        setHyperLinkCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * APPRNDCOL sends appendCol, so the constant cannot be found by upper-casing the client
     * string.
     */
    public enum AppendMethod {
        APPENDROW("appendRow"),
        APPRNDCOL("appendCol");

        private final String key;

        AppendMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone, with no parameter keys.
     */
    public enum BatchExportExcelFiles {
        BATCHEXPORTEXCELFILES("batchExportExcelFiles");

        private final String key;

        BatchExportExcelFiles(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; CLOSETOOLBAR sends closeToolBar.
     */
    public enum CloseToolBar {
        CLOSETOOLBAR("closeToolBar");

        private final String key;

        CloseToolBar(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Like SetWorkbookOptions, one constant shares the enum's name; ISCTL and NAME are its keys.
     */
    public enum ControlToolbarItems {
        ControlToolbarItems("controlToolbarItems"),
        ISCTL("isctl"),
        NAME("name");

        private final String key;

        ControlToolbarItems(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Row and column delete names with no keys, the plain counterpart of FieldDelMethod.
     */
    public enum DelMethod {
        DELCOL("delcol"),
        DELROW("delrow");

        private final String key;

        DelMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Delete names matching FieldInsertMethod's two insert names.
     */
    public enum FieldDelMethod {
        FIELDDELCOL("fielddelcol"),
        FIELDDELROW("fielddelrow");

        private final String key;

        FieldDelMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Has the callback pair CALLBACK and INVOKEMETHOD, COMPRESSION and SI, all carrying the same
     * strings as the like-named keys in other enums.
     */
    public enum GetLockedCells {
        CALLBACK("callback"),
        COMPRESSION("compression"),
        GETLOCKEDCELLS("getLockedCells"),
        INVOKEMETHOD("invokemethod"),
        SI("si");

        private final String key;

        GetLockedCells(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Its one constant, GETSPREADMETHOD, sends getSpreadJson; SetSpreadJsonMethod holds
     * setSpreadJson.
     */
    public enum GetSpreadJsonMethod {
        GETSPREADMETHOD("getSpreadJson");

        private final String key;

        GetSpreadJsonMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Method name only, unlike HideRow, which carries keys; UnHideCol and UnHideRow hold the
     * reverse names.
     */
    public enum HideCol {
        HIDECOL("hideCol");

        private final String key;

        HideCol(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; HIDEZERO sends hideZero.
     */
    public enum HideZeroMethod {
        HIDEZERO("hideZero");

        private final String key;

        HideZeroMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * LOACKSHEET sends lockSheet, while UnLockSheetMethod's UNLOACKSHEET sends unLockSheet.
     */
    public enum LockSheetMethod {
        LOACKSHEET("lockSheet");

        private final String key;

        LockSheetMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; SETCUSTOMFORMULACELL sends setCustomFormulaCell.
     */
    public enum SetCustomFormulaCellMethod {
        SETCUSTOMFORMULACELL("setCustomFormulaCell");

        private final String key;

        SetCustomFormulaCellMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * SETDISPALYCENTERTEXT sends setDisplayCenterText; the constant is referenced by its name as
     * written.
     */
    public enum SetDisplayCenterTextMethod {
        SETDISPALYCENTERTEXT("setDisplayCenterText");

        private final String key;

        SetDisplayCenterTextMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Next to SETDISPALYCONTENT and TEXT, the keys fc, gr, key, s and w are lower-case constants,
     * sent unchanged.
     */
    public enum SetDisplayContentMethod {
        SETDISPALYCONTENT("setDisplayContent"),
        TEXT("text"),
        fc("fc"),
        gr("gr"),
        key("key"),
        s("s"),
        w("w");

        /**
         * Named clientKey because a field named key would clash with the constant key declared in
         * this enum.
         */
        private final String clientKey;

        SetDisplayContentMethod(String key) {
            this.clientKey = key;
        }

        public String k() {
            return clientKey;
        }
    }

    /**
     * A method name alone; SETGROUPCOLNODE sends setGroupColNode.
     */
    public enum SetGroupColNode {
        SETGROUPCOLNODE("setGroupColNode");

        private final String key;

        SetGroupColNode(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; SETSELECTIONS sends setSelections.
     */
    public enum SetSelectionsMethod {
        SETSELECTIONS("setSelections");

        private final String key;

        SetSelectionsMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * SETSHEETNAMEMETHOD sends setSheetName, without the Method suffix of the constant.
     */
    public enum SetSheetNameMethod {
        SETSHEETNAMEMETHOD("setSheetName");

        private final String key;

        SetSheetNameMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Keys for ALT, CTRL and SHIFT beside KEY and COMMANDNAME; SETSHORTCUTKEY sends
     * setShortcutKey.
     */
    public enum SetShortcutKey {
        ALT("alt"),
        COMMANDNAME("commandname"),
        CTRL("ctrl"),
        KEY("key"),
        SETSHORTCUTKEY("setShortcutKey"),
        SHIFT("shift");

        private final String key;

        SetShortcutKey(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Setter counterpart of GetSpreadJsonMethod, sending setSpreadJson.
     */
    public enum SetSpreadJsonMethod {
        SETSPREADJSON("setSpreadJson");

        private final String key;

        SetSpreadJsonMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Two method names and no keys; both constants are mixed case and send camel-case strings.
     */
    public enum SetZoomChangeOptions {
        SetZoomChangeLicenseOptions("setZoomChangeLicenseOptions"),
        SetZoomChangeSetOptions("setZoomChangeSetOptions");

        private final String key;

        SetZoomChangeOptions(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * SHOWLOCK and SHOWLOCKCELL send strings that differ only by the Cell suffix and its case, so
     * each must be picked by its constant.
     */
    public enum ShowLockCell {
        SHOWLOCK("showlock"),
        SHOWLOCKCELL("showLockCell"),
        SI("si");

        private final String key;

        ShowLockCell(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; UNHIDECOL sends unHideCol.
     */
    public enum UnHideCol {
        UNHIDECOL("unHideCol");

        private final String key;

        UnHideCol(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * A method name alone; UNHIDEROW sends unHideRow.
     */
    public enum UnHideRow {
        UNHIDEROW("unHideRow");

        private final String key;

        UnHideRow(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }

    /**
     * Reverse of LockSheetMethod; UNLOACKSHEET sends unLockSheet.
     */
    public enum UnLockSheetMethod {
        UNLOACKSHEET("unLockSheet");

        private final String key;

        UnLockSheetMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
