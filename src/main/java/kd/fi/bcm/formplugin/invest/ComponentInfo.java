/*
 * Serializable holder for one sheet component's key, display name, component type and value, plus
 * an entity number field that the constructor leaves null.
 */
package kd.fi.bcm.formplugin.invest;

import java.io.Serializable;

public class ComponentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/** 组件类型 **/
	protected AbstractMultiSheetPlugin.ComponentType type;
	/** 组件key **/
	protected String key;

	/** 组件名称 **/
	protected String name;

	/** 值 **/
	protected Object val;
	/** 实体编码 */
	protected String entityNum;


	public ComponentInfo(String key, String name, AbstractMultiSheetPlugin.ComponentType type, Object val) {
		this.type = type;
		this.key = key;
		this.val = val;
		this.name = name;

	}


}
