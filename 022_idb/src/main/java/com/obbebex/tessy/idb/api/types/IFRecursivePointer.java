package com.obbebex.tessy.idb.api.types;

// this pointer indicates that the target points to itself
// -> THIS IS IN CONTROVERSE TO conztruct like:
// struct A;
// typedef struct A {
//		struct A* b;
// } A;

public interface IFRecursivePointer extends IFPointerBase {
	/**
	 * The structure the pointer points back into.
	 */
	public IFStructure getRecursionTarget();
}
