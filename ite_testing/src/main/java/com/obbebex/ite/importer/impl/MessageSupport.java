package com.obbebex.ite.importer.impl;

/**
 * Collects the messages of an import for its caller; the local requirement import reports none.
 */
public class MessageSupport
{
}
