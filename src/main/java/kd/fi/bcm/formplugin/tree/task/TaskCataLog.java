/*
 * Serializable holder for one task catalog's settings: its identity, scenario, year, period and
 * currency parameters, explanation text and flag, template models, configuration rows, root ids,
 * model id and root task id. Only the id is set by the constructor. All other fields are filled
 * and read through plain setters and getters, with no checks or derived values.
 * TaskTreeNode.setCatalog reads rootTaskid, so that value should be set before the catalog is
 * attached to a node.
 */
package kd.fi.bcm.formplugin.tree.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.TemplateModel;

public class TaskCataLog implements Serializable {
	private static final long serialVersionUID = 1L;

	private  String id ;//元数据目录id
	private  String number ;//元数据目录编码
	private  String name;   //元数据目录名称
	/**
	 * Each of the four task parameters stays null until its setter is called.
	 */
	private TaskParam scenario;
	private TaskParam year;
	private TaskParam period;
	private TaskParam currency;
	
	/**
	 * Read through isIsshowexplain and left false unless set.
	 */
	private boolean isshowexplain;
	
	private String explain;
	private List<TemplateModel> templateModels;
	private DynamicObjectCollection conf;//任务配置
	/**
	 * Held apart from conf, so setting one of them never updates the other.
	 */
	private Map<String,DynamicObject> confmap;
	/**
	 * The configuration root ids are kept as strings, while modelId and rootTaskid are Long.
	 */
	private String confrootid;
	private String confrootparamid;
	private String confrootdiscribeid;
	private Long modelId;
	private Long rootTaskid; // 根节点任务内码
	
	public TaskParam getScenario() {
		return scenario;
	}

	public void setScenario(TaskParam scenario) {
		this.scenario = scenario;
	}

	public TaskParam getYear() {
		return year;
	}

	public void setYear(TaskParam year) {
		this.year = year;
	}

	public TaskParam getPeriod() {
		return period;
	}

	public void setPeriod(TaskParam period) {
		this.period = period;
	}

	public TaskParam getCurrency() {
		return currency;
	}

	public void setCurrency(TaskParam currency) {
		this.currency = currency;
	}


	public String getConfrootid() {
		return confrootid;
	}

	public void setConfrootid(String confrootid) {
		this.confrootid = confrootid;
	}

	public Map<String, DynamicObject> getConfmap() {
		return confmap;
	}

	public void setConfmap(Map<String, DynamicObject> confmap) {
		this.confmap = confmap;
	}

	public DynamicObjectCollection getConf() {
		return conf;
	}

	public void setConf(DynamicObjectCollection conf) {
		this.conf = conf;
	}

	/**
	 * Only the catalog id is assigned here, and every other field keeps its default until set.
	 */
	public TaskCataLog(String id) {
		super();
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public List<TemplateModel> getTemplateModels() {
		return templateModels;
	}

	public void setTemplateModels(List<TemplateModel> templateModels) {
		this.templateModels = templateModels;
	}

	public boolean isIsshowexplain() {
		return isshowexplain;
	}

	public void setIsshowexplain(boolean isshowexplain) {
		this.isshowexplain = isshowexplain;
	}

	public String getConfrootdiscribeid() {
		return confrootdiscribeid;
	}

	public void setConfrootdiscribeid(String confrootdiscribeid) {
		this.confrootdiscribeid = confrootdiscribeid;
	}

	public String getConfrootparamid() {
		return confrootparamid;
	}

	public void setConfrootparamid(String confrootparamid) {
		this.confrootparamid = confrootparamid;
	}

	public Long getRootTaskid() {
		return rootTaskid;
	}

	/**
	 * TaskTreeNode.setCatalog copies this value into the node's root id at the moment of that
	 * call, so a later change here does not reach the node.
	 */
	public void setRootTaskid(Long rootTaskid) {
		this.rootTaskid = rootTaskid;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}
}
