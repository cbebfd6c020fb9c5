package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.FilterDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * The dimensions that hold for a whole spread: view point, page and filter dimensions. Page and
 * view point together are the common filter.
 */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ViewPointDimDomain viewPointDomain;
    private final PageDimDomain pageDomain;
    private final FilterDimDomain filterDomain;
    private boolean hasReactFixMember;

    public FilterView() {
        this(new ViewPointDimDomain(), new PageDimDomain(), new FilterDimDomain());
    }

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain) {
        this(viewPointDomain, pageDomain, new FilterDimDomain());
    }

    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, FilterDimDomain filterDomain) {
        this.viewPointDomain = viewPointDomain == null ? new ViewPointDimDomain() : viewPointDomain;
        this.pageDomain = pageDomain == null ? new PageDimDomain() : pageDomain;
        this.filterDomain = filterDomain == null ? new FilterDimDomain() : filterDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public FilterDimDomain getFilterDomain() {
        return filterDomain;
    }

    /** Puts the dimension (with its members) in place of the page dimension of the same number. */
    public void changePageDim(IDimension dimension) {
        pageDomain.addDimension(dimension);
    }

    /**
     * Puts the dimension in place of the filter dimension of the same number; a dimension that is a
     * page or view point dimension is changed there.
     */
    public void changeFilterDim(IDimension dimension, SpreadManager spreadManager) {
        if (pageDomain.containsDimension(dimension)) {
            pageDomain.addDimension(dimension);
        } else if (viewPointDomain.containsDimension(dimension)) {
            viewPointDomain.addDimension(dimension);
        } else {
            filterDomain.addDimension(dimension);
        }
    }

    /** Whether the dimension is a page or view point dimension. */
    public boolean isInCommonFilter(String dimNumber) {
        return pageDomain.containsDimension(dimNumber) || viewPointDomain.containsDimension(dimNumber);
    }

    public boolean isDimInCommonFilter(String dimNumber) {
        return isInCommonFilter(dimNumber);
    }

    /** The number of the page or view point member of the dimension, or null. */
    public String getCommonFilterNum(String dimNumber) {
        IDimension dim = pageDomain.getDimension(dimNumber);
        if (dim == null) {
            dim = viewPointDomain.getDimension(dimNumber);
        }
        if (dim == null || dim.getMembers().isEmpty()) {
            return null;
        }
        IDimMember member = dim.getMembers().get(0);
        return member.getNumber();
    }

    /** The number of the member of the dimension in page, view point or filter, or null. */
    public String getDimMember(String dimNumber) {
        String number = getCommonFilterNum(dimNumber);
        if (number == null) {
            IDimension dim = filterDomain.getDimension(dimNumber);
            if (dim != null && !dim.getMembers().isEmpty()) {
                number = dim.getMembers().get(0).getNumber();
            }
        }
        return number;
    }

    /** Whether a filter member reacts to the page (is taken from the current page members). */
    public boolean isHasReactFixMember() {
        return hasReactFixMember;
    }

    public void setHasReactFixMember(boolean hasReactFixMember) {
        this.hasReactFixMember = hasReactFixMember;
    }
}
