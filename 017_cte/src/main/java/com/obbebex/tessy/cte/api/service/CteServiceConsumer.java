/*
 * Marker type joining a test object provider and a test data change listener.
 */
package com.obbebex.tessy.cte.api.service;

import com.obbebex.tessy.tdb.api.TDBTestdataProviderChangedListener;
import com.obbebex.tessy.tdb.api.TDBTestobjectProvider;

public interface CteServiceConsumer extends  TDBTestobjectProvider, TDBTestdataProviderChangedListener {
}
