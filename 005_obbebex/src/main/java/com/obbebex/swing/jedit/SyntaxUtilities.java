/*
 * Static helpers for a syntax-highlighting text view: matching a region of a Segment against a
 * word, building a SyntaxStyle array indexed by Token id from properties, drawing one line token
 * by token with those styles, and producing default scheme texts. The scheme strings use the key
 * names that getSpecificSyntaxStyles reads (a name plus col, it or bo), so loading one into a
 * Properties and passing it in yields the styles it describes. Their extra keys showline,
 * bracematch, fontface, fontsize and tabsize are not read here. paintSyntaxLine takes a styles
 * array built that way and looks entries up by token id.
 */
package com.obbebex.swing.jedit;

import org.syntax.jedit.tokenmarker.Token;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.text.Segment;
import javax.swing.text.TabExpander;
import javax.swing.text.Utilities;

/**
 * Class with several utility functions used by the syntax highlighting
 * system.
 */
public class SyntaxUtilities
{
	/**
	 * Checks if a subregion of a <code>Segment</code> is equal to a
	 * string.
	 * @param ignoreCase True if case should be ignored, false otherwise
	 * @param text The segment
	 * @param offset The offset into the segment
	 * @param match The string to match
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
		int offset, String match)
	{
		// length is the exclusive end index into text.array, not a count, and offset is an
		// absolute array index, so callers pass text.offset plus a position. The check rejects a
		// match running past text.offset + text.count: with segment offset 5 and count 10, a
		// 4-char match at offset 12 ends at 16, past 15, so the result is false.
		int length = offset + match.length();
		char[] textArray = text.array;
		if(length > text.offset + text.count)
			return false;
		for(int i = offset, j = 0; i < length; i++, j++)
		{
			char c1 = textArray[i];
			char c2 = match.charAt(j);
			// Both characters are upper-cased, so "Int" matches "INT" only when ignoreCase is
			// true.
			if(ignoreCase)
			{
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
			}
			if(c1 != c2)
				return false;
		}

		return true;
	}

	/**
	 * Checks if a subregion of a <code>Segment</code> is equal to a
	 * character array.
	 * @param ignoreCase True if case should be ignored, false otherwise
	 * @param text The segment
	 * @param offset The offset into the segment
	 * @param match The character array to match
	 */
	public static boolean regionMatches(boolean ignoreCase, Segment text,
		int offset, char[] match)
	{
		// Same steps as the String overload, reading match characters from the array; an empty
		// array gives true for any offset not past the segment end.
		int length = offset + match.length;
		char[] textArray = text.array;
		if(length > text.offset + text.count)
			return false;
		for(int i = offset, j = 0; i < length; i++, j++)
		{
			char c1 = textArray[i];
			char c2 = match[j];
			if(ignoreCase)
			{
				c1 = Character.toUpperCase(c1);
				c2 = Character.toUpperCase(c2);
			}
			if(c1 != c2)
				return false;
		}

		return true;
	}

