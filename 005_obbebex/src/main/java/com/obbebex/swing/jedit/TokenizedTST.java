/*
 * A ternary search tree that also acts as a completion list: it stores names and, after
 * setCompletionPrefix, exposes the names matching that prefix through getSize and getElementAt. In
 * flat mode each name is a key of this tree. In namespace mode each name is split at "." and "->"
 * and stored as a path of nested trees, with each token, operators included, a level of its own.
 * The filtered list is rebuilt on each setCompletionPrefix call and no listener is told.
 */
package com.obbebex.swing.jedit;

import com.obbebex.swing.popup.CompletionListModel;
import com.obbebex.util.TernarySearchTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.event.ListDataListener;

public class TokenizedTST extends TernarySearchTree implements CompletionListModel
{
	
	public static final String DOT_OPERATOR = ".";
	public static final String POINTER_OPERATOR = "->";
	public static final String ALT_POINTER_OPERATOR = ">";

	private String currentPrefix;
	
	private List filteredData;
	
	private final boolean namespaceBased;
	
	/**
	 * Name parts without operators; in namespace mode getValidTokens returns this set itself.
	 */
	private final HashSet validTokens = new HashSet();

	public TokenizedTST( final Set ignorableSet, final boolean namespaceBased )
	{
		this.namespaceBased = namespaceBased;
		
		if( this.namespaceBased )
		{
			init( new ArrayList( ignorableSet ) );
		}
		else
		{
			final Iterator iter = ignorableSet.iterator();
			while( iter.hasNext() )
			{
				final Object anItem = iter.next();
				put( anItem.toString(), "" );
			}
		}
	}
	
	public TokenizedTST( final List ignorableList, final boolean namespaceBased )
	{
		this.namespaceBased = namespaceBased;
		
		init( ignorableList );
	}
	
	/* 
	 * Initialization
	 */
	private void init( final List ignorableList )
	{
		if( ignorableList != null && ignorableList.size() > 0 )
		{
			final Iterator items = ignorableList.iterator();
			
			while( items.hasNext() )
			{
				final Object o = items.next();
				// StringTokenizer splits on single characters, so "->" becomes ">" and the string
				// is split at "." and ">" with the operators kept as tokens: "a->b.c" yields a, >,
				// b, ., c. A bare ">" in a name therefore also counts as a pointer operator.
				final String s = o.toString().replaceAll( POINTER_OPERATOR, ALT_POINTER_OPERATOR );
				String prevNamespace = "";
				final StringTokenizer tok = new StringTokenizer( s, DOT_OPERATOR + ALT_POINTER_OPERATOR, true );
				while( tok.hasMoreTokens() )
				{
					String token = tok.nextToken();
					if( !token.equals( DOT_OPERATOR ) && !token.equals( ALT_POINTER_OPERATOR ) )
					{
						validTokens.add( token );
					}
					if( this.namespaceBased )
					{
						//if it is a pointer operator, switch it from the alternative form
						if( token.equals( ALT_POINTER_OPERATOR ) )	token = POINTER_OPERATOR;
						
						// Tokens are registered in order as prevNamespace grows, so each tree that
						// registerToken descends through already exists. For "a.b", b lands in the
						// tree under a and then "."; a later "a.c" reuses those trees.
						registerToken( prevNamespace, token );
						prevNamespace += token;
					}
				}
				if( !this.namespaceBased )
				{
					put( o.toString(), "" );
				} 
			}	
		}
	}
	
	/* 
	 * Public interface
	 */
	public boolean isNamespaceBased()
	{
		return namespaceBased;
	}
	
	public Collection getValidTokens()
	{
		if( this.namespaceBased )
		{
			return validTokens;
		}
		
		return matchPrefix( "", false );
	}
	
	/* 
	 * Structuring utilities
	 */
	private void registerToken( final String prevNamespace, final String token )
	{
		if( prevNamespace.length() == 0 )
		{
			if( ! this.containsKey( token ))
			{
				this.put( token, new TernarySearchTree() );
			}
		}
		else
		{
			final String [] prevTokens = tokenizePrefix( prevNamespace, true );
			TernarySearchTree currTernaryTree = this;
			for( int i = 0; i < prevTokens.length; i++ )
			{
				currTernaryTree = (TernarySearchTree) currTernaryTree.get( prevTokens[i] );
			}
			if( ! currTernaryTree.containsKey( token ))
			{
				currTernaryTree.put( token, new TernarySearchTree() );
			}
		}
	}
	
