package kd.fi.bcm.formplugin.intergration.api.util;

import kd.bos.entity.api.ApiResult;

/**
 * The answer of the user role assignment API: a code ("1" success, "0" failure) besides the
 * platform's result fields.
 */
public class UserRoleResult extends ApiResult {

    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
        setSuccess("1".equals(code));
    }
}
