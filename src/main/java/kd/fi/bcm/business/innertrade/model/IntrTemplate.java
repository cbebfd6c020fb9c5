package kd.fi.bcm.business.innertrade.model;

import kd.fi.bcm.business.papertemplate.PaperTmplFileEntry;

/** An inner-trade template as the template export file carries it. */
public class IntrTemplate extends PaperTmplFileEntry {
    private static final long serialVersionUID = 1L;
}
