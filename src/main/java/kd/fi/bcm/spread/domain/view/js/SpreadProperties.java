package kd.fi.bcm.spread.domain.view.js;

import java.io.Serializable;

public class SpreadProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    public static class AddContextMenuItemsMethod implements Serializable {
    }

    public static class ClearCellsStyleMethod implements Serializable {
    }

    public static enum ContextMenuItemNamesEnum {
        ;
    }

    public static class GetRangeValues implements Serializable {
    }

    public static class HideContextMenuItemsMethod implements Serializable {
    }

    public static class LockCellMethod implements Serializable {
    }

    public static class LockToolbarItemsMethod implements Serializable {
    }

    public static class RegisterCustomFormulaMethod implements Serializable {
    }

    public static class ResetCellMethod implements Serializable {
    }

    public static class SetCellStyleMethod implements Serializable {
    }

    public static class SetColumnsVisible implements Serializable {
    }

    public static class SetColumnsWidthMethod implements Serializable {
    }

    public static class SetF7TypeCellMethod implements Serializable {
    }

    public static class SetFormulaMethod implements Serializable {
    }

    public static class SetFrozenSheetMethod implements Serializable {
    }

    public static class SetRowsHeightMethod implements Serializable {
    }

    public static class SetRowsVisible implements Serializable {
    }

    public static class SetSpanMethod implements Serializable {
    }

    public static enum ToolbarItemNamesEnum {
        ;
    }

    public static class UnlockCellMethod implements Serializable {
    }

    public static class UpdataValueMethod implements Serializable {
    }

    public static class setHyperLinkCellMethod implements Serializable {
    }
}
