package kd.fi.bcm.spread.model;

import java.util.List;

/**
 * A dimension as the spread model knows it: name, number, unique code and the members placed on it.
 */
public interface IDimension {

    String getName();

    void setName(String name);

    String getNumber();

    String getUqCode();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);
}
