package com.obbebex.ite.tessy.logic.api;

/**
 * This interface defines an XML entity for the <code>Property</code> XML tag.
 */
public interface PropertyXMLEntity {
    /**
     * Value types a property can hold; the display text of each constant is fixed at construction
     * and returned by asString().
     */
    public static enum Type {
        STRING("String"), NUMBER("Number"), FLOAT("Float"), BOOLEAN("Boolean"), FILE("File"), DIRECTORY("Directory");

        /**
         * Text form of the type, kept separate from name() so that the constant names can change
         * without changing this text.
         */
        private final String fAsString;
        private Type(String asString) {
            this.fAsString = asString;
        }
        /**
         * Final, so no constant body can override it and the text always matches the constructor
         * argument, for example FLOAT gives "Float".
         */
        public final String asString() {
            return fAsString;
        }
    }

    /**
     * Returns the Type of the value of this property.
     */
    Type getType();

    /**
     * Returns the name of this property.
     */
    String getName();

    /**
     * Returns the value of this property.
     */
    String getValue();

    /**
     * Sets the value of this property. Returns the previously stored value.
     */
    String putValue(String value);

    /**
     * Returns value of the 'inherited' attribute, which tells if the property was inherited from the parent object.
     */
    boolean isInherited();

    /**
     * Returns value of the 'overwritten' attribute, which tells if the property is overwritten from the parent or another object.
     */
    boolean isOverwritten();

    /**
     * Returns value of the 'Volatile' attribute, which tells if the property will be write into XML.
     */
    boolean isVolatile();

    /**
     * Returns value of the 'Visible' attribute, which tells if the property is visible in GUI.
     */
    boolean isVisible();


}
