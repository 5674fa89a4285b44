package com.obbebex.ite.model.common.api.async;

/**
 * Handle on the asynchronous loading of a group of values.
 */
public interface AsyncManager {
}
