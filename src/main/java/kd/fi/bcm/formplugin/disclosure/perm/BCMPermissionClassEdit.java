package kd.fi.bcm.formplugin.disclosure.perm;

import kd.bos.base.AbstractBasePlugIn;

/**
 * 模型权限类别
 */
public class BCMPermissionClassEdit extends AbstractBasePlugIn {
}
