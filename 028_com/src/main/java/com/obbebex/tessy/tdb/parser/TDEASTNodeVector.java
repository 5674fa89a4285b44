/*
 * Tree node of vector type that only same-package code can create.
 */
package com.obbebex.tessy.tdb.parser;

public class TDEASTNodeVector extends TDEASTNode {
	TDEASTNodeVector() {
		super(TDEASTNodeType.VECTOR);
	}
}
