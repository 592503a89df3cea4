package com.minolio.tools.jsonxml.common;

/**
 * Has one abstract method, so a lambda or method reference can implement it.
 */
public interface DataValidator
{
    /**
     * Implementation should return true if additional validation is needed
     * or throw an instance of ValidationException if invalid
     *
     * @throws ValidationException if invalid
     */
    boolean validate(ValidationContext context, Object pathSpecification, Object object, boolean newObject) throws ValidationException;
}
