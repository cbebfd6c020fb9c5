package kd.fi.bcm.business.adjust.model;

import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;

public abstract class AdjustBaseEntry extends DimAndMemberPareEntry {
}
