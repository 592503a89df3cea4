package com.minolio.tools.jsonxml.json;

import com.minolio.tools.jsonxml.common.Formats;
import com.minolio.tools.jsonxml.common.FormatterContext;
import com.minolio.tools.jsonxml.common.PRIMITIVE_TYPE;
import com.minolio.tools.jsonxml.common.Utilities;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * JSON specific data formatter
 */
public class JSONFormatterContext extends FormatterContext {

	/**
	 * No setter exists in this class, so enforceStrictSyntax always takes its strict branch.
	 */
	private boolean _strict = true;
	
    /**
     * Default constructor, use platform settings
     */
    public JSONFormatterContext() {
        super();
        init(false);
    }

    /**
     * Constructor
     * @param indented Indented mode - inserts newlines and indents
     */
    public JSONFormatterContext(final boolean indented) {
        super();
        init(indented);
    }

    /**
     * Constructor
     * @param indented Indented mode - inserts newlines and indents
     * @param strict Ignored
     */
    public JSONFormatterContext(final boolean indented, final boolean strict) {
        // The strict argument is not stored, as the Javadoc says.
        super();
        init(indented);
    }
    

    /** {@inheritDoc} */
    @Override
    protected void init(final boolean indented) {
        setPrefix("");
        setNewLine(indented ? "\n":"");
        setValueSeparator(indented ? ": ":":");
        setObjectSeparator(",");
        setIndentString(indented ? "    " : "");
        setQuoteName("\"");
        setQuoteValue("\"");
        // Clearing first leaves only the JSON escapes below, whatever the base constructor put in
        // the map.
        getReplacements().clear();
        getReplacements().put("\\", "\\\\");   //escape the escape character
        getReplacements().put("/", "\\/");   //encode as to disambiguate comments
        getReplacements().put("\n", "\\n");   //force single line outputs
        getReplacements().put("\r", "\\r");   //force single line outputs
        getReplacements().put("\t", "\\t");   //force single line outputs
        enforceStrictSyntax();
    }
    
	public void enforceStrictSyntax() {
		if (_strict) {
			// The formats are rebuilt with US locale, and only the time zone is carried over.
			// Grouping is then turned off, so 1234567 prints as 1234567 rather than 1,234,567,
			// which would split on the ',' object separator. Up to 340 fraction digits, the most
			// a double can need, are kept, so no value is rounded.
			setFormats(new Formats(Locale.US, getFormats().getTimeZone()));
			for (int i = 0; i < getFormats().getNumbers().size(); i++) {
				getFormats().getNumbers().get(i).setGroupingUsed(false);
				getFormats().getNumbers().get(i).setMaximumFractionDigits(340);
			}
		}
	}

    /**
     * {@inheritDoc} 
     * Adjusts quote character
     */
    @Override
    public String encodeStringValue(String value) {
    	if (value == null) return null;
    	String v = super.encodeStringValue(value);
    	// Quotes are escaped after the base replacements. A " inside the value becomes \", so a"b
    	// is written as a\"b.
    	v = v.replace(getQuoteValue(), "\\"+getQuoteValue());
    	return v;
    }

    /**
     * {@inheritDoc} 
     * Adjusts quote character
     */
    @Override
    public String decodeStringValue(String value) {
    	// This runs in the reverse order from encodeStringValue: quote escapes are undone before
    	// the base replacements.
    	String v = value.replace("\\"+getQuoteValue(), getQuoteValue());
    	return super.decodeStringValue(v);
    }

    @Override
	public Utilities.Pair<PRIMITIVE_TYPE, String> getFormattedScalarValue(Object object) {
    	Utilities.Pair<PRIMITIVE_TYPE, String> result = super.getFormattedScalarValue(object);
    	String s = result.getB();
    	// Some values are wrapped in value quotes so each stays a single JSON token: numbers whose
    	// text contains the object separator (for example 1,5), dates, and enumeration values.
    	if (s != null && ((s.contains(getObjectSeparator()) && Utilities.isNumericClass(object.getClass())) || 
    			object instanceof Date || result.getA() == PRIMITIVE_TYPE.enumeration)) 
    	{
    		s = getQuoteValue()+s+getQuoteValue();
    		result.setB(s);
    	}
		return result;
	}

	/** {@inheritDoc} */
    @Override
    public String startMap(final Map object) {
        // The brackets are fixed and the base formatter's start and end tokens are not used.
        return "{";
    }

    /** {@inheritDoc} */
    @Override
    public String endMap(final Map object) {
        return "}";
    }

    /** {@inheritDoc} */
    @Override
    public String startList(final List object) {
        return "[";
    }

    /** {@inheritDoc} */
    @Override
    public String endList(final List object) {
        return "]";
    }

    /** {@inheritDoc} */
    @Override
    public String startValue(final Object object) {
        return "";
    }

    @Override
    public String endValue(final Object object) {
        return "";
    }

    /**
     * Returns the element name unchanged
     */
    public String elementName(final String name) {
        return name;
    }
}
