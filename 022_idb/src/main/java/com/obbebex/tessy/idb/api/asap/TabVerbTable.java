package com.obbebex.tessy.idb.api.asap;

import java.util.List;

/**
 * A table of verbal values (asap.tabverb.dat): each entry maps an integer value to a name.
 */
public interface TabVerbTable extends List<TabVerbTable.TableEntry> {

    /** One entry of a tab verb table: an integer value and its name. */
    class TableEntry {

        /**
         * An entry is fixed at construction: neither value nor name can change.
         */
        private final int value;

        private final String name;

        public TableEntry(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    TableEntry getTabVerb(String value);

    TableEntry getTabVerb(int value);

    int getFirstUndefinedValue();

}
