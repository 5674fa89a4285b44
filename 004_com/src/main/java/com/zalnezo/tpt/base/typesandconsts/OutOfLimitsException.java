package com.zalnezo.tpt.base.typesandconsts;

/**
 * This class is used when a const is out of limits for its data type.
 * For instance when the numeric value of const 500 is assigned to a uint8.
 */
public class OutOfLimitsException extends RuntimeException {
	
  /**
   * Carries only a message; the offending value and type name are not stored as fields.
   */
  public OutOfLimitsException(long value, String typename) {
    super("Value "+value+" is out of limits of type "+typename);
  }
  
  public OutOfLimitsException(double value, String typename) {
    super("Value "+value+" is out of limits of type "+typename);
  }
  
  
  public OutOfLimitsException(String value, String typename) {
    super("Value '"+value+"' is out of limits of type "+typename);
  }
	
}
