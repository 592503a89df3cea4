package com.minolio.tools.jsonxml.dump;

import com.minolio.tools.jsonxml.common.FormatterContext;

import java.util.List;
import java.util.Map;

/**
 * Formatter producing a dump of data structures with type info for each element.
 */
public class DumpFormat extends FormatterContext {

	private boolean _printObjectIDs = false;
	
    /**
     * Default constructor, use platform settings
     */
    public DumpFormat() {
        super();
    }

    /**
     * Constructor
     * @param indented
     */
    public DumpFormat(final boolean indented) {
        super(indented);
    }
    
    /**
     * Constructor
     * @param indented
     * @param printObjectIDs
     */
    public DumpFormat(final boolean indented, final boolean printObjectIDs) {
        super(indented);
        setPrintObjectIDs(printObjectIDs);
    }

    /** {@inheritDoc} */
    @Override
    public String startElement(final String name, final Object object) {
    	// The element name is wrapped in the name quote, followed by the object's simple class
    	// name in brackets ("null" for a null object) and, when object IDs are on, its identity
    	// hash code.
    	return getQuoteName()+name+getQuoteName()+
    			" ["+(object != null ? object.getClass().getSimpleName() : "null")+(isPrintObjectIDs() ? ", "+System.identityHashCode(object) : "")+"] ";
    }

    /** {@inheritDoc} */
    @Override
    public String startValue(final Object object) {
       return getObjectTypeString(object);
    }

    /** {@inheritDoc} */
    @Override
    public String startList(final List object) {
       // The type tag, if any, goes before the opening token the base formatter produces.
       return getObjectTypeString(object)+super.startList(object);
    }

    /** {@inheritDoc} */
    @Override
    public String startMap(final Map object) {
       return getObjectTypeString(object)+super.startMap(object);
    }

    /**
     * Generates type info about current object
     * @param object Object to generate type info for. Null value is processed to generate the 'null' string. 
     * @return Object info string
     */
    String getObjectTypeString(final Object object) {
        // Only a value whose enclosing container, the stack entry one below the top, is a List
        // gets a "[Type] " tag. With fewer than two stack entries the result is empty.
        return (getStack().size() > 1 && getStack().get(getStack().size()-2) instanceof List)? 
        		"["+(object != null ? object.getClass().getSimpleName() : "null")+"] " : "";
    }

	/**
	 * @return the printObjectIDs
	 */
	public boolean isPrintObjectIDs() {
		return _printObjectIDs;
	}

	/**
	 * @param printObjectIDs the printObjectIDs to set
	 */
	public void setPrintObjectIDs(boolean printObjectIDs) {
		this._printObjectIDs = printObjectIDs;
	}
}
