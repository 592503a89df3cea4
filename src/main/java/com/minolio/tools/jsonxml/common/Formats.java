/*
 * Converts between text and typed values using ordered lists of date, time, date-time and number
 * formats, all bound to one locale and time zone. Each list starts with a default format built in
 * init and grows through the add methods. Parsing tries a list in order and keeps the first
 * success, while formatting picks one format by index. toPrimitiveTypeValue chains the parsers to
 * classify a value, and formatAndType goes the other way, labelling a typed object with a
 * PRIMITIVE_TYPE.
 */
package com.minolio.tools.jsonxml.common;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Formats
{
    // non-exponent numbers longer than this are parsed as BigDecimal
    private static byte BIGDECIMAL_DIGITS_FROM = 20;
    // BigDecimal(String) constructor to avoid repeated reflection lookups
    private static Constructor _bigDecimalConstructor;
    /**
     * Target symbols for toUSNumber, since Double.parseDouble and new BigDecimal(String) read only
     * '.' as the decimal point.
     */
    private static DecimalFormatSymbols _decimalSymbolsUS = DecimalFormatSymbols.getInstance(Locale.US);


    /**
     * Default to the JVM locale and zone when the instance is created; with no setters, they stay
     * fixed after construction.
     */
    private Locale _locale = Locale.getDefault();
    private TimeZone _timeZone = TimeZone.getDefault();
    /**
     * Set in init from the instance locale; asNumber and toUSNumber read separators from it even
     * when the format being tried is an added one with other symbols.
     */
    private DecimalFormatSymbols decimalSymbols;
    /**
     * The add methods only append, so index 0 of each list is always the default from init.
     */
    private List<DateFormat> _dates = new ArrayList<DateFormat>();
    private List<DateFormat> _times = new ArrayList<DateFormat>();
    private List<DateFormat> _dateTimes = new ArrayList<DateFormat>();
    private List<NumberFormat> _numbers = new ArrayList<NumberFormat>();

    /**
     * If this lookup fails the field stays null; the BigDecimal step in asNumber then throws
     * inside its catch and the Double is returned.
     */
    static
    {
        // init bigDecimal constructor
        try
        {
            _bigDecimalConstructor = BigDecimal.class.getConstructor(String.class);
        }
        catch (Throwable nfe)
        {
        }
    }


    public Formats()
    {
        init();
    }

    /**
     * A null argument keeps the JVM default; init runs last because it builds every default format
     * from these two fields.
     */
    public Formats(Locale locale, TimeZone timeZone)
    {
        if (locale != null)
        {
            this._locale = locale;
        }
        if (timeZone != null)
        {
            this._timeZone = timeZone;
        }

        init();
    }

    /**
     * Seeds each list with one locale SHORT style format, so parsing and formatting work before
     * any add call.
     */
    private void init()
    {
        NumberFormat nf = NumberFormat.getNumberInstance(_locale);
        // Affects formatting only: one third prints with 14 fraction digits instead of the usual
        // 3.
        nf.setMaximumFractionDigits(14);
        _numbers.add(nf);

        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, _locale);
        df.setTimeZone(_timeZone);
        _dates.add(df);

        df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, _locale);
        df.setTimeZone(_timeZone);
        _dateTimes.add(df);

        df = DateFormat.getTimeInstance(DateFormat.SHORT, _locale);
        df.setTimeZone(_timeZone);
        _times.add(df);

        this.decimalSymbols = DecimalFormatSymbols.getInstance(_locale);
    }

    /**
     * Null and a format equal to one already listed are ignored; a new format is tried only after
     * those before it reject the text.
     */
    public void addNumberFormat(NumberFormat nf)
    {
        if (nf == null)
        {
            return;
        }
        if (!_numbers.contains(nf))
        {
            _numbers.add(nf);
        }
    }

    /**
     * A malformed pattern makes the SimpleDateFormat constructor throw IllegalArgumentException;
     * an equal format already listed is not added twice.
     */
    public void addDateFormat(String pattern)
    {
        DateFormat df = new SimpleDateFormat(pattern, getLocale());
        df.setTimeZone(getTimeZone());
        if (!_dates.contains(df))
        {
            _dates.add(df);
        }
    }

    /**
     * Same rules as addDateFormat, for the time list.
     */
    public void addTimeFormat(String pattern)
    {
        DateFormat df = new SimpleDateFormat(pattern, getLocale());
        df.setTimeZone(getTimeZone());
        if (!_times.contains(df))
        {
            _times.add(df);
        }
    }

    /**
     * Same rules as addDateFormat, for the date-time list.
     */
    public void addDateTimeFormat(String pattern)
    {
        DateFormat df = new SimpleDateFormat(pattern, getLocale());
        df.setTimeZone(getTimeZone());
        if (!_dateTimes.contains(df))
        {
            _dateTimes.add(df);
        }
    }

    /**
     * Only the exact lowercase text true or false matches; TRUE or a padded value gives null.
     */
    public Boolean asBoolean(Object value)
    {
        if (value == null)
        {
            return null;
        }
        if (value.toString().equals("true"))
        {
            return Boolean.TRUE;
        }
        if (value.toString().equals("false"))
        {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * DateFormat.parse(String) may stop before the end of the text, so trailing content does not
     * stop a match. A null value throws inside each try, so the result is null.
     */
    public Date asDate(Object value)
    {
        if (!getDates().isEmpty())
        {
            for (DateFormat df : getDates())
            {
                try
                {
                    return df.parse(value.toString());
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        return null;
    }

    /**
     * Same search as asDate, over the time list.
     */
    public Date asTime(Object value)
    {
        if (!getTimes().isEmpty())
        {
            for (DateFormat df : getTimes())
            {
                try
                {
                    return df.parse(value.toString());
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        return null;
    }

    /**
     * Same search as asDate, over the date-time list.
     */
    public Date asDateTime(Object value)
    {
        if (!getDateTimes().isEmpty())
        {
            for (DateFormat df : getDateTimes())
            {
                try
                {
                    return df.parse(value.toString());
                }
                catch (Throwable ignore)
                {
                }
            }
        }
        return null;
    }

    /**
     * Apart from the exponent case, a format counts only if it consumed the whole trimmed text.
     * Parsing reads the untrimmed text, so trailing spaces pass but leading spaces make the
     * default format fail. Returns null when no format accepts the text, a null value included.
     */
    public Number asNumber(Object value)
    {
        for (NumberFormat nf : getNumbers())
        {
            try
            {
                String s = value.toString().trim();
                ParsePosition pos = new ParsePosition(0);
                Number n = nf.parse(value.toString(), pos);
                // Text this format cannot parse is left to the next format.
                if (pos.getErrorIndex() != -1)
                {
                    continue;
                }
                // Parsing stopped early. Text containing an exponent separator is converted to US
                // form and handed to Double.parseDouble; any other remainder leaves the value to
                // the next format.
                if (pos.getIndex() < s.length())
                {
                    if (s.indexOf(decimalSymbols.getExponentSeparator()) != -1)
                    {
                        return Double.parseDouble(toUSNumber(s));
                    }
                    continue;
                }
                // The format yields a Long for any integral value, so in a US locale 1.0 parses to
                // Long 1; returning Double 1.0 keeps the decimal form.
                if (n instanceof Long && s.indexOf(decimalSymbols.getDecimalSeparator()) != -1)
                {
                    return n.doubleValue();
                }
                // Length counts the whole trimmed text, sign and separators too. A 24-digit
                // integer overflows Long, parses as Double and comes back as a BigDecimal holding
                // every digit.
                if (n instanceof Double && s.indexOf(decimalSymbols.getExponentSeparator()) == -1 && s.length() > BIGDECIMAL_DIGITS_FROM)
                {
                    try
                    {
                        return (Number) _bigDecimalConstructor.newInstance(toUSNumber(s));
                    }
                    catch (Throwable ignore)
                    {
                    }
                }

                return n;
            }
            catch (Throwable ignore)
            {
            }
        }
        return null;
    }

    /**
     * Uses the standard narrowing methods, so 300 as Byte gives 44 and 2.9 as Integer gives 2.
     * BigDecimal is built from toString, so Double 0.1 becomes exactly 0.1, and a NaN or infinite
     * Double makes it throw NumberFormatException. A null or unlisted clazz returns the parsed
     * number unchanged.
     */
    public Number asNumber(Object value, Class clazz)
    {
        Number obj = asNumber(value);

        if (obj != null && clazz != null)
        {
            if (clazz.equals(Byte.class) || clazz.equals(byte.class))
            {
                return obj.byteValue();
            }
            if (clazz.equals(Short.class) || clazz.equals(short.class))
            {
                return obj.shortValue();
            }
            if (clazz.equals(Integer.class) || clazz.equals(int.class))
            {
                return obj.intValue();
            }
            if (clazz.equals(Long.class) || clazz.equals(long.class))
            {
                return obj.longValue();
            }
            if (clazz.equals(Float.class) || clazz.equals(float.class))
            {
                return obj.floatValue();
            }
            if (clazz.equals(Double.class) || clazz.equals(double.class))
            {
                return obj.doubleValue();
            }
            if (clazz.equals(BigDecimal.class))
            {
                if (obj instanceof BigDecimal)
                {
                    return obj;
                }

                return new BigDecimal(obj.toString());
            }
        }

        return obj;
    }

    /**
     * Grouping is removed before the decimal separator is swapped: with '.' grouping and ','
     * decimal, 1.234,5 becomes 1234,5 and then 1234.5, while swapping first would let the point be
     * stripped as grouping.
     */
    private String toUSNumber(String s)
    {
        if (s == null)
        {
            return s;
        }
        return s.replace("" + decimalSymbols.getGroupingSeparator(), "").replace(decimalSymbols.getExponentSeparator(), _decimalSymbolsUS.getExponentSeparator()).replace(decimalSymbols.getDecimalSeparator(), _decimalSymbolsUS.getDecimalSeparator());
    }

    /**
     * Null when no parser matched.
     */
    public Object toPrimitiveValue(Object object)
    {
        Utilities.Pair<PRIMITIVE_TYPE, Object> result = toPrimitiveTypeValue(object);
        return result.getB();
    }

    /**
     * Non-string objects are classified through their toString as well. Date-time comes first
     * because a short date format can accept just the date part of a date-time string and drop its
     * time. Text no parser accepts yields (none, null) unless the object is an enum constant.
     */
    public Utilities.Pair<PRIMITIVE_TYPE, Object> toPrimitiveTypeValue(Object object)
    {
        Utilities.Pair<PRIMITIVE_TYPE, Object> result = new Utilities.Pair<PRIMITIVE_TYPE, Object>(PRIMITIVE_TYPE.none, null);
        if (object == null)
        {
            return result;
        }
        result.setB(asDateTime(object));
        if (result.getB() != null)
        {
            result.setA(PRIMITIVE_TYPE.datetime);
        }
        else
        {
            result.setB(asTime(object));
            if (result.getB() != null)
            {
                result.setA(PRIMITIVE_TYPE.time);
            }
            else
            {
                result.setB(asDate(object));
                if (result.getB() != null)
                {
                    result.setA(PRIMITIVE_TYPE.date);
                }
                else
                {
                    result.setB(asNumber(object));
                    if (result.getB() != null)
                    {
                        result.setA(PRIMITIVE_TYPE.number);
                    }
                    else
                    {
                        result.setB(asBoolean(object));
                        if (result.getB() != null)
                        {
                            result.setA(PRIMITIVE_TYPE.bool);
                        }
                        else
                        {
                            if (object.getClass().isEnum())
                            {
                                result.setB(object.toString());
                                result.setA(PRIMITIVE_TYPE.enumeration);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }


    public Calendar getCalendar()
    {
        return Calendar.getInstance(_timeZone, _locale);
    }

    public DateFormat getDateFormat(String mask)
    {
        DateFormat df = new SimpleDateFormat(mask, _locale);
        df.setTimeZone(_timeZone);
        return df;
    }

    public String format(Path path, Object object, int index)
    {
        Utilities.Pair<PRIMITIVE_TYPE, String> result = formatAndType(path, object, index);
        return result.getB();
    }

    /**
     * A negative index, or one past the end of the chosen list, falls back to 0: index 3 with two
     * number formats uses the default. Number types other than the seven listed, such as
     * BigInteger, reach the enum test and give (none, null). The path argument is not read.
     */
    public Utilities.Pair<PRIMITIVE_TYPE, String> formatAndType(Path path, Object object, int index)
    {
        Utilities.Pair<PRIMITIVE_TYPE, String> result = new Utilities.Pair<PRIMITIVE_TYPE, String>(PRIMITIVE_TYPE.none, null);

        if (index < 0)
        {
            index = 0;
        }

        if (object instanceof Byte || object instanceof Short || object instanceof Integer || object instanceof Long ||
            object instanceof Float || object instanceof Double || object instanceof BigDecimal)
        {
            if (index >= _numbers.size())
            {
                index = 0;
            }
            result.setB(_numbers.get(index).format(object));
            result.setA(PRIMITIVE_TYPE.number);
        }
        else
        {
            if (object instanceof Boolean)
            {
                result.setB(object.toString());
                result.setA(PRIMITIVE_TYPE.bool);
            }
            else
            {
                if (object instanceof Date)
                {
                    Date d = (Date) object;
                    // DD is the day of the year and sss the seconds padded to three digits, so in
                    // the instance zone the prefix check matches only the first day of the epoch
                    // year.
                    String mask = "yyyy-DD-MM HH:mm:sss";
                    DateFormat df = getDateFormat(mask);
                    String stamp = df.format(d);
                    // A time-only parse lands on that day, so any Date on it, midnight included,
                    // is formatted as a time.
                    if (stamp.startsWith("1970-01-01"))
                    {
                        if (index >= _times.size())
                        {
                            index = 0;
                        }
                        result.setB(_times.get(index).format(d));
                        result.setA(PRIMITIVE_TYPE.time);
                    }
                    else
                    {
                        // Milliseconds are not in the mask, so midnight plus a few milliseconds
                        // still counts as a date, while noon ends in 12:00:000 and is formatted as
                        // a date-time.
                        if (stamp.endsWith("00:00:000"))
                        {
                            if (index >= _dates.size())
                            {
                                index = 0;
                            }
                            result.setB(_dates.get(index).format(d));
                            result.setA(PRIMITIVE_TYPE.date);
                        }
                        else
                        {
                            if (index >= _dateTimes.size())
                            {
                                index = 0;
                            }
                            result.setB(_dateTimes.get(index).format(d));
                            result.setA(PRIMITIVE_TYPE.datetime);
                        }
                    }
                }
                else
                {
                    if (object.getClass().isEnum())
                    {
                        result.setB(object.toString());
                        result.setA(PRIMITIVE_TYPE.enumeration);
                    }
                }
            }
        }

        return result;
    }


    public Locale getLocale()
    {
        return _locale;
    }

    public TimeZone getTimeZone()
    {
        return _timeZone;
    }

    /**
     * The live lists are returned, so a caller's changes alter which formats the parsers try and
     * which indexes formatAndType reaches.
     */
    public List<DateFormat> getDates()
    {
        return _dates;
    }

    public List<DateFormat> getTimes()
    {
        return _times;
    }

    public List<DateFormat> getDateTimes()
    {
        return _dateTimes;
    }

    public List<NumberFormat> getNumbers()
    {
        return _numbers;
    }

    /**
     * Formats the current moment and 123456.789 with every listed format, so the output changes
     * between calls.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Class: " + getClass().getName());
        sb.append("\n  BIGDECIMAL_DIGITS_FROM = " + BIGDECIMAL_DIGITS_FROM);
        sb.append("\n  Cached BigDecimal constructor = " + (_bigDecimalConstructor != null));
        sb.append("\n  Locale = " + _locale);
        sb.append("\n  TimeZone = " + _timeZone);
        sb.append("\n  Decimal symbols:");
        sb.append("\n    getCurrencySymbol = " + decimalSymbols.getCurrencySymbol());
        sb.append("\n    getExponentSeparator = " + decimalSymbols.getExponentSeparator());
        sb.append("\n    getInfinity = " + decimalSymbols.getInfinity());
        sb.append("\n    getInternationalCurrencySymbol = " + decimalSymbols.getInternationalCurrencySymbol());
        sb.append("\n    getNaN = " + decimalSymbols.getNaN());
        sb.append("\n    getCurrency = " + decimalSymbols.getCurrency());
        sb.append("\n    getDecimalSeparator = " + decimalSymbols.getDecimalSeparator());
        sb.append("\n    getDigit = " + decimalSymbols.getDigit());
        sb.append("\n    getGroupingSeparator = " + decimalSymbols.getGroupingSeparator());
        sb.append("\n    getMinusSign = " + decimalSymbols.getMinusSign());
        sb.append("\n    getMonetaryDecimalSeparator = " + decimalSymbols.getMonetaryDecimalSeparator());
        sb.append("\n    getPatternSeparator = " + decimalSymbols.getPatternSeparator());
        sb.append("\n    getPerMill = " + decimalSymbols.getPerMill());
        sb.append("\n    getPercent = " + decimalSymbols.getPercent());
        sb.append("\n    getZeroDigit = " + decimalSymbols.getZeroDigit());
        Date sample = new Date();
        sb.append("\n  Date formats:");
        for (int i = 0; i < _dates.size(); i++)
        {
            sb.append("\n    ");
            sb.append(_dates.get(i).format(sample));
        }
        sb.append("\n  Time formats:");
        for (int i = 0; i < _times.size(); i++)
        {
            sb.append("\n    ");
            sb.append(_times.get(i).format(sample));
        }
        sb.append("\n  DateTime formats:");
        for (int i = 0; i < _dateTimes.size(); i++)
        {
            sb.append("\n    ");
            sb.append(_dateTimes.get(i).format(sample));
        }
        Double number = 123456.789;
        sb.append("\n  Number formats:");
        for (int i = 0; i < _numbers.size(); i++)
        {
            NumberFormat nf = _numbers.get(i);
            sb.append("\n    ");
            sb.append(nf.format(number));
            sb.append("\n    isGroupingUsed  = ");
            sb.append(nf.isGroupingUsed());
            sb.append("\n    isParseIntegerOnly  = ");
            sb.append(nf.isParseIntegerOnly());
            sb.append("\n    getCurrency  = ");
            sb.append(nf.getCurrency());
            sb.append("\n    getMinimumIntegerDigits  = ");
            sb.append(nf.getMinimumIntegerDigits());
            sb.append("\n    getMaximumIntegerDigits  = ");
            sb.append(nf.getMaximumIntegerDigits());
            sb.append("\n    getMinimumFractionDigits  = ");
            sb.append(nf.getMinimumFractionDigits());
            sb.append("\n    getMaximumFractionDigits  = ");
            sb.append(nf.getMaximumFractionDigits());
            sb.append("\n    getRoundingMode  = " + nf.getRoundingMode());
        }

        return sb.toString();
    }
}