	public String getCompletionPrefix()
	{
		return currentPrefix;
	}

	public void setCompletionPrefix(final String prefix)
	{
		currentPrefix = prefix;
		
		if( this.namespaceBased )
		{
			//if prefix does not contain '.' or '->'
			if( prefix.indexOf( DOT_OPERATOR ) == -1 && prefix.indexOf( POINTER_OPERATOR ) == -1 )
			{
				filteredData = matchPrefix( prefix, false );
				// When the prefix is a whole top-level key, its children, the operators that can
				// follow it, are offered too, and the prefix itself is then removed.
				if( prefix != null && prefix.length() > 0 && get( prefix ) != null && get( prefix ) instanceof TernarySearchTree )
				{
					filteredData.addAll( ((TernarySearchTree)get( prefix )).matchPrefix( "", false ) );
				}
				if( filteredData != null && filteredData.contains( prefix ))
				{
					filteredData.remove( prefix );
				}
			}
			else
			{
				filteredData = new ArrayList();
				final String[] prefixToken = tokenizePrefix( prefix, true );
				final String suffix = prefixToken[prefixToken.length - 1];
				// Collects everything under the full path, e.g. "a."; when the prefix ends in a
				// partial name such as the b in "a.b", it also adds the keys under a and "." that
				// start with b. The partial name itself is then removed.
				TernarySearchTree filterTree = getTreeForPrefix( prefixToken );
				if( filterTree != null )
				{
					filteredData.addAll( filterTree.matchPrefix("", false ) );
				}
				if( !suffix.equals( DOT_OPERATOR ) && !suffix.equals( POINTER_OPERATOR ) )
				{
					final String[] filterTokens = tokenizePrefix( prefix, false );
					filterTree = getTreeForPrefix( filterTokens );
					if( filterTree != null )
					{
						filteredData.addAll( filterTree.matchPrefix( suffix, false ));
					}
				}
				if( filteredData != null && filteredData.contains( suffix ))
				{
					filteredData.remove( suffix );
				}
			}
		}
		else
		{
			filteredData = matchPrefix( prefix, false );
		}
	}
	
	/**
	 * In namespace based prefixes it tokenizes the prefix, keeping the
	 * operators as tokens in their "->" form.
	 * @param prefix The prefix to tokenize
	 * @param standarRepresentation If false, the last (partial) token is dropped
	 * @return The tokens of the prefix
	 */
	private static String [] tokenizePrefix( final String prefix, final boolean standarRepresentation )
	{
		final ArrayList tokenList = new ArrayList();
		final String s = prefix.replaceAll( POINTER_OPERATOR, ALT_POINTER_OPERATOR );
		final StringTokenizer tokens = new StringTokenizer( s, DOT_OPERATOR + ALT_POINTER_OPERATOR, true );
		while( tokens.hasMoreTokens() )
		{
			String token = tokens.nextToken();
			if( token.equals( ALT_POINTER_OPERATOR ))
			{
				token = POINTER_OPERATOR;
			}
			tokenList.add( token );
		}
		//remove partial suffix if not canonical
		if( ! standarRepresentation )
		{
			tokenList.remove( tokenList.size() - 1 );
		}
		return (String[])tokenList.toArray( new String[0] );
	}
	
	private TernarySearchTree getTreeForPrefix( final String[] tokens )
	{
		final TernarySearchTree tree = this;
		
		try
		{
			TernarySearchTree filterTree = tree;
			for( int i = 0; i < tokens.length; i++ )
			{
				// A missing key yields null, and the catch also turns a value that is not a tree,
				// such as the "" stored in flat mode, into null.
				if( filterTree.containsKey( tokens[i] ) )
				{
					filterTree = (TernarySearchTree) filterTree.get( tokens[i] );
				}
				else
				{
					return null;
				}
			}
			
			return filterTree;
		}
		catch (Exception e)
		{
		}
		
		return null;
	}

	/*
	 *  ListModel interface; listeners are not supported
	 */
	public int getSize()
	{
		// filteredData stays null until setCompletionPrefix runs, so the size is 0 until then.
		return filteredData == null ? 0 : filteredData.size();
	}

	public Object getElementAt(final int index)
	{
		return filteredData.get(index);
	}

	/**
	 * No-op, because the model never fires change events; a view must read it again after each
	 * setCompletionPrefix.
	 */
	public void addListDataListener(final ListDataListener l)
	{
	}

	public void removeListDataListener(final ListDataListener l)
	{
	}
	
}
