/*
 * Holds one cell's value as a BigDecimal, its display string, an int type code and a list of
 * colour strings. Both constructors set the first three, and only the second one supplies colours.
 */
package kd.fi.bcm.formplugin.disclosure.excel.format;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ExcelCellData {

    protected int type;

    protected BigDecimal data;

    protected String dataString;

    /**
     * Starts empty with room for two entries when the three-argument constructor is used.
     */
    protected List<String> colorList=new ArrayList(2);

    public ExcelCellData(BigDecimal data,String dataString,int type){
        this.data=data;
        this.dataString=dataString;
        this.type=type;
    }

    /**
     * The caller's list is stored as given, so null here makes getColorList return null.
     */
    public ExcelCellData(BigDecimal data,String dataString,int type,List<String> colorList){
        this.data=data;
        this.dataString=dataString;
        this.type=type;
        this.colorList=colorList;
    }


    public int getType(){
        return this.type;
    }

    public BigDecimal getData(){
        return this.data;
    }

    public String getDataString(){
        return dataString;
    }

    public List<String> getColorList(){
       return colorList;
    }
}
