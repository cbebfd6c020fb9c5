package kd.fi.bcm.business.invest.extdim;


public class InvExtDataSaveService {

    /**
     * The value column kind of a data type (DataTypeEnum oIndex): "textext" for text and enumeration,
     * "dateext" for dates, "numext" for the numeric types (default, currency, non-currency, proportion).
     */
    public static String getValueField(String index) {
        if ("3".equals(index) || "6".equals(index)) {
            return "textext";
        }
        if ("4".equals(index)) {
            return "dateext";
        }
        return "numext";
    }

}
