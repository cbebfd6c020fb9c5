/*
 * A panel of a dynamically built page. It owns an ordered list of elements, makes itself the area
 * of each element added to it, and finds or removes elements by their sign.
 */
package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;

public class Area extends PageBasicInfo {
    private LocaleString width;
    private String userDefindSign;
    private boolean showLabel;

    public void setShowLabel(boolean showLabel) {
        this.showLabel = showLabel;
    }

    public String getUserDefindSign() {
        return userDefindSign;
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    /**
     * Starts at 1; within this class only the two-argument constructor changes it, since there is
     * no setter.
     */
    private int columns = 1;
    private final List<Element> elementListList = new ArrayList<>(8);

    public Area(String sign) {
        super(sign);
    }

    /** @param columns how many elements are laid out side by side */
    public Area(String sign, int columns) {
        super(sign);
        this.columns = columns;
    }

    public int getColumns() {
        return columns;
    }

    /** The elements of the area, in display order (modifiable). */
    public List<Element> getElementListList() {
        return elementListList;
    }

    /**
     * The back-reference is set before adding, so the element's getArea answers this area. An
     * element added to two areas sits in both lists but names only the last as its area.
     */
    public void addElement(Element element) {
        element.setArea(this);
        elementListList.add(element);
    }

    /**
     * Removes every element with this sign, not just the first. The sign must not be null, because
     * it is the receiver of equals. A removed element still names this area as its area.
     */
    public void removeElememt(String sign) {
        elementListList.removeIf(e -> sign.equals(e.getSign()));
    }

    /**
     * Linear search in display order that returns the first match, or null when none matches. The
     * sign must not be null.
     */
    public Element findElementBySign(String sign) {
        for (Element e : elementListList) {
            if (sign.equals(e.getSign())) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getSign() {
        return super.getSign();
    }

    @Override
    public void setSign(String sign) {
        super.setSign(sign);
    }
}
