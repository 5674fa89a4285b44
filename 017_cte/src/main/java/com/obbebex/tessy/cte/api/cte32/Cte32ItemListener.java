package com.obbebex.tessy.cte.api.cte32;

/**
 * Listener which provides callback methods for {@link Cte32Item}.
 * 
 */
public interface Cte32ItemListener
{
    /**
     * Raised if the given CTE item was modified.
     * 
     * @param item
     *            a CTE item
     */
    public void itemChanged(final Cte32Item item);

    /**
     * Raised if the given CTE item was removed.
     * 
     * @param item
     *            a CTE item
     */
    public void itemRemoved(final Cte32Item item);

    /**
     * Raised if the given CTE item was created.
     * 
     * @param item
     *            a CTE item
     */
    public void itemCreated(final Cte32Item item);
}
