/*
 * Makes an enum type comparable with an enum from another database, using a CmpObjectAssigner
 * created in every constructor plus extra handling for the enum's values. assign pairs the enum
 * itself and, for global types, also pairs each child value, either keeping a pairing the child
 * already has or looking one up by name in the other enum. toIDMap then writes the enum's old and
 * new ids along with per-value id and numeric-value remappings, all read from those pairings, so
 * assign must run first for any value lines to appear.
 */
package com.obbebex.tessy.idb.impl.compare;

import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IDBParent;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.impl.IFEnumImpl;
import com.obbebex.tessy.idb.impl.IFEnumValueImpl;
import com.obbebex.tessy.idb.impl.IFObjectImpl;
import com.obbebex.tessy.idb.impl.parser.IFObjectFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class IFCmpEnumImpl extends IFEnumImpl implements IFCmpObjectInterface {

	/**
	 * Holds this enum's assignment state; getAssigned, isAssigned and the local flag read its
	 * fields directly instead of calling its methods.
	 */
	CmpObjectAssigner fAssigner;

	public IFCmpEnumImpl(IFObjectFactory.CreateParameter param) {
		super(param);
		this.fAssigner = new CmpObjectAssigner(this);
	}

	public IFCmpEnumImpl(IDBParent db, AtomicInteger id, String tagname,boolean tessytag) {
		super(db, id, tagname, tessytag);
		this.fAssigner = new CmpObjectAssigner(this);
	}
	
	public IFCmpEnumImpl(IFEnumImpl object,IDBParent db,IFObjectImpl parent,AtomicInteger lastid,IFScope scope)
	{
		super(object, db, parent, lastid,scope);
		this.fAssigner = new CmpObjectAssigner(this);
	}	
	
	@Override
	public boolean assign(IFObject object,boolean assignChildren) {
		if (fAssigner.assign(object, assignChildren))
		{
			// Child values are only paired for global types; for other scopes the assigner's
			// result alone decides the outcome.
			if (this.getScope() == IFScope.GLOBALTYPE)
			{			
				// A top-level enum first clears every child's pairing, so values matched in an
				// earlier call are dropped before the name lookup below runs again.
				if (this.getParent() == null)
				{
					for (IFObject object1 : getChildren())
					{
						((IFCmpObjectInterface)object1).assign(null,assignChildren);
					}
				}
				if (assignChildren == true && object!=null)
				{
					// Throws ClassCastException unless the other object is an enum; every child
					// must implement IFCmpObjectInterface.
					IFEnum enum_ = (IFEnum) object;
					AssignedIFObjects assignedObjects = fAssigner.getAssignedObjects();
					for (IFObject cmpobject : getChildren())
					{
						IFObject assignedObject = null;
						IFCmpObjectInterface child = (IFCmpObjectInterface) cmpobject;
						if (assignedObjects != null){
							assignedObject = child.getAssigned();		// then there exists an assignment in current scope!!!
						}
						if (assignedObject==null){
							assignedObject = enum_.getChildren().findName(cmpobject.getName());
						}
						// Reassigns only when a candidate exists and differs from the current one;
						// the child's result is ignored, so this method still returns true when a
						// value cannot be paired.
						if (assignedObject!=null && assignedObject!=child.getAssigned())
						{
							child.assign(assignedObject,true);
						}
					}			
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public IFObject getAssigned() {
		return fAssigner.fAssignedObject;
	}

	@Override
	public void setAssigned(IFObject object) {
		fAssigner.setAssigned(object);
	}

	@Override
	public boolean isAssigned() {
		if (fAssigner.fAssignedObject!=null)
		{
			return true;
		}
		return false;
	}


	public boolean assignedLocal() {
		return fAssigner.fAssignedLocal;
	}

	public void setAssignedLocal(boolean local) {
		fAssigner.fAssignedLocal = local;
	}

	@Override
	public boolean validAssignment(IDBObject object) {
		return fAssigner.validAssignment(object);
	}

	@Override
	public void toIDMap(Map<Integer,Integer> globalIdMap,OutputStreamWriter idmapWriter,OutputStreamWriter unionvector,AssignedIFObjects assignedObjects) throws IOException
	{		
		// An unassigned enum writes nothing, not even the header line.
		if (fAssigner.fAssignedObject!=null)
		{			
			Integer assid = fAssigner.fAssignedObject.getId();
			Integer id = getId();
			// Maps the other database's id to this id, e.g. 10 -> 12; if the two ids differ, the
			// assigner is also flagged via setCall_tdbcp.
			globalIdMap.put(assid, id);
			if (Objects.equals(assid,id)==false)
			{
				fAssigner.setCall_tdbcp();
			}
			if (assignedObjects!=null)
			{	
				assignedObjects.putVariable(id, fAssigner.fAssignedObject);
			}
			if (idmapWriter!=null)
			{
				Map<Integer,Integer> valueMap = new HashMap<>();
				Map<Integer,Integer> idMap = new HashMap<>();
				for (IFObject i : getChildren())
				{
					// Every child must be an IFCmpEnumValueImpl; unassigned values are skipped and
					// produce no lines.
					IFCmpEnumValueImpl value = (IFCmpEnumValueImpl)i;
					if (value.isAssigned())
					{
						IFEnumValueImpl assValue = (IFEnumValueImpl)value.getAssigned();
						Integer vid = value.getId();
						Integer assvid = assValue.getId();					
						// An old value id already in globalIdMap keeps its earlier mapping and is
						// not written again.
						if (globalIdMap.containsKey(assvid)==false){
							globalIdMap.put(assvid, vid);
							idMap.put(assvid, vid);
						}
						if (!Objects.equals(vid, assvid) || assValue.getValue()!=value.getValue())
						{
							fAssigner.setCall_tdbcp();
						}
						// Pairs are recorded only when both sides have computed values; a repeated
						// old value overwrites the earlier entry, so the header count is the
						// number of distinct old values.
						if (value.getValueState()!=IFEnumValue.ValueState.NOT_COMPUTED && assValue.getValueState()!=IFEnumValue.ValueState.NOT_COMPUTED)
						{
							valueMap.put(assValue.getValue(),value.getValue());
						}
					}
				}
				for (Map.Entry<Integer,Integer> entry : idMap.entrySet())
				{
					idmapWriter.write(String.format("%d %d 0\n", entry.getKey(),entry.getValue()));		// line format: oldID newID 0
				}				
				// The header 'oldEnumId newEnumId count' follows the value-id lines, e.g. '10 12
				// 2' then two 'oldValue newValue' lines; the order of those lines follows HashMap
				// iteration.
				idmapWriter.write(String.format("%d %d %d\n",assid,id,valueMap.size()));
				for (Map.Entry<Integer,Integer> entry : valueMap.entrySet())
				{
					idmapWriter.write(String.format("%d %d\n",entry.getKey(),entry.getValue()));
				}
			}
		}
	}

	@Override
	public void getAssignments(Map<Integer, Integer> idmap) {
		fAssigner.getAssignments(idmap);
	}

	@Override
	public void copyAssignment(IFCmpObject object) {
		fAssigner.copyAssignment(object);
		
	}
}
