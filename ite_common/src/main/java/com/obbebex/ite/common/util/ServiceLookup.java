package com.obbebex.ite.common.util;

import java.util.List;

/**
 * Finds the services registered for a type. The get methods answer null or an empty list when
 * nothing is registered; the require methods throw an {@link IllegalStateException} instead.
 */
public interface ServiceLookup {

    <T> T getService(Class<T> type);

    <T> T requireService(Class<T> type);

    <T> List<T> getServices(Class<T> type);

    <T> List<T> requireServices(Class<T> type);
}