	/**
	 * Returns an array of syntax styles read from the given properties,
	 * or a built-in default set if the properties cannot be parsed.
	 */
	public static SyntaxStyle[] getSpecificSyntaxStyles( final Properties props )
	{
		// Slots are indexed by Token id constants; only the slots assigned below are filled, and
		// any other slot stays null.
		final SyntaxStyle[] styles = new SyntaxStyle[11];
		
		try
		{
			// Each style gets the Color parsed from the col key, then the it and bo flags in that
			// order; Boolean.valueOf yields true only for "true" in any case, so a missing or
			// misspelled flag reads as false instead of failing.
			styles[Token.COMMENT1]  = new SyntaxStyle(parseColor(props.getProperty( "comment1col" )), Boolean.valueOf(props.getProperty( "comment1it" )), Boolean.valueOf(props.getProperty( "comment1bo" )));
			styles[Token.COMMENT2]  = new SyntaxStyle(parseColor(props.getProperty( "comment2col" )), Boolean.valueOf(props.getProperty( "comment2it" )), Boolean.valueOf(props.getProperty( "comment2bo" )));
			styles[Token.KEYWORD1]  = new SyntaxStyle(parseColor(props.getProperty( "keyword1col" )), Boolean.valueOf(props.getProperty( "keyword1it" )), Boolean.valueOf(props.getProperty( "keyword1bo" )));
			styles[Token.KEYWORD2]  = new SyntaxStyle(parseColor(props.getProperty( "keyword2col" )), Boolean.valueOf(props.getProperty( "keyword2it" )), Boolean.valueOf(props.getProperty( "keyword2bo" )));
			styles[Token.KEYWORD3]  = new SyntaxStyle(parseColor(props.getProperty( "keyword3col" )), Boolean.valueOf(props.getProperty( "keyword3it" )), Boolean.valueOf(props.getProperty( "keyword3bo" )));
			styles[Token.LITERAL1]  = new SyntaxStyle(parseColor(props.getProperty( "literal1col" )), Boolean.valueOf(props.getProperty( "literal1it" )), Boolean.valueOf(props.getProperty( "literal1bo" )));
			styles[Token.LITERAL2]  = new SyntaxStyle(parseColor(props.getProperty( "literal2col" )), Boolean.valueOf(props.getProperty( "literal2it" )), Boolean.valueOf(props.getProperty( "literal2bo" )));
			styles[Token.LABEL]     = new SyntaxStyle(parseColor(props.getProperty( "labelcol" )),    Boolean.valueOf(props.getProperty( "labelit" )),    Boolean.valueOf(props.getProperty( "labelbo" )));
			styles[Token.OPERATOR]  = new SyntaxStyle(parseColor(props.getProperty( "operatorcol" )), Boolean.valueOf(props.getProperty( "operatorit" )), Boolean.valueOf(props.getProperty( "operatorbo" )));
			styles[Token.INVALID]   = new SyntaxStyle(parseColor(props.getProperty( "invalidcol" )),  Boolean.valueOf(props.getProperty( "invalidit" )),  Boolean.valueOf(props.getProperty( "invalidbo" )));
		}
		catch (Exception e)
		{
			
			// Any exception above, such as a missing col key, a non-numeric part, a fourth part or
			// a component outside 0 to 255, lands here and overwrites every slot with these
			// built-in styles, so styles already read from props are discarded as well.
			styles[Token.COMMENT1]  = new SyntaxStyle(new Color(0x008080), false, false);
			styles[Token.COMMENT2]  = new SyntaxStyle(new Color(0x008080), true, false);
			styles[Token.KEYWORD1]  = new SyntaxStyle(new Color(0x0000FF), false, true);
			styles[Token.KEYWORD2]  = new SyntaxStyle(new Color(0x0000FF), false, true);
			styles[Token.KEYWORD3]  = new SyntaxStyle(new Color(0x0000FF), false, true);
			styles[Token.LITERAL1]  = new SyntaxStyle(new Color(0x808080), false ,false);
			styles[Token.LITERAL2]  = new SyntaxStyle(new Color(0x808080), false, true);
			styles[Token.LABEL]     = new SyntaxStyle(new Color(0x990033), false, true);
			styles[Token.OPERATOR]  = new SyntaxStyle(Color.black, false, true);
			styles[Token.INVALID]   = new SyntaxStyle(Color.red, false, true);
		}
		
		return styles;

	}

	/**
	 * Parses decimal "r,g,b" parts, so "000,128,128" gives Color(0,128,128); leading zeros are
	 * fine for Integer.parseInt. Fewer than three parts leave the rest at 0, so "255" is pure red;
	 * a fourth part overruns the array and a space beside a number makes parseInt throw, both of
	 * which getSpecificSyntaxStyles catches.
	 */
	private static Color parseColor(final String srcColor)
	{
		int[] color = new int[3];
		
		final StringTokenizer st = new StringTokenizer(srcColor, ",");
		int i = 0;
		while(st.hasMoreTokens())
		{
			color[i++] = Integer.parseInt(st.nextToken());
		}
		
		return new Color(color[0], color[1], color[2]);
	}

	

	/**
	 * Paints the specified line onto the graphics context. Note that this
	 * method munges the offset and count values of the segment.
	 * @param line The line segment
	 * @param tokens The token list for the line
	 * @param styles The syntax style list
	 * @param expander The tab expander used to determine tab stops. May
	 * be null
	 * @param gfx The graphics context
	 * @param x The x co-ordinate
	 * @param y The y co-ordinate
	 * @return The x co-ordinate, plus the width of the painted string
	 */
	public static int paintSyntaxLine(Segment line, Token tokens,
		SyntaxStyle[] styles, TabExpander expander, Graphics gfx,
		int x, int y)
	{
		// Token.NULL runs revert to this incoming font and color, and the default font is also
		// handed to setGraphicsFlags for each styled token.
		Font defaultFont = gfx.getFont();
		Color defaultColor = gfx.getColor();
		int totalLen = 0;
		// Walks the token list until Token.END, so the list must end with an END token, and each
		// id other than NULL needs a non-null entry in styles.
		for(;;)
		{
			byte id = tokens.id;
			if(id == Token.END)
				break;
			int length = tokens.length;
			if(id == Token.NULL)
			{
				if(!defaultColor.equals(gfx.getColor()))
					gfx.setColor(defaultColor);
				if(!defaultFont.equals(gfx.getFont()))
					gfx.setFont(defaultFont);
			}
			else
				styles[id].setGraphicsFlags(gfx,defaultFont);
			// The segment is narrowed to the current token: count becomes the token length and
			// offset moves past it after drawing. With tokens of length 3 and 5 starting at offset
			// 10, chars 10 to 12 and then 13 to 17 are drawn, and the caller's segment is left at
			// offset 18 with count 5.
			line.count = length;
			// drawTabbedText returns the x just after the drawn text, with tabs widened through
			// expander; this running x is the method's result.
			x = Utilities.drawTabbedText(line,x,y,gfx,expander,0);
			line.offset += length;
			totalLen += length;
			
			tokens = tokens.next;
		}
		return x;
	}
	
