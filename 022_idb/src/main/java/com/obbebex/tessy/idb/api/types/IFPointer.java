package com.obbebex.tessy.idb.api.types;

// this is the normal pointer
// you might treat this as a void pointer, but even the target points to another pointer (etc.) as long as it is a pointer, it is good
public interface IFPointer extends IFPointerBase {
}
