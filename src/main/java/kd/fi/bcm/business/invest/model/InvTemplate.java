package kd.fi.bcm.business.invest.model;

import kd.fi.bcm.business.papertemplate.PaperTmplFileEntry;

/** An elimination (equity) sheet template as the template export file carries it. */
public class InvTemplate extends PaperTmplFileEntry {
    private static final long serialVersionUID = 1L;
}
