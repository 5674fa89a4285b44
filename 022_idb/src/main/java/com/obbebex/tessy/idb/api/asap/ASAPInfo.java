/*
 * Getters for an entry's text attributes (name, description, unit, format, formula, min, max) and
 * its TabVerbTable.
 */
package com.obbebex.tessy.idb.api.asap;

public interface ASAPInfo {

    String getName();

    String getDescription();

    String getUnit();

    String getFormat();

    String getFormula();

    String getMinValue();

    String getMaxValue();

    TabVerbTable getTabVerbTable();

}
