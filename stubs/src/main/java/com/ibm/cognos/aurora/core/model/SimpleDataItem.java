// Stand-in for the chart recommendation library's SimpleDataItem (not served by any registry): a data item that keeps its values and properties in memory.
package com.ibm.cognos.aurora.core.model;

import com.ibm.cognos.aurora.api.model.IDataContainer;
import com.ibm.cognos.aurora.api.model.IDataItem;
import com.ibm.cognos.aurora.api.model.IDataItemStats;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.value.IValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SimpleDataItem implements IDataItem
{
	/** The container the item belongs to; kept for the model, not read here. */
	private final IDataContainer m_container;
	private final String m_name;
	private IDataType m_dataType = null;
	private final List<IValue> m_values = new ArrayList<IValue>();
	private final Map<String, IValue> m_properties = new HashMap<String, IValue>();

	public SimpleDataItem(IDataContainer container, String name)
	{
		m_container = container;
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	public IDataType getDataType()
	{
		return m_dataType;
	}

	public void setDataType(IDataType dataType)
	{
		m_dataType = dataType;
	}

	public void addValue(IValue value)
	{
		m_values.add(value);
	}

	public void setProperty(String name, IValue value)
	{
		m_properties.put(name, value);
	}

	public IValue getProperty(String name)
	{
		return m_properties.get(name);
	}

	/** Counts the values as they are now: all of them, the distinct set ones, and whether any is unset. */
	public IDataItemStats getStats()
	{
		Set<String> distinct = new HashSet<String>();
		boolean nullable = false;
		for (IValue value : m_values)
		{
			if (value.isNull())
				nullable = true;
			else
				distinct.add(value.toString());
		}
		final long count = m_values.size();
		final long distinctCount = distinct.size();
		final boolean isNullable = nullable;
		return new IDataItemStats()
		{
			public long count()
			{
				return count;
			}

			public long distinctCount()
			{
				return distinctCount;
			}

			public boolean isNullable()
			{
				return isNullable;
			}
		};
	}
}
