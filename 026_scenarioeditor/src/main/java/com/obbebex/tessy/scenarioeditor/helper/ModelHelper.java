/*
 * Joins a parameter list into one comma-separated string of name=value pairs, for display or
 * passing on as text.
 */
package com.obbebex.tessy.scenarioeditor.helper;

import com.obbebex.tessy.sce.api.Parameter;

import java.util.List;

public class ModelHelper {
	public static String getParamString(List<Parameter> parameter) {
		  StringBuffer returnValue = new StringBuffer();
		  // A null list, like an empty one, yields the empty string.
		  if (parameter == null ) return returnValue.toString();
		  for ( Parameter param : parameter ) {
				String name = param.getName(); 
				String value = param.getValue(); 
				returnValue.append(name+"="+value+",");				
	      }
		  // Drops the trailing comma, so parameters a=1 and b=2 give "a=1,b=2" rather than
		  // "a=1,b=2,".
		  if (returnValue.length() > 0)
			  returnValue.deleteCharAt(returnValue.length()-1);
		return returnValue.toString();
	}
}
