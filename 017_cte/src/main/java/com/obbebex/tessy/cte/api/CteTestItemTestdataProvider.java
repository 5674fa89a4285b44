package com.obbebex.tessy.cte.api;

/**
 * Specialized {@link CteTestdataProvider} which provides access to the test data which is
 * defined in a test item node of the tree.
 * 
 */
public interface CteTestItemTestdataProvider extends CteTestdataProvider
{

}
