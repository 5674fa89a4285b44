/*
 * Describes a source file held by a SourceFileProvider, with inherited compiler options and a set
 * of flags that the nested Flag enum packs into a long bit field and reads back out of one.
 */
package com.obbebex.tessy.model.common.api;

import java.util.HashSet;
import java.util.Set;

public interface SourceFile extends CompilerOptions {
	SourceFileProvider getSourceFileProvider();
	
	long getId();
	
	String getFile();

	enum Flag {
		HIDE_FUNCTIONS;
		
		private static final long FLAG_HIDE_FUNCTIONS = 1;

		/**
		 * Reads only bit 0 (value 1) and ignores the rest, so 3 gives {HIDE_FUNCTIONS} and 2 gives
		 * an empty set.
		 */
		public static Set<Flag> parseFlags(long flags) {
			Set<Flag> result = new HashSet<Flag>();
			if( (flags & FLAG_HIDE_FUNCTIONS) == FLAG_HIDE_FUNCTIONS ) {
				result.add(HIDE_FUNCTIONS);
			}
			return result;
		}
		
		/**
		 * An empty set gives 0.
		 */
		public static long toExternalForm(Set<Flag> flags) {
			long result = 0;
			for(final Flag flag : flags) {
				if(flag == HIDE_FUNCTIONS) {
					result |= FLAG_HIDE_FUNCTIONS;
				}
			}
			
			return result;
		}
	}
	
	Set<Flag> getFlags();
	
	void setFlag(Flag flag);
	
	void removeFlag(Flag flag);

	boolean hasFlag(Flag flag);

}
