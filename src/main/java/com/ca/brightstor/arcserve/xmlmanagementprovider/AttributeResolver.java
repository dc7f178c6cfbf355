/*
 * Reads attribute values of one query element for both the table builder and compiled expressions.
 * getValue calls either a getter method on the element or a compiled expression, and for
 * expressions it installs itself as the symbol resolver so names inside the expression are looked
 * up through resolve, which calls getValue again on the same element.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.SQL.Parser.CompiledExpression;
import com.ca.BrightStor.SQL.Parser.ISymbol;
import com.ca.BrightStor.SQL.Parser.ISymbolResolver;

import java.lang.reflect.Method;

public class AttributeResolver
	implements ISymbolResolver
{

	public AttributeResolver(AttributeGetterList list, Object queryElement)
	{
		_qe = queryElement;
		_list = list;
	}

	/**
	 * Returns false for names not in the list so the symbol is left unresolved here; known names
	 * get their value set on the symbol.
	 */
	public boolean resolve(ISymbol symbol)
	{
		String attName = symbol.getName();
		if(_list.get(attName) != null)
		{
			symbol.setValue(getValue(attName));
			return true;
		} else
		{
			return false;
		}
	}

	public Object getValue(String attName) throws RuntimeException
	{
		Object value = null;		
		try
		{
			// An unknown name gives a null element, and the resulting NullPointerException is
			// wrapped like any other failure.
			Object getter = _list.get(attName).getAttributeGetter();
			if(getter instanceof Method)
			{				
				// The null argument array invokes the no-argument getter; exceptions thrown by the
				// getter arrive inside InvocationTargetException before being wrapped again here.
				value = ((Method)getter).invoke(_qe, null);				
			} else
			{
				CompiledExpression expr = (CompiledExpression)getter;
				// The compiled expression is shared across rows through the getter list, so the
				// resolver is reset to this element before each evaluation.
				expr.setSymbolResolver(this);
				value = expr.evaluate();
			}
				
		}
		catch(Exception ex)
		{
			throw new RuntimeException("Evaluation failed", ex);
		}
		return value;		
	}

	public boolean isExpressionBased(String attName)
	{
		// Like getValue this needs a known name; an unknown one throws NullPointerException.
		return _list.get(attName).getAttributeGetter() instanceof CompiledExpression;
	}

	private Object _qe;
	private AttributeGetterList _list;
}
