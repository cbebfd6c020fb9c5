/*
 * Holds the signed-in user's profile for the spreadsheet client: id, number and username, display
 * name, gender, phone, email, avatar text, birthday, and whether the user is an admin. It is a
 * serializable bean with no logic. Every field except id and isAdmin is null until set.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.io.Serializable;
import java.util.Date;

/** The signed-in user as the Excel add-in shows it. */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    /**
     * A primitive boolean, so it reads false until setIsAdmin(true) is called.
     */
    private boolean isAdmin;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    private String avatar;
    /**
     * The Date is stored and returned as the same object, not a copy.
     */
    private Date birthday;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Named getIsAdmin rather than isIsAdmin, so JavaBeans introspection reports the property as
     * isAdmin.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }
}
