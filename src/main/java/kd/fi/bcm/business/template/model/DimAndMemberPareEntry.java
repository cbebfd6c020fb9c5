package kd.fi.bcm.business.template.model;

/** A dimension setting with exactly one member (a viewpoint or a common dimension). */
public abstract class DimAndMemberPareEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    private Member member;

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    /** The number of the chosen member; null when none is chosen. */
    @Override
    public String getNumber() {
        Member m = getMember();
        return m == null ? super.getNumber() : m.getNumber();
    }
}
