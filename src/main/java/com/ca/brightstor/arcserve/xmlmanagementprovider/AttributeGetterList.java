/*
 * Builds, for one entity, the ordered list of getters that AttributeResolver uses to read
 * attribute values from query elements. Create picks for each attribute row either a no-argument
 * getter method on the given class or a parsed expression, and get finds an entry by name.
 */
package com.ca.brightstor.arcserve.xmlmanagementprovider;

import com.ca.BrightStor.DataModel.DataRow;
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.SQL.Parser.Expression.ExpressionGrammar;

import java.util.Vector;

public class AttributeGetterList extends Vector
{
	private AttributeGetterList(int capacity)
	{
		super(capacity);
	}

	/**
	 * Linear scan comparing names exactly, case included; the first match wins and an unknown name
	 * gives null, which AttributeResolver.resolve uses to reject a symbol.
	 */
	public AttributeGetterElement get(String attName)
	{
		for(int i = 0; i < size(); i++)
		{
			AttributeGetterElement elem = (AttributeGetterElement)get(i);
			if(elem.getAttributeName().equals(attName))
				return elem;
		}

		return null;
	}

	public static AttributeGetterList Create(String entityName, DataTable attTable, Class attClass) throws Exception
	{
		String entityCondition = "Entity=\"" + entityName + "\"";
		DataRow attributes[] = attTable.Select(entityCondition);
		// Capacity matches the attribute count; the private constructor means lists come only from
		// Create.
		AttributeGetterList list = new AttributeGetterList( attributes.length);
		for(int i = 0; i < attributes.length; i++)
		{
			String attName = (String)attributes[i].getItem("Name");
			String attExpr = (String)attributes[i].getItem("Expression");
			Object getter;
			// The loaders store "null" when the attribute has no Expression.
			if(attExpr == null || attExpr.length() == 0 || attExpr.equals("null"))
			{
				// Spaces become underscores, e.g. attribute Job Id maps to getJob_Id; getMethod
				// finds only public no-argument methods and throws NoSuchMethodException
				// otherwise.
				String methodName = "get" + attName.replace(' ', '_');
				getter = attClass.getMethod(methodName);
			} else
			{
				// Parse errors propagate out of Create, so one bad expression stops the whole
				// list.
				getter = ExpressionGrammar.parse(attExpr);
			}
			list.add(new AttributeGetterElement(attName, getter));
		}

		return list;
	}
}
