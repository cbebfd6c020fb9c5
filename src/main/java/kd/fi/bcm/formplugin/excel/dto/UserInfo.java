package kd.fi.bcm.formplugin.excel.dto;

// AUTO-SKELETON
import java.io.Serializable;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String number;
    private boolean isAdmin;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    private String avatar;
    private java.util.Date birthday;

    public void setId(long p0) {
        this.id = p0;
    }

    public void setNumber(String p0) {
        this.number = p0;
    }

    public void setIsAdmin(boolean p0) {
        this.isAdmin = p0;
    }

    public void setName(String p0) {
        this.name = p0;
    }

    public void setUsername(String p0) {
        this.username = p0;
    }

    public void setGender(String p0) {
        this.gender = p0;
    }

    public void setPhone(String p0) {
        this.phone = p0;
    }

    public void setEmail(String p0) {
        this.email = p0;
    }

    public void setAvatar(String p0) {
        this.avatar = p0;
    }

    public void setBirthday(java.util.Date p0) {
        this.birthday = p0;
    }
}