	/**
	 * Default C scheme as key=value lines separated by newlines, the last without one, in the line
	 * format Properties.load reads; colors are r,g,b triples. It differs from the other three
	 * schemes in labelcol and operatorcol and in turning showline and bracematch on.
	 */
	protected static String getDefaultCSchemeString()
	{
		  final StringBuilder properties = new StringBuilder();
		  properties.append( "comment1col=000,128,128\n" );
		  properties.append( "comment1it=false\n" );
		  properties.append( "comment1bo=false\n" );
		  properties.append( "comment2col=000,228,128\n" );
		  properties.append( "comment2it=false\n" );
		  properties.append( "comment2bo=false\n" );
		  properties.append( "keyword1col=000,000,255\n" ); 
		  properties.append( "keyword1it=false\n" );
		  properties.append( "keyword1bo=true\n" );
		  properties.append( "keyword2col=000,000,255\n" );
		  properties.append( "keyword2it=false\n" );
		  properties.append( "keyword2bo=true\n" );
		  properties.append( "keyword3col=000,000,255\n" );
		  properties.append( "keyword3it=false\n" );
		  properties.append( "keyword3bo=true\n" );
		  properties.append( "literal1col=128,128,128\n" );
		  properties.append( "literal1it=false\n" );
		  properties.append( "literal1bo=false\n" );
		  properties.append( "literal2col=128,128,128\n" );
		  properties.append( "literal2it=true\n" );
		  properties.append( "literal2bo=false\n" );
		  properties.append( "labelcol=153,51,51\n" );
		  properties.append( "labelit=false\n" );
		  properties.append( "labelbo=true\n" );
		  properties.append( "operatorcol=000,128,128\n" );
		  properties.append( "operatorit=false\n" );
		  properties.append( "operatorbo=true\n" );
		  properties.append( "invalidcol=255,000,000\n" );
		  properties.append( "invalidit=false\n" );
		  properties.append( "invalidbo=true\n" );
		  properties.append( "showline=true\n" );
		  properties.append( "bracematch=true\n" );
		  properties.append( "fontface=Courier\n" );
		  properties.append( "fontsize=12\n" );
		  properties.append( "tabsize=4" );
		  
		  return properties.toString();
	}
	
	/**
	 * Same keys as the C scheme, with black operators, labelcol 153,000,051 and showline and
	 * bracematch off; the HiScript and Practice texts are identical to this one.
	 */
	protected static String getDefaultPythonSchemeString()
	{
		  final StringBuilder properties = new StringBuilder();
		  properties.append( "comment1col=000,128,128\n" );
		  properties.append( "comment1it=false\n" );
		  properties.append( "comment1bo=false\n" );
		  properties.append( "comment2col=000,228,128\n" );
		  properties.append( "comment2it=false\n" );
		  properties.append( "comment2bo=false\n" );
		  properties.append( "keyword1col=000,000,255\n" ); 
		  properties.append( "keyword1it=false\n" );
		  properties.append( "keyword1bo=true\n" );
		  properties.append( "keyword2col=000,000,255\n" );
		  properties.append( "keyword2it=false\n" );
		  properties.append( "keyword2bo=true\n" );
		  properties.append( "keyword3col=000,000,255\n" );
		  properties.append( "keyword3it=false\n" );
		  properties.append( "keyword3bo=true\n" );
		  properties.append( "literal1col=128,128,128\n" );
		  properties.append( "literal1it=false\n" );
		  properties.append( "literal1bo=false\n" );
		  properties.append( "literal2col=128,128,128\n" );
		  properties.append( "literal2it=true\n" );
		  properties.append( "literal2bo=false\n" );
		  properties.append( "labelcol=153,000,051\n" );
		  properties.append( "labelit=false\n" );
		  properties.append( "labelbo=true\n" );
		  properties.append( "operatorcol=000,000,000\n" );
		  properties.append( "operatorit=false\n" );
		  properties.append( "operatorbo=true\n" );
		  properties.append( "invalidcol=255,000,000\n" );
		  properties.append( "invalidit=false\n" );
		  properties.append( "invalidbo=true\n" );
		  properties.append( "showline=false\n" );
		  properties.append( "bracematch=false\n" );
		  properties.append( "fontface=Courier\n" );
		  properties.append( "fontsize=12\n" );
		  properties.append( "tabsize=4" );
		  
		  return properties.toString();
	}
	
