/*
 * Produces new project identifiers as the text form of a random UUID; the class cannot be
 * instantiated.
 */
package com.obbebex.tessy.model.project.impl;

import java.util.UUID;

/**
 * Generates project identifiers.
 * 
 */
final class ProjectIdentifier
    {
    /*
     * Construction.
     */

    private ProjectIdentifier( )
        {
        throw new AssertionError();
        }

    /*
     * Public static methods.
     */

    public static String generate( )
        {
        return UUID.randomUUID().toString();
        }
    }
