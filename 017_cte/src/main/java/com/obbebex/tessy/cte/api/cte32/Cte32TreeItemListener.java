package com.obbebex.tessy.cte.api.cte32;

/**
 * Listener which provides callback methods for {@link Cte32TreeItem}.
 * 
 */
public interface Cte32TreeItemListener extends Cte32ItemListener
{

}
