package com.obbebex.tessy.idb.api.types;

public interface IFEnumValue extends IFObject {

	/** value from the IDB */
	public int getValue();
	
	public void setValue(int i);
	
	/** state of the value */
	public ValueState getValueState();
	
	/**
	 * State of an enumerator value, stored in the IDB as the integers 1 to 4.
	 */
	public static enum ValueState {
		DEFINED,		///<* the value is assigned to the enumerator name
		NOT_DEFINED,	///<* the value has not been assigned, only "name" is absolutely valid
		NOT_COMPUTED,	///<* the value has not been computed
		USER_DEFINED;	///<* user defined
		
		private static final int IDB_VALUE_DEFINED = 1;
		private static final int IDB_VALUE_NOT_DEFINED = 2;
		private static final int IDB_VALUE_NOT_COMPUTED = 3;
		private static final int IDB_VALUE_USER_DEFINED = 4;
		
		/**
		 * Any code other than 1, 2 or 4 maps to NOT_COMPUTED, so unknown or corrupt codes never
		 * throw.
		 */
		public static ValueState fromInt(int value){
			switch (value) {
			case IDB_VALUE_DEFINED:
				return DEFINED;
			case IDB_VALUE_NOT_DEFINED:
				return NOT_DEFINED;
			case IDB_VALUE_USER_DEFINED:
				return USER_DEFINED;
			default:
				return NOT_COMPUTED;

			}
		}

		/**
		 * Inverse of fromInt; every constant round-trips to the same code.
		 */
		public int toInt() {
			switch (this) {
			case DEFINED:
				return IDB_VALUE_DEFINED;
			case NOT_DEFINED:
				return IDB_VALUE_NOT_DEFINED;
			case USER_DEFINED:
				return IDB_VALUE_USER_DEFINED;
			default:
				return IDB_VALUE_NOT_COMPUTED;
			}
		}
	};
	
}
