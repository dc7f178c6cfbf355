/*
 * Immutable pair of an attribute name and the getter that reads it, either a reflected Method or a
 * parsed expression.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

public class AttributeGetterElement
{
	private String _attName;
	private Object _getter;

	public AttributeGetterElement(String attName, Object getter)
	{
		_attName = attName;
		_getter = getter;
	}

	public String getAttributeName()
	{
		return _attName;
	}

	public Object getAttributeGetter()
	{
		return _getter;
	}
}
