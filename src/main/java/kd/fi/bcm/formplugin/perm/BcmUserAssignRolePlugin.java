/*
 * Supplies the role entity for the shared user-role assignment page and, after the base handling
 * of a save click, writes permission logs.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.form.control.events.ItemClickEvent;

public class BcmUserAssignRolePlugin extends CommonUserAssignRolePlugin {

  private static final String BCM_PERM_ROLE = "bcm_perm_role";
  @Override
  protected String getEntityName() {
    return BCM_PERM_ROLE;
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    if ("baritem_save".equals(evt.getItemKey())) {
      writePermLogs();
    }
  }
}