	/**
	 * Same content as the Python scheme.
	 */
	protected static String getDefaultHiScriptSchemeString()
	{
		  final StringBuilder properties = new StringBuilder();
		  properties.append( "comment1col=000,128,128\n" );
		  properties.append( "comment1it=false\n" );
		  properties.append( "comment1bo=false\n" );
		  properties.append( "comment2col=000,228,128\n" );
		  properties.append( "comment2it=false\n" );
		  properties.append( "comment2bo=false\n" );
		  properties.append( "keyword1col=000,000,255\n" ); 
		  properties.append( "keyword1it=false\n" );
		  properties.append( "keyword1bo=true\n" );
		  properties.append( "keyword2col=000,000,255\n" );
		  properties.append( "keyword2it=false\n" );
		  properties.append( "keyword2bo=true\n" );
		  properties.append( "keyword3col=000,000,255\n" );
		  properties.append( "keyword3it=false\n" );
		  properties.append( "keyword3bo=true\n" );
		  properties.append( "literal1col=128,128,128\n" );
		  properties.append( "literal1it=false\n" );
		  properties.append( "literal1bo=false\n" );
		  properties.append( "literal2col=128,128,128\n" );
		  properties.append( "literal2it=true\n" );
		  properties.append( "literal2bo=false\n" );
		  properties.append( "labelcol=153,000,051\n" );
		  properties.append( "labelit=false\n" );
		  properties.append( "labelbo=true\n" );
		  properties.append( "operatorcol=000,000,000\n" );
		  properties.append( "operatorit=false\n" );
		  properties.append( "operatorbo=true\n" );
		  properties.append( "invalidcol=255,000,000\n" );
		  properties.append( "invalidit=false\n" );
		  properties.append( "invalidbo=true\n" );
		  properties.append( "showline=false\n" );
		  properties.append( "bracematch=false\n" );
		  properties.append( "fontface=Courier\n" );
		  properties.append( "fontsize=12\n" );
		  properties.append( "tabsize=4" );
		  
		  return properties.toString();
	}
	
	/**
	 * Same content as the Python scheme.
	 */
	protected static String getDefaultPracticeSchemeString()
	{
		  final StringBuilder properties = new StringBuilder();
		  properties.append( "comment1col=000,128,128\n" );
		  properties.append( "comment1it=false\n" );
		  properties.append( "comment1bo=false\n" );
		  properties.append( "comment2col=000,228,128\n" );
		  properties.append( "comment2it=false\n" );
		  properties.append( "comment2bo=false\n" );
		  properties.append( "keyword1col=000,000,255\n" ); 
		  properties.append( "keyword1it=false\n" );
		  properties.append( "keyword1bo=true\n" );
		  properties.append( "keyword2col=000,000,255\n" );
		  properties.append( "keyword2it=false\n" );
		  properties.append( "keyword2bo=true\n" );
		  properties.append( "keyword3col=000,000,255\n" );
		  properties.append( "keyword3it=false\n" );
		  properties.append( "keyword3bo=true\n" );
		  properties.append( "literal1col=128,128,128\n" );
		  properties.append( "literal1it=false\n" );
		  properties.append( "literal1bo=false\n" );
		  properties.append( "literal2col=128,128,128\n" );
		  properties.append( "literal2it=true\n" );
		  properties.append( "literal2bo=false\n" );
		  properties.append( "labelcol=153,000,051\n" );
		  properties.append( "labelit=false\n" );
		  properties.append( "labelbo=true\n" );
		  properties.append( "operatorcol=000,000,000\n" );
		  properties.append( "operatorit=false\n" );
		  properties.append( "operatorbo=true\n" );
		  properties.append( "invalidcol=255,000,000\n" );
		  properties.append( "invalidit=false\n" );
		  properties.append( "invalidbo=true\n" );
		  properties.append( "showline=false\n" );
		  properties.append( "bracematch=false\n" );
		  properties.append( "fontface=Courier\n" );
		  properties.append( "fontsize=12\n" );
		  properties.append( "tabsize=4" );
		  
		  return properties.toString();
	}
	
	/**
	 * Private, so the class serves only as a holder of static methods.
	 */
	private SyntaxUtilities()
	{
	}
}
