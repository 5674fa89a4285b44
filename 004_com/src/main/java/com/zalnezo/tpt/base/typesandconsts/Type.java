package com.zalnezo.tpt.base.typesandconsts;

/**
 * A simple interface for types.
 * 
 */
public interface Type {

	/**
	   * @return the name of this type, e.g. int8 or struct{int8 a; int8 b; }
	 */
	public String getName();
	
	/**
	 * @return the mask for the computed type codes of values of this type.
	 */
	public int getBitCodePattern();

	/**
	 * @return the size of the type.
	 */ 
	public int getSize();

	/**
	 * @return how many bytes one value of this type takes.
	 */
	public int getByteSize();

	/**
	 * @return the code of this type in binary test data files.
	 */
	public int getTypeCode();
	
	/**
	 * Tests wheter the same value cannot be hold by this type and the type b.
	 * @param b a type
	 * @return true if the type cannot both hold the same value, false otherwise.
	 */
	public boolean contradicts(Type b);
	
  /**
   * Check whether type t can potentially be matched against the type.
   * 
   * @param t
   *          type that should be matched
   * @return true if type t matches this type.
   */
	public boolean match(Type t);
	
  /**
   * Converts this type to the base type that fits best into its range.
   * 
   * @return base type for the expression
   */
	public BaseType toBestFitBaseType();

}
