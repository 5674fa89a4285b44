/*
 * Marker for struct types, adding nothing beyond the structure contract.
 */
package com.obbebex.tessy.idb.api.types;

public interface IFStruct extends IFStructure {
}
