package com.obbebex.tessy.cte.api.cte32;

/**
 * Listener which provides callback methods for {@link Cte32TestItem}.
 * 
 */
public interface Cte32TestItemListener
{

}
