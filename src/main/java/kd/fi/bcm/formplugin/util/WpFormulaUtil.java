/*
 * Parses a working-paper formula into an encoded string and an ordered list of factor formulas. It
 * then walks the encoded string and rebuilds it in another form. Operator characters are copied as
 * they are. At each position where checkFactorComplete reports a complete factor, the next
 * IFormula is taken from the list. Its first parameter, a column number, becomes either the
 * column's header name or cell coordinates on a given row. Both walks depend on the list holding
 * the factors in the same order as they appear in the encoded string.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.formplugin.workingpaper.model.AbstractColumn;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 底稿公式工具类
 *
 */
public class WpFormulaUtil {

    /**
     * Any exception from the parser surfaces as a KDBizException that asks the user to check the
     * formula, so callers see a business message rather than a parser error.
     */
    public static Pair<String, List<IFormula>> getFormulaPair(String formula){
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        Pair<String, List<IFormula>> pair = null;
        try{
            pair = parser.parse(formula, coder);
        }catch (Exception e){
            throw new KDBizException(ResManager.loadKDString("请检查公式。","WpFormulaUtil_0","fi-bcm-formplugin", new Object[0]));
        }
        return pair;
    }

    /**
     * 公式转中文
     */
    public static <T extends AbstractColumn> String transFormula2Chinese(String formula, List<T> columnList){
        StringBuilder chinese = new StringBuilder();
        Pair<String, List<IFormula>> nativeFormula = getFormulaPair(formula);
        // flag indexes nativeFormula.p2 and advances once per recognised factor, keeping each
        // factor paired with its IFormula by position.
        int flag = 0;
        for(int i = 0; i < nativeFormula.p1.length(); i++){
            // Uppercase characters that do not start a complete factor append nothing, so only
            // non-uppercase characters such as operators are copied through.
            if(nativeFormula.p1.charAt(i)>='A' && nativeFormula.p1.charAt(i)<='Z'){
                //遇到公式关键字，判断是否为大写字母开头的维度名
                if(ExpressionServiceHelper.checkFactorComplete(i, nativeFormula.p1)){
                    //如果是维度，则成员转换为维度中文名字
                    chinese.append(transToChinese(nativeFormula.p2.get(flag), columnList));
                    flag++;
                }
            }else {
                //遇到运算符，直接拼接
                chinese.append(nativeFormula.p1.charAt(i));
            }
        }
        // A factor whose number matches no column is appended as its number, because
        // getNameByNumber returns null.
        return chinese.toString();
    }

    /**
     * 通过conv结构生成转换的维度名字
     *
     * @param f conv结构
     * @return String 转换后的维度名字
     */
    private static <T extends AbstractColumn> String transToChinese(IFormula f, List<T> columnList){
        // The factor's first parameter is taken as the column number to look up.
        String number = f.getParamList().get(0).toString();
        String name = getNameByNumber(number, columnList);
        return name != null ? name : number;
    }

    /**
     * 按number获取数组中对象name，不存在返回null
     *
     * @return String 转换后的维度名字
     */
    public static <T extends AbstractColumn> String getNameByNumber(String number, List<T> columnList){
        // Linear scan in list order; the first column whose number equals the argument wins.
        for(AbstractColumn column : columnList){
            if(column.getNumber().equals(number)){
                return column.getHeaderName();
            }
        }
        return null;
    }

    /**
     * 公式转坐标公式
     * 在维数组中不存在的成员转换为0
     * @param formula 公式
     * @param number_index 临时表头树结构
     */
    public static String transFormula2Coordinate(int x, String formula, LinkedHashMap<String, Pair<Integer,Boolean>> number_index){

        // x is used as the row of every coordinate produced for this formula.
        Pair<String, List<IFormula>> nativeFormula = getFormulaPair(formula);
        StringBuilder result = new StringBuilder();
        int flag = 0;
        //对需要转换的成员做标识后重构公式
        for(int i = 0; i < nativeFormula.p1.length(); i++){
            if(nativeFormula.p1.charAt(i)>='A' && nativeFormula.p1.charAt(i)<='Z'){
                //遇到公式关键字，判断是否为大写字母开头的维度名
                if(ExpressionServiceHelper.checkFactorComplete(i, nativeFormula.p1)){
                    //如果是维度，则成员转换为单元格坐标
                    String number = nativeFormula.p2.get(flag).getParamList().get(0).toString();
                    // For example, number_index {"a":(2,false)} and x = 3 turn factor "a" into
                    // xy2Pos(2, 3), while a number not in the map becomes "0".
                    result.append(transToXY(x, number ,number_index));
                    flag++;
                }
            }else {
                //遇到运算符，直接拼接
                result.append(nativeFormula.p1.charAt(i));
            }
        }
        return result.toString();

    }

    /**
     * 将成员编码转换为单元格坐标，显示子级时转换为到下一列之前各单元格之和
     *
     * @return String 转换后的坐标表达式，成员不存在时返回"0"
     */
    private static String transToXY(int row, String number, LinkedHashMap<String, Pair<Integer,Boolean>> number_index){
        // An unknown member yields "0", so the rebuilt expression still evaluates.
        Pair<Integer,Boolean> index_displayChild = number_index.get(number);
        if(index_displayChild == null){
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        int col = index_displayChild.p1;
        // When p2 is true, the member stands for the sum of its own column and every column before
        // the next entry's column.
        if(index_displayChild.p2){
            int nextCol = 0;
            Iterator<Map.Entry<String,Pair<Integer,Boolean>>> pairs = number_index.entrySet().iterator();
            // Finds the entry whose value equals this member's pair and reads the column of the
            // entry after it. For example, {"a":(2,true), "b":(5,false)} with row 3 gives
            // (xy2Pos(2,3)+xy2Pos(3,3)+xy2Pos(4,3)).
            for(int i = 0; pairs.hasNext() && i< number_index.entrySet().size(); i++){
                Map.Entry<String,Pair<Integer,Boolean>> pair = pairs.next();
                if(pair.getValue().equals(index_displayChild) && pairs.hasNext()){
                    nextCol = pairs.next().getValue().p1;
                    break;
                }
            }
            // nextCol stays 0 when the member is the last entry, so only its own cell is used.
            if(nextCol != 0){
                sb.append('(');
                for(int c = col; c<nextCol; c++ ){
                    sb.append(ExcelUtils.xy2Pos(c, row));
                    sb.append('+');
                }
                sb.deleteCharAt(sb.length()-1);
                sb.append(')');
            }else {
                sb.append(ExcelUtils.xy2Pos(col, row));
            }
        }else {
            sb.append(ExcelUtils.xy2Pos(col, row));
        }
        return sb.toString();
    }
}
