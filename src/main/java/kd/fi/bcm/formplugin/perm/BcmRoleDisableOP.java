/*
 * Guards the role disable operation with a validator. It reads the application number from the
 * operation's "appnumber" variable and looks up that application's admin role id in
 * BcmFunPermissionHelper.APP2ADMINROLEID. Each role being disabled is compared with that id, and a
 * match goes to RolePermUtils.throwAdQryProhibitDisable for the application.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.Objects;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class BcmRoleDisableOP extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(getOption().getVariableValue("appnumber"));
                for (ExtendedDataEntity entity : getDataEntities()) {
                    if (Objects.equals(BcmFunPermissionHelper.APP2ADMINROLEID.get(app), entity.getBillPkId())) {
                        RolePermUtils.throwAdQryProhibitDisable(app);
                    }
                }
            }
        });
    }

}
