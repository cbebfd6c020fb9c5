package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * One cell of a spread sheet: its place, value, formula, style and the user data behind it (above
 * all the dimension members the cell stands for).
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    /** User data key of the column number of an extended data model column. */
    public static final String EXT_COL = "ext_col";
    /** User data key of the primary key of an extended data row. */
    public static final String EXT_ROW_PKID = "extrowpkid";

    private int row;
    private int col;
    private Object value;
    private String formula;
    private UserObject userObject;
    private final List<IDimension> dimensions = new ArrayList<>();
    private boolean changeVal;
    private boolean mdDataDomain;
    private Boolean lock;
    private Integer cellId;
    private Object cellStyle;
    private boolean hasReactMember;

    /** The value a cell held when its data was taken, wrapped as a {@link Variant}. */
    public class CellData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Variant data;

        CellData(Variant data) {
            this.data = data;
        }

        public Variant getData() {
            return data;
        }
    }

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /** The cell's place in spreadsheet notation, e.g. "B3". */
    public String getExcelAxis() {
        return columnName(col) + (row + 1);
    }

    /** Column letters of a 0-based column index: 0 is "A", 26 is "AA". */
    public static String columnName(int col) {
        StringBuilder sb = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            int rem = (c - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            c = (c - 1) / 26;
        }
        return sb.toString();
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value, marking the cell changed when it differs from the value before; true then. */
    public boolean setValue(Object value) {
        boolean changed = !java.util.Objects.equals(this.value, value);
        this.value = value;
        changeVal = changeVal || changed;
        return changed;
    }

    public boolean isNullValue() {
        return value == null || value.toString().isEmpty();
    }

    public String valueToString() {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public Variant getVariant() {
        return new Variant(value);
    }

    /** The cell's value as it is now (before an update, the old value). */
    public CellData getCellData() {
        return new CellData(getVariant());
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setFormula(Object formula) {
        this.formula = formula == null ? null : formula.toString();
    }

    public boolean hasFormula() {
        return formula != null && !formula.trim().isEmpty();
    }

    /** Whether the value was changed on the form since it was loaded. */
    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    /** Whether the cell lies in a data area (its value is read from and written to the cube). */
    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    public Boolean isLock() {
        return lock != null && lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public Integer getCellId() {
        return cellId;
    }

    public void setCellId(int cellId) {
        this.cellId = cellId;
    }

    public Object getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(Object cellStyle) {
        this.cellStyle = cellStyle;
    }

    /** Whether one of the cell's members reacts to the filter (is taken from the current page members). */
    public boolean hasReactMember() {
        return hasReactMember;
    }

    public void setHasReactMember(boolean hasReactMember) {
        this.hasReactMember = hasReactMember;
    }

    // ---------------------------------------------------------------- user data

    public UserObject getUserObject() {
        if (userObject == null) {
            userObject = new UserObject();
        }
        return userObject;
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key) {
        return userObject == null ? null : (T) userObject.get(key);
    }

    /** The user data under the key, or the default when there is none. */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, T defaultValue) {
        Object v = userObject == null ? null : userObject.get(key);
        return v == null ? defaultValue : (T) v;
    }

    public void setUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    public void removeUserObject(String key) {
        if (userObject != null) {
            userObject.remove(key);
        }
    }

    public void clearAllUserObject() {
        if (userObject != null) {
            userObject.clear();
        }
    }

    /** The column number of an extended data model column (user data "ext_col"). */
    public String getEXTColNumber() {
        Object v = getUserObject(EXT_COL);
        return v == null ? null : v.toString();
    }

    /** Same as {@link #getEXTColNumber()}. */
    public String getEXTUserObject() {
        return getEXTColNumber();
    }

    /** The primary key of the extended data row the cell shows (user data "extrowpkid"). */
    /** The id of the extended data row the cell shows (its "extrowpkid" user object); 0 when it shows none. */
    public long getEXTROWPKID() {
        Object v = getUserObject(EXT_ROW_PKID);
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    // ---------------------------------------------------------------- members

    /** The members the cell stands for (a live list). */
    public UserObject.MemberList getMemberFromUserObject() {
        return getUserObject().getMemberFromUserObject();
    }

    /** Same as {@link #getMemberFromUserObject()}. */
    public UserObject.MemberList getMemberUserObject() {
        return getMemberFromUserObject();
    }

    /** The cell's member of the dimension, or null. */
    public kd.fi.bcm.spread.model.DimMember getMemb4UserObject(String dimNumber) {
        for (IDimMember m : getMemberFromUserObject()) {
            if (dimNumber != null && dimNumber.equals(dimNumber(m))) {
                return (kd.fi.bcm.spread.model.DimMember) m;
            }
        }
        return null;
    }

    /** Dimension number to member number of the cell's members. */
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        Map<String, String> result = new LinkedHashMap<>();
        for (IDimMember m : getMemberFromUserObject()) {
            result.put(m.getDimension() == null ? null : m.getDimension().getNumber(), m.getNumber());
        }
        return result;
    }

    /** Adds the member; a member already on the cell for the same dimension is replaced. */
    public void addDim2UserObject(IDimMember member) {
        if (member == null) {
            return;
        }
        UserObject.MemberList members = getMemberFromUserObject();
        String dim = dimNumber(member);
        for (int i = 0; i < members.size(); i++) {
            if (dim != null && dim.equals(dimNumber(members.get(i)))) {
                members.set(i, member);
                return;
            }
        }
        members.add(member);
    }

    public void addDims2UserObject(List<? extends IDimMember> members) {
        if (members != null) {
            for (IDimMember m : members) {
                addDim2UserObject(m);
            }
        }
    }

    /** Puts the members in place of those of the same dimensions. */
    public void replaceDims2UserObject(List<? extends IDimMember> members) {
        addDims2UserObject(members);
    }

    public void replaceDims2UserObject(IDimMember member) {
        addDim2UserObject(member);
    }

    public void clearMembersOfUserObject() {
        getMemberFromUserObject().clear();
    }

    public boolean isMembUserObjContainMember(IDimMember member) {
        for (IDimMember m : getMemberFromUserObject()) {
            if (sameMember(m, member)) {
                return true;
            }
        }
        return false;
    }

    public boolean isMembUserObjContainMember(List<? extends IDimMember> members) {
        for (IDimMember m : members) {
            if (!isMembUserObjContainMember(m)) {
                return false;
            }
        }
        return true;
    }

    private static String dimNumber(IDimMember m) {
        return m.getDimension() == null ? null : m.getDimension().getNumber();
    }

    private static boolean sameMember(IDimMember a, IDimMember b) {
        if (a == null || b == null) {
            return a == b;
        }
        return java.util.Objects.equals(dimNumber(a), dimNumber(b)) && java.util.Objects.equals(a.getNumber(), b.getNumber());
    }

    /** Whether one of the cell's members is on a floating (row/column expanding) dimension. */
    public boolean isFloatMember() {
        return getUserObject("floatmember") != null;
    }

    /**
     * The cell's members as text. Way (see the float member display patterns, shifted by one):
     * 0 and 1 name, 2 number, 3 "number name", 4 short name (name when there is none), 5 nothing.
     */
    public String displayDimMsg(int way) {
        return format(getMemberFromUserObject(), way);
    }

    public String displayDimMsg() {
        return displayDimMsg(0);
    }

    /** Members as "number name" texts joined with ";". */
    public static String formatDimMsg(List<? extends IDimMember> members) {
        return format(members, 3);
    }

    private static String format(List<? extends IDimMember> members, int way) {
        if (way == 5 || members == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (IDimMember m : members) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            switch (way) {
                case 2:
                    sb.append(m.getNumber());
                    break;
                case 3:
                    sb.append(m.getNumber()).append(' ').append(m.getName());
                    break;
                case 4:
                    sb.append(m.getSimpleName() == null || m.getSimpleName().isEmpty() ? m.getName() : m.getSimpleName());
                    break;
                default:
                    sb.append(m.getName());
                    break;
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- dimensions (header cells)

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public IDimension getDimension(int index) {
        return dimensions.get(index);
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }

    /** Clears value, formula and user data. */
    public void clear() {
        value = null;
        formula = null;
        changeVal = false;
        if (userObject != null) {
            userObject.clear();
        }
    }

    @Override
    public String toString() {
        return getExcelAxis() + "=" + valueToString();
    }
}
