package com.obbebex.tessy.idb.impl.defines;

import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.defines.IFDefine;

public class IFDefineImpl implements IFDefine
{
    private int         id;
    private String      name;
    private String      value;
    private boolean     isSynthetic;

    public IFDefineImpl(int id, String name, String value)
    {
        this.id         = id;
        this.name       = name;
        this.value      = value;
        // No method here changes this, so isSynthetic() always returns false.
        this.isSynthetic = false;
    }
    
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.idb.api.defines.IFDefine#getId()
	 */
	@Override
	public int getId()
	{
		return id;
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.idb.api.defines.IFDefine#getName()
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.idb.api.defines.IFDefine#getValue()
	 */
	@Override
	public String getValue()
	{
		return value;
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.idb.api.defines.IFDefine#compare(com.obbebex.tessy.idb.api.defines.IFDefine)
	 */
	@Override
	public boolean compare(IFDefine define)
	{
		// Only name and value count, not id: (1, "N", "4") and (7, "N", "4") compare equal; a null
		// argument gives false.
		if (    define != null &&
		define.getName().equals(name) &&
		define.getValue().equals(value))
		    return true;
		return false;
	}

	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.idb.api.IFBase#getDeclaration()
	 */
	@Override
	public String getDeclaration()
	{
	    return name;
	}

	@Override
	public String getDeclaration(String name)
	{
	    // The parameter shadows the field, so this returns the argument unchanged rather than the
	    // define's own name.
	    return name;
	}

	@Override
	public IFScope getScope()
	{
	    return IFScope.GLOBAL;
	}

	@Override
	public String getExtendedAttributes()
	{
	    return "";
	}

	@Override
	public String[] getPragmas()
	{
	    // A new empty array is returned on each call.
	    return new String[0];
	}

	@Override
	public String getTypeModifier()
	{
	    return "";
	}

	@Override
	public String getScopeString()
	{
	    return "";
	}

	@Override
	public String getTypeString()
	{
	    return "";
	}

	@Override
	public String getSizeString()
	{
	    return "";
	}

	@Override
	public boolean isSynthetic()
	{
	    return isSynthetic;
	}


}
