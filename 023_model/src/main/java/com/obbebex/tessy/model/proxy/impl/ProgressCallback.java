/*
 * Empty class: declares no fields or methods, so instances hold no state.
 */
package com.obbebex.tessy.model.proxy.impl;

public class ProgressCallback {
}
