/*
 * A bean that holds one configuration business rule's logic for import and export: code, name,
 * type, tag, condition, include and except lists, an expression text and a copy source. The nested
 * ConfigCondition, ConfigInclude and ConfigExcept types each render their own JSON object text,
 * which the outer toString embeds through List.toString. The outer toString builds JSON text by
 * hand, parses it back with JSONObjectUtil, and writes it out pretty-printed with null values
 * kept. Any failure along the way becomes a KDBizException that names the logic code.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.json.JSONObjectUtil;

public class BizRuleConfigImportAndExport {

	private String LogicCode;
	private String LogicName;
	/**
	 * Written out under the key "LogicType".
	 */
	private String logicType;
	/**
	 * Written out under the key "LogicTag", not "LogTag".
	 */
	private String LogTag;
	private List<ConfigCondition> Condition;
	private List<ConfigInclude> Include;
	private List<ConfigExcept> Except;
	private String Exps;
	private String copySource;

	/**
	 * A single filter condition on a dimension. toString puts all seven values in quotes as they
	 * are, so a null field becomes the quoted text "null".
	 */
	public static class ConfigCondition {
		private String Conn;
		private String Dim;
		private String Type;
		private String Method;
		private String Value;
		private String Values;
		private String Prior;

		public String getConn() {
			return Conn;
		}

		public void setConn(String conn) {
			Conn = conn;
		}

		public String getDim() {
			return Dim;
		}

		public void setDim(String dim) {
			Dim = dim;
		}

		public String getType() {
			return Type;
		}

		public void setType(String type) {
			Type = type;
		}

		public String getMethod() {
			return Method;
		}

		public void setMethod(String method) {
			Method = method;
		}

		public String getValue() {
			return Value;
		}

		public void setValue(String value) {
			Value = value;
		}

		public String getValues() {
			return Values;
		}

		public void setValues(String values) {
			Values = values;
		}

		public String getPrior() {
			return Prior;
		}

		public void setPrior(String prior) {
			Prior = prior;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"Conn\":").append("\"").append(Conn).append("\",");
			sb.append("\"Dim\":").append("\"").append(Dim).append("\",");
			sb.append("\"Type\":").append("\"").append(Type).append("\",");
			sb.append("\"Method\":").append("\"").append(Method).append("\",");
			sb.append("\"Value\":").append("\"").append(Value).append("\",");
			sb.append("\"Values\":").append("\"").append(Values).append("\",");
			sb.append("\"Prior\":").append("\"").append(Prior).append("\"");
			sb.append("}");
			return sb.toString();
		}

	}

	/**
	 * A dimension and member pair. toString writes Dim first, then Member.
	 */
	public static class ConfigInclude {
		private String Member;
		private String Dim;

		public String getMember() {
			return Member;
		}

		public void setMember(String member) {
			Member = member;
		}

		public String getDim() {
			return Dim;
		}

		public void setDim(String dim) {
			Dim = dim;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"Dim\":").append("\"").append(Dim).append("\",");
			sb.append("\"Member\":").append("\"").append(Member).append("\"");
			sb.append("}");
			return sb.toString();
		}

	}

	/**
	 * Has the same shape and JSON output as ConfigInclude.
	 */
	public static class ConfigExcept {
		private String Member;
		private String Dim;

		public String getMember() {
			return Member;
		}

		public void setMember(String member) {
			Member = member;
		}

		public String getDim() {
			return Dim;
		}

		public void setDim(String dim) {
			Dim = dim;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			sb.append("\"Dim\":").append("\"").append(Dim).append("\",");
			sb.append("\"Member\":").append("\"").append(Member).append("\"");
			sb.append("}");
			return sb.toString();
		}

	}

	public String getLogicCode() {
		return LogicCode;
	}

	public void setLogicCode(String logicCode) {
		LogicCode = logicCode;
	}

	public String getLogicName() {
		return LogicName;
	}

	public void setLogicName(String logicName) {
		LogicName = logicName;
	}

	public String getLogTag() {
		return LogTag;
	}

	public void setLogTag(String logTag) {
		LogTag = logTag;
	}

	public String getExps() {
		return Exps;
	}

	public void setExps(String exps) {
		Exps = exps;
	}

	public List<ConfigCondition> getCondition() {
		return Condition;
	}

	public void setCondition(List<ConfigCondition> condition) {
		Condition = condition;
	}

	public List<ConfigInclude> getInclude() {
		return Include;
	}

	public void setInclude(List<ConfigInclude> include) {
		Include = include;
	}

	public List<ConfigExcept> getExcept() {
		return Except;
	}

	public void setExcept(List<ConfigExcept> except) {
		Except = except;
	}

	public String getCopySource() {
		return copySource;
	}

	public void setCopySource(String copySource) {
		this.copySource = copySource;
	}

	public String getLogicType() {
		return logicType;
	}

	public void setLogicType(String logicType) {
		this.logicType = logicType;
	}

	@Override
	public  String toString() {
		// List.toString renders "[a, b]" from each element's toString, which gives a JSON array.
		// Condition, Include, Except and Exps must not be null, or this method throws
		// NullPointerException.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// escapeJson returns null for null, and StringBuilder then appends the quoted text "null".
		sb.append("\"").append("LogicCode").append("\":\"").append(escapeJson(LogicCode)).append("\",");
		sb.append("\"").append("LogicName").append("\":\"").append(escapeJson(LogicName)).append("\",");
		sb.append("\"").append("LogicType").append("\":\"").append(escapeJson(logicType)).append("\",");	//这两字段注意大小写区分
		sb.append("\"").append("LogicTag").append("\":\"").append(escapeJson(LogTag)).append("\",");
		sb.append("\"").append("Condition").append("\":").append(Condition.toString()).append(",");
		sb.append("\"").append("Include").append("\":").append(Include.toString()).append(",");
		sb.append("\"").append("Except").append("\":").append(Except.toString()).append(",");
		// Double quotes in the expression become single quotes, so the expression can sit inside a
		// JSON string literal.
		String newExps = Exps.replaceAll("\"", "\'");//双引号变单引号
		sb.append("\"").append("Exps").append("\":\"").append(newExps).append("\"").append(",");
		sb.append("\"").append("CopySource").append("\":\"").append(copySource).append("\"}");
		try {
			// Re-parsing checks the hand-built text. PrettyFormat indents the output, and
			// WriteMapNullValue keeps keys whose values are null.
			JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(sb.toString());
			return JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("配置类规则%s转Json格式失败。", "BizRuleConfigImportAndExport_0", "fi-bcm-formplugin", new Object[0]), LogicCode));
		}
	}

	/**
	 * Backslashes are escaped before quotes, so the backslash added for a quote is not doubled.
	 * For example, a"b\c becomes a\"b\\c.
	 */
	private static String escapeJson(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

}
