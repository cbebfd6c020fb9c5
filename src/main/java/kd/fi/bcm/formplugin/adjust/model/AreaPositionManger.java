/*
 * Maps the header row of the spreadsheet's first sheet to column indexes and to per-column state
 * objects, so adjustment form code can find a column by its sign. Both maps are built lazily on
 * first request by scanning row 0, and they stay cached until clear() runs or setSpreadManager is
 * called with clearing. updateCache also stores the column-state map in the form's page cache
 * under "colmunMap", and it is reloaded before the next scan, so hidden or locked flags carry over
 * between requests.
 */
package kd.fi.bcm.formplugin.adjust.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AreaPositionManger {
    private IFormView view;
    private AdjustModel adjust;

    private SpreadManager spreadManager;

    /**
     * Maps each sign to a column index. An empty map counts as not yet built, so a sheet with no
     * signed header cells is rescanned on every call.
     */
    private Map<String, Integer> indexMap =new LinkedHashMap<>();

    private Map<String,Colmun> colmunMap=new LinkedHashMap<>();


    public AreaPositionManger(IFormView view,AdjustModel adjust, SpreadManager spreadManager) {
        this.adjust = adjust;
        this.view=view;
        this.spreadManager = spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager, boolean isClearCache){
        this.spreadManager = spreadManager;
        if (isClearCache)
            clear();
    }

    public void  clear(){
        clearIndexMap();
        clearColmunMap();
    }

    private void  clearIndexMap(){
        indexMap.clear();
    }

    private void clearColmunMap(){
        colmunMap.clear();
        // Also removes the stored copy; otherwise the next createOrGetColmunMap would restore the
        // old state.
        view.getPageCache().remove("colmunMap");
    }


    public Map<String, Integer> createOrGetIndexMap(){
        if (CollectionUtil.isEmpty(indexMap.keySet())){

            int maxCol = getEffectSheet().getMaxColumnCount();
            Sheet sheet = getEffectSheet();

            // Scans row 0 from column 0 to the max column count. A sign starting with "bcm_" is
            // keyed by the cell's first dimension number, and any other non-empty sign by the sign
            // itself. When two cells give the same key, put keeps the later column.
            sheet.iteratorRangeCells(0, 0, 0, maxCol,
                    cell -> {
                        String sign = (String) cell.getUserObject("entitysign");
                        if (StringUtils.isNotEmpty(sign)) {
                            if (sign.startsWith("bcm_")) {
                                indexMap.put(cell.getDimension(0).getNumber(), cell.getCol());
                            } else {
                                indexMap.put(sign, cell.getCol());
                            }
                        }
                    });
        }

        return indexMap;
    }


    public Map<String,Colmun> createOrGetColmunMap(){
        if (CollectionUtil.isEmpty(colmunMap.keySet())){

            String hidenColmunMapCache = view.getPageCache().get("colmunMap");
            if (StringUtils.isNotEmpty(hidenColmunMapCache)){
                // Restored entries keep their flags, because the header scan below only adds keys
                // that are still absent.
                Map<String,Colmun> tempColmunMap = (Map<String,Colmun>)ObjectSerialUtil.deSerializedBytes(hidenColmunMapCache);
                colmunMap = tempColmunMap;
            }

            int maxCol = getEffectSheet().getMaxColumnCount();
            Sheet sheet = getEffectSheet();

            sheet.iteratorRangeCells(0, 0, 0, maxCol,
                    cell -> {
                        String colKey = (String) cell.getUserObject("entitysign");
                        if (StringUtils.isNotEmpty(colKey)) {
                            if (colKey.startsWith("bcm_")) {
                                String dimNum = cell.getDimension(0).getNumber();
                                // computeIfAbsent keeps the first object for a key, including one
                                // restored from the page cache, while the index map lets a later
                                // column win.
                                colmunMap.computeIfAbsent(dimNum, (key)-> new Colmun(dimNum, cell.getDimension(0)));
                            } else {
                                colmunMap.computeIfAbsent(colKey, (key)-> new Colmun(colKey));
                            }
                        }
                    });
        }

        return colmunMap;
    }

    /**
     * 根据列签名获取列
     * @param sign 签名
     * @return 列
     * */
    public Colmun getColmunBySign(String sign){
        return createOrGetColmunMap().get(sign);
    }

    /**
     * 根据列签名获取列索引
     * @param sign 签名
     * @return 列索引
     * */
    public Integer getColIndexBySign(String sign){
        return createOrGetIndexMap().get(sign);
    }




    /**
     * 刷新列字段属性
     * @param sign
     * @param index
     * */
    public void resetSignIndex(String sign, Integer index){
        // Adds or overwrites an index without rescanning the sheet. If the map is empty, the scan
        // runs first and the new entry is added to that fresh data.
        createOrGetIndexMap().put(sign,index);
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    private Sheet getEffectSheet(){
        return getSpreadManager().getBook().getSheet(0);
    }

    public int getCurrentMaxCol(){
        // Returns the largest index in the map, or -1 when no signed column exists; for example
        // {A=0, B=3} gives 3.
        return createOrGetIndexMap().
                values().stream().max(Integer::compareTo).orElseGet(()->-1);
    }

    /**
     * 更新隐藏列数据缓存
     * */
    public void updateCache(){
        // An empty map is not written, so any earlier stored copy stays in the page cache.
        if (!createOrGetColmunMap().isEmpty()){
            getView().getPageCache().put("colmunMap", ObjectSerialUtil.toByteSerialized(createOrGetColmunMap()));
        }
    }

    public IFormView getView() {
        return view;
    }

    public AdjustModel getAdjust() {
        return adjust;
    }
}
