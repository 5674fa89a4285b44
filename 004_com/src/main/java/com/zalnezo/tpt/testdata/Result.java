package com.zalnezo.tpt.testdata;

/** An enum used to represent a result. E.g. used in {@link Chunk}.
 * Represented via {@link #toInt(Result)} and {@link #fromInt(int)}. */
public enum Result {
        /**
         * The integer codes come from the order of these constants: FAILED=0, SUCCESS=1,
         * DONT_KNOW=2. fromInt hard-codes 0 and 1, so reordering breaks the round trip.
         */
        FAILED,
        SUCCESS,
        DONT_KNOW;
        
        /** @return a result from a given integer. Unknown values map to {@link #DONT_KNOW}. */
        public static Result fromInt(int val) {
                // Every value other than 0 and 1 maps to DONT_KNOW, including 2, negative numbers
                // and out-of-range codes.
                switch(val) {
                        case 0:
                                return FAILED;
                        case 1:
                                return SUCCESS;
                        default: 
                                return DONT_KNOW;
                }
        }
        
        /** @return the integer value corresponding to a result. employs {@link Result#ordinal()} internally. */
        public static int toInt(Result result) {
                return result.ordinal();
        }
}
