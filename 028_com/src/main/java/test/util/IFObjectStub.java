/*
 * A do-nothing implementation of IFObject with no fields, so every result is a fixed value that
 * never changes between calls: zero, false, an empty string, array or set, a neutral enum constant
 * such as NONE, UNKNOWN or UNDEFINED, or null. Setters and update methods discard their arguments.
 * Only compare looks at its input.
 */
package test.util;

import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.asap.ASAPInfo;
import com.obbebex.tessy.idb.api.compare.IFCmpResult;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointerBase;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class IFObjectStub implements IFObject {

	@Override
	public int getId() {
		return 0;
	}

	@Override
	public String getName() {
		return "";
	}

	@Override
	public String getDeclaration() {
		return "";
	}

	@Override
	public String getDeclaration(String name) {
		return "";
	}

	@Override
	public IFScope getScope() {
		return IFScope.UNKNOWN;
	}

	public boolean isSynthetic() {
		return false;
	}

	public String getTypeModifier() {
		return "";
	}

	public String[] getPragmas() {
		// A new zero-length array is built on each call, so callers may hold or change it without
		// affecting later results.
		return new String[0];
	}

	public String getExtendedAttributes() {
		return "";
	}

	public String getScopeString() {
		return "";
	}

	public String getTypeString() {
		return "";
	}

	public String getSizeString() {
		return "";
	}

	public String getQualifiedName(boolean arraybrackets) {
		return "";
	}

	public String getTypeName() {
		return "";
	}

	@Override
	public IFType getType() {
		return IFType.NONE;
	}

	public int getSource() {
		return 0;
	}

	public long getTypePragma() {
		return 0;
	}

	public long getVariablePragma() {
		return 0;
	}

	public long getModifier() {
		return 0;
	}

	public boolean isGenuine() {
		return false;
	}

	public boolean isConst() {
		return false;
	}

	/**
	 * Uses reference identity: two distinct stubs compare NOT_EQUAL even though all their getters
	 * return the same values.
	 */
	@Override
	public IFCmpResult compare(IFObject obj) {
		if (obj == this) {
			return IFCmpResult.EQUAL;
		}
		return IFCmpResult.NOT_EQUAL;
	}

	@Override
	public int getSize() {
		return 0;
	}

	/**
	 * The value is dropped, so getSize still returns 0 after setSize(8).
	 */
	public void setSize(int size) {

	}

	public void setIsCallRef(boolean callref) {

	}

	public boolean isCallRef() {
		return false;
	}

	public Set<Integer> getCallRefs() {
		// The shared empty set from Collections is immutable, so a caller that adds to it gets
		// UnsupportedOperationException.
		return Collections.emptySet();
	}

	public boolean getShouldDefine() {
		return false;
	}

	public void setShouldDefine(boolean define) {

	}

	/**
	 * Returns null rather than an empty ASAPInfo, so callers must check before use.
	 */
	@Override
	public ASAPInfo getASAPInfo() {
		return null;
	}

	@Override
	public IFPass getPassing() {
		return IFPass.UNDEFINED;
	}

	public IFPass getInitialPassing() {
		return IFPass.UNDEFINED;
	}

	@Override
	public IFDataFormat getDataFormat() {
		return IFDataFormat.NONE;
	}

	public void setDataFormat(IFDataFormat fmt) {
	}

	public void setUseInReport(boolean use) {
	}

	public boolean useInReport() {
		return false;
	}

	/**
	 * Unlike getCallRefs, this builds a new, modifiable empty EnumSet on each call.
	 */
	public EnumSet<IFPass> getAllowedPassing() {
		return EnumSet.noneOf(IFPass.class);
	}

	public void resetPassing() {
	}

	/**
	 * Ignored, so getPassing and getInitialPassing stay UNDEFINED whatever is passed.
	 */
	public void updatePassing(IFPass newPassing) {
	}

	public IFObject getParent() {
		return null;
	}

	/**
	 * No copy is made and the id counter is not advanced.
	 */
	public IFObject clone(IDBParent parent, IFObject master, AtomicInteger id, IFScope usedscope) {
		return null;
	}

	public IFObject findId(int id, boolean recursive) {
		return null;
	}

	@Override
	public boolean isStructure() {
		return false;
	}

	@Override
	public boolean isAdvancedStubVariable() {
		return false;
	}

	@Override
	public boolean validStubVector() {
		return false;
	}

	@Override
	public int getAdvancedStubVariableVectorSize() {
		return 0;
	}

	@Override
	public void setAdvancedStubVariableVectorSize(int size) {
	}

	@Override
	public IDBParent getParentDB() {
		return null;
	}

	public boolean validTarget(IFPointerBase moreInfo, boolean ignoreStubvariable) {
		return false;
	}

	@Override
	public boolean isAnonymousStructure() {
		return false;
	}

	@Override
	public boolean validAdvancedStubVariable() {
		return false;
	}

	public void setPassing(IFPass passing) {
	}

}
