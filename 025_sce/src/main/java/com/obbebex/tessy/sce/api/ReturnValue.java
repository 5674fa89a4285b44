package com.obbebex.tessy.sce.api;

public interface ReturnValue extends Variable {
	
	/**
	 * Represents the Evaluation mode to be used for this return value.
	 */
	public static enum EvalMode{
		Unknown,
		Assignment,	
		Equal,
		NotEqual,
		GreaterEqual,
		LessEqual,
		Greater,
		Less;

		/**
		 * Parses a String to EvalMode	 
		 * @param s the String
		 */
		public static EvalMode fromString(String s){
			// Two-character operators are tested before the one-character ones so that each exact
			// string maps to its own mode; null and unknown text give Unknown.
			if("==".equals(s)){
				return Equal;
			}else if("=".equals(s)){
				return Assignment;
			}else if("!=".equals(s)){
				return NotEqual;
			}else if(">=".equals(s)){
				return GreaterEqual;
			}else if("<=".equals(s)){
				return LessEqual;
			}else if(">".equals(s)){
				return Greater;
			}else if("<".equals(s)){
				return Less;
			}else{
				return Unknown;
			}
		}
		
		/**
		 * Converts the EvalMode to String.
		 * This String is XML conform! E.g. EvalMode.Less returns an Less Sign (<)
		 */
		@Override
		public String toString() {
			// Inverse of fromString: every mode except Unknown round-trips, and Unknown yields the
			// empty string.
			switch (this) {
			case Assignment:
				return "=";
			case Equal:
				return "==";
			case NotEqual:
				return "!=";
			case Greater:
				return ">";
			case Less:
				return "<";
			case GreaterEqual:
				return ">=";
			case LessEqual:
				return "<=";
			default:
				return "";
			}
		}		
	}
		
	public EvalMode getEvalMode();
	public void setEvalMode(EvalMode eval);
	
}
