/*
 * Codes "1" to "6" name where an investment figure takes its currency from, each with a display
 * description; the enum offers no lookup from code back to constant.
 */
package kd.fi.bcm.common.enums.invest;

public enum InvCurrencyType {
    HOLDEREC("1", "投资方本位币"),
    HOLDERPC("2", "投资方母公司币"),
    SHAREHOLDEREC("3", "被投资方本位币"),
    SHAREHOLDERPC("4", "被投资方母公司币"),
    COMMONFATHEREC("5", "共同母公司本位币"),
    MEMBER("6", "指定成员");

    public final String type;
    public final String desc;

    InvCurrencyType(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
