/*
 * Holds the tree node manager shared by the CTE test data provider adapters.
 */
package com.obbebex.tessy.cte.impl;

abstract class CteTestdataProviderAdapter
{
	final protected CteTreeNodeManager fTreeNodeManager;
	
	CteTestdataProviderAdapter(CteTreeNodeManager tree_node_manager)
	{
		fTreeNodeManager = tree_node_manager;
	}
}
