package kd.fi.bcm.spread.model;

/**
 * A dimension member placed on a spread cell or header.
 */
public interface IDimMember {

    Long getId();

    void setId(Long id);

    String getNumber();

    void setNumber(String number);

    String getName();

    void setName(String name);

    String getSimpleName();

    IDimension getDimension();

    /** "parentNumber_number", which tells share members apart. */
    String getPar_SonNum();

    void setPar_SonNum(String parSonNum);

    /** Whether the member was added for the moment only (not chosen by the user). */
    boolean isTemp();

    void setTemp(boolean temp);
}
