package kd.fi.bcm.business.convert.convertor;

public class CvtInfluenceConvertor {

    public enum ChangeTypeSort {
        BOP, CPCHANGES, FYCHANGES;

        /** The kind of change-type members (opening balance, current-period changes, year changes). */
        public String getValue() {
            return name();
        }
    }
}
