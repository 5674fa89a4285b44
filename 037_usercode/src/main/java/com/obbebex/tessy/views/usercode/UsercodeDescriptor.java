/*
 * Pairs a model object with an optional user code section, such as prolog or stub functions, so
 * one object can appear as several distinct entries. Equality and hashing use both parts, which
 * lets descriptors serve as tree elements and as keys that can be matched again later.
 */
package com.obbebex.tessy.views.usercode;

public class UsercodeDescriptor {
    
    protected final Object object;
    /**
     * Null when the descriptor stands for the object itself rather than one of its sections; the
     * one-argument constructor creates exactly that case.
     */
    protected final Type type;
    
    public enum Type {
        PROLOG("Prolog"),
        EPILOG("Epilog"),
        DECLARATIONS("Declarations"),
        DEFINITIONS("Definitions"),
        CALLTRACE("Call Trace"),
        STUBFUNCTIONS("Stub Functions"),
        REPEAT_COUNT("Repeat Count");
        
        /**
         * Display text only: toString is not overridden, so string conversion yields the constant
         * name such as STUBFUNCTIONS, not this wording.
         */
        private final String wording;
        
        Type(String wording) {
            this.wording = wording;
        }
        
        public String getWording() {
            return wording;
        }
    }
    
    public UsercodeDescriptor(Object object) {
        this(object, null);
    }
    
    public UsercodeDescriptor(Object object, Type type) {
        this.object = object;
        this.type = type;
    }
    
    public Object getObject() {
        return this.object;
    }
    
    public Type getType() {
        return this.type;
    }
    
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        
        if (!(obj instanceof UsercodeDescriptor)) {
            return false;
        }
        
        UsercodeDescriptor descriptor = (UsercodeDescriptor)obj;
        
        // Reference comparison: two descriptors match only when they wrap the very same object
        // instance, not merely an equal one.
        if (this.object != descriptor.getObject()) {
            return false;
        }
        
        if (this.type != descriptor.getType()) {
            return false;
        }
        
        return true;
    }
    
    public int hashCode() {
        // Starts at 31 and multiplies by each non-null part's hash. For example, object hash 3 and
        // type hash 5 give 31*3*5 = 465, and a null part simply leaves its factor out.
        int hashCode = 31;
        
        if (this.object != null) {
            hashCode *= this.object.hashCode();
        }
        if (this.type != null) {
            hashCode *= this.type.hashCode();
        }
        
        return hashCode;
    }
}
