/*
 * Serializable holder for one form component's key, display name, component type and value, plus
 * an entity number the constructor leaves unset.
 */
package kd.fi.bcm.formplugin.report;

import java.io.Serializable;

public class ComponentInfo implements Serializable {
  private static final long serialVersionUID = 1L;
  protected MultiTabReportProcess4TaskPlugin.ComponentType type;
  protected String key;
  protected String name;
  protected Object val;

  protected String entityNum;

  public ComponentInfo(String key, String name, MultiTabReportProcess4TaskPlugin.ComponentType type, Object val) {
    this.type = type;
    this.key = key;
    this.val = val;
    this.name = name;
  }
}
