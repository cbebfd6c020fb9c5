package kd.fi.bcm.spread.domain.view.builder;

/**
 * Builds (part of) a spread sheet from a template's settings.
 */
public abstract class AbstractBuilder {

    public abstract void doBuild();
}
