package com.obbebex.tessy.cte.api;

/**
 * Specialized {@link CteTestdataProvider} which provides access to the test data which is defined in a tree
 * item node of the tree.
 * 
 */
public interface CteTreeNodeTestdataProvider extends CteTestdataProvider
{

}
