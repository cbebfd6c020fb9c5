/*
 * Serializable class that declares no members.
 */
package kd.fi.bcm.formplugin.template.grid;

import java.io.Serializable;

public class EntryGridBuilder implements Serializable {
}
