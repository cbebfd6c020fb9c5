/*
 * Computes the enable code for a selected row of a model's period tree. The set of system or
 * adjustment members decides which month and quarter numbers may be added, and the code follows
 * from that set and the selected row. Opening is never refused here.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

public class PeriodAction extends DimemberBaseAction {

	public PeriodAction(String id, String dimensionNumber, String entityid, String actionId) {
		super(id, dimensionNumber, entityid, actionId);
	}

	/**
	 * Always allows opening, without running the inherited check.
	 */
	@Override
	public String checkOpen(String memberId) {
		return "";
	}

	@SuppressWarnings("unchecked")
	@Override
	public String checkEnable(String modelid, String selectedRowNumber) {
		String selectFields = "number";
		QFilter fdimenId = new QFilter("model", "=", LongUtil.toLong(modelid));
		// Collects the numbers of members flagged as system members or as adjustment members; ls
		// is the set that the later rules test.
		QFilter fdimenId2 = new QFilter("issysmember", "=", 1).or(new QFilter("isadjust", "=", "1"));

		QFilter[] filters = new QFilter[] { fdimenId, fdimenId2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_periodmembertree", selectFields, filters);
		List<String> ls = new ArrayList<String>(16);
		if (dcs != null && dcs.size() > 0) {

			for (DynamicObject dy : dcs) {
				ls.add(dy.getString("number"));
			}
		}

		boolean noQ4 = !ls.contains("M_Q4"); // Q4缺失
		boolean noH2 = !ls.contains("M_HF2"); // H2缺失
		boolean noHf2Q4 = noH2 && noQ4; // H2Q4都缺失
		// allowAdd returns false for the "M_M" prefix, so every branch needing allowAdd to be true
		// depends only on the quarter side.
		boolean allowAdd = allowAdd(modelid, "M_M");
		boolean yeartotal = selectedRowNumber.equals("M_YearTotal");
		boolean noQHf2 = !ls.contains("Q_HF2");
		
		List<String> extendQ = new ArrayList<>();
		boolean allowAddQ = allowAdd(modelid, "Q_Q");
		
		List<String> extend ;
		// Example: with neither M_Q4 nor M_HF2 present, extend is M_M01..M_M16; with only M_Q4
		// missing, M_M07..M_M16; otherwise, M_M10..M_M16.
		if (noHf2Q4) {
			extend = getAllowAddLevel(1, 16 , "M_M");
		} else if (noQ4) {
			extend = getAllowAddLevel(7, 16 , "M_M");
		} else {
			extend = getAllowAddLevel(10, 16 , "M_M");
		}

		// With no Q_HF2, extendQ is Q_Q1..Q_Q5; if Q_HF2 is present and Q_YearTotal is too,
		// Q_Q3..Q_Q5; otherwise it stays empty.
		if (noQHf2) {
			extendQ = getAllowAddLevel(1, 5, "Q_Q");
		} else if (ls.contains("Q_YearTotal")) {
			extendQ = getAllowAddLevel(3, 5, "Q_Q");
		}
		// 分支说明 设置灰色(enable=3),不设置double_bottom_line(enable = 4) 设置 double_bottom_line(enable
		// = 13)
		// Q_Q 开头加下级 M_M 开头/ Q_Q 开头加平级 ，保存后-> enable=00,不允许则 enable=3
		if (!ls.contains(selectedRowNumber)) {
			if (yeartotal && noHf2Q4) {
				return "4";
			}
			if ((extend.contains(selectedRowNumber) && allowAdd)
					|| (extendQ.contains(selectedRowNumber) && allowAddQ)) {
				return "13";
			}
			if ((extend.contains(selectedRowNumber) && !allowAdd)
					|| (extendQ.contains(selectedRowNumber) && !allowAddQ)) {
				return "3";
			}
			return "4";
		}

		// Rows that are in the set but are not one of the four year totals; year totals go to the
		// final else.
		if (!selectedRowNumber.equals("M_YearTotal") && !selectedRowNumber.equals("Q_YearTotal")
				&& !selectedRowNumber.equals("HF_YearTotal") && !selectedRowNumber.equals("YW_YearTotal")) {
			if (selectedRowNumber.equals("Period")) {
				return "03";
			}

			if ((extend.contains(selectedRowNumber) && allowAdd) || extendQ.contains(selectedRowNumber) && allowAddQ) {
				return "13";
			}

			if (ls.size() > 0) {

				if (ls.contains("M_Q4")) {// Q4 已经存在
					if (allowAdd && "M_Q4".equals(selectedRowNumber)) {
						// Q4存在,但可以剪切
						return "03";
					}
					if (!ls.contains("M_HF2")) {// H2缺失

						if ("M_YearTotal".equals(selectedRowNumber)) {
							return "01";
						}

						if ("YW_YearTotal".equals(selectedRowNumber)) {
							return "02";
						}

						// Matches six-character week numbers whose fifth and sixth characters fall
						// below '6' and '5', for example "YW_W14" gives "12".
						if (selectedRowNumber.startsWith("YW_W") && selectedRowNumber.length() == 6
								&& selectedRowNumber.charAt(4) < '6' && selectedRowNumber.charAt(5) < '5') {
							return "12";
						}

					} else { // H2 存在
						if (noQ4 && "M_HF2".equals(selectedRowNumber)) {
							return "01";
						}

					}
				} else if (!ls.contains("M_HF2")) { // H2缺失
					if ("M_YearTotal".equals(selectedRowNumber) || "M_Q1".equals(selectedRowNumber)
							|| "M_Q2".equals(selectedRowNumber) || "M_Q3".equals(selectedRowNumber)
							|| "M_Q4".equals(selectedRowNumber)) {
						return "00";
					}
				} else { // H2存在
					// Matches five-character month numbers whose fourth character is below '2',
					// for example "M_M01" gives "10".
					if (selectedRowNumber.startsWith("M_M") && selectedRowNumber.charAt(3) < '2'
							&& selectedRowNumber.charAt(3) < '3' && selectedRowNumber.length() == 5) {
						return "10";
					}
					if ("M_HF2".equals(selectedRowNumber) || "M_Q4".equals(selectedRowNumber)
							|| "M_Q5".equals(selectedRowNumber)) {
						if (!allowAdd && "M_HF2".equals(selectedRowNumber)) { // H2 不可剪切
							return "3";
						}
						return "00";
					}
				}

			}
			if (allowAddQ && "Q_HF2".equals(selectedRowNumber)) {
				return "00";
			} 
			if("CurrentPeriod".equals(selectedRowNumber) || "LastPeriod".equals(selectedRowNumber)) {
				return "13";
			}
			return "3";

		} else {
			// 总计状态特殊处理
			if ((noHf2Q4 && allowAdd && selectedRowNumber.equals("M_YearTotal"))
					|| (noQHf2 && allowAddQ && selectedRowNumber.equals("Q_YearTotal"))) {
				return "4";
			}
			return "13";
		}
	}

	/**
	 * Builds numbers from start to end inclusive: "M_M" pads to two digits (7 gives M_M07), "Q_Q"
	 * does not (3 gives Q_Q3), and any other prefix gives an empty list.
	 */
	private List<String> getAllowAddLevel(int start, int end, String preset) {
		boolean mm = "M_M".equals(preset);
		boolean qq = "Q_Q".equals(preset);

		List<String> result = new ArrayList<>();
		for (int i = start; i <= end; i++) {
			if (mm) {
				result.add(preset + (i < 10 ? "0" + i : i));
			} else if (qq) {
				result.add(preset + i);
			}
		}
		return result;
	}

	/**
	 * 是否允许新增下级，M_M 开头不可新增，
	 * Q_Q 开头的成员少于 5 个时可新增
	 */
	@SuppressWarnings("unchecked")
	private boolean allowAdd(String modelid, String pre) {
		// M_M 开头不可新增下级
		if ("M_M".equals(pre)) {
			return false;
		}
		// Counts the model's members whose number starts with the prefix; "Q_Q" is allowed while
		// fewer than five exist, and any other prefix gets false.
		QFilter numf = new QFilter("number", "like", pre + "%");
		QFilter modelf = new QFilter("model", "=", LongUtil.toLong(modelid));
		QFilter[] filters = new QFilter[] { numf, modelf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_periodmembertree", "number", filters);
		return "Q_Q".equals(pre) && dcs.size() < 5;
	}

}
