package com.norbevia.rap.actions;

import com.ibm.json.java.JSONObject;

/**
 * WidgetSelectValueControlContext - very small in memory internal context for select value control specific one.
 */
public class WidgetSelectValueControlContext extends WidgetInternalContext{

	private static final String _ppSelectValueControlContext = "com.ibm.widget.context.bux.selectValueControl";
	private static final String _selectValueControl = "selectValueControl";
	private static final String _valueType = "valueType";
	private static final String _controlType = "controlType";
	private static final String _filterType = "filterType";
	private static final String _dimension = "dimension";

	private JSONObject _jsonSelectValueControlContextBlock = null;
	private JSONObject _jsonSelectValueControlContext = null;

	/**
	 * Returns the selectValueControl context block in the widget context passed in.
	 * @param widgetContext - the widgetContext to retrieve the internal context from.
	 */
	public static JSONObject getBlock(JSONObject widgetContext)
	{
		// The widget context must be non-null. Returns null when it has no selectValueControl
		// block.
		JSONObject internalBlock = (JSONObject)widgetContext.get(_ppSelectValueControlContext);
		return internalBlock;
	}

	/**
	 * Get the selectValueControl node from the given jsonSelectValueControlContextBlock.
	 * NB. This function is used for the super class constructor call.
	 * @param jsonSelectValueControlContextBlock - contains the selectValueControl node
	 */
	private static JSONObject getContent(JSONObject jsonSelectValueControlContextBlock)
	{
		// This is static so the constructor can call it before super(). The block must be
		// non-null. Returns null when it has no selectValueControl node.
		JSONObject content = (JSONObject)jsonSelectValueControlContextBlock.get(_selectValueControl);
		return content;
	}

	/**
	 * WidgetSelectValueControlContext - constructor, where the jsonSelectValueControlContextBlock contains the
	 * selectValueControl node.
	 * @param jsonSelectValueControlContextBlock - the json holding the selectValueControl node
	 */
	public WidgetSelectValueControlContext(JSONObject jsonSelectValueControlContextBlock) {
		// The base class and this class both hold the same selectValueControl node, so item
		// lookups and the accessors below read one object.
		super(getContent(jsonSelectValueControlContextBlock));
		_jsonSelectValueControlContextBlock = jsonSelectValueControlContextBlock;
		_jsonSelectValueControlContext = getContent(_jsonSelectValueControlContextBlock);
	}

	/**
	 * getControlType
	 * @return - the controlType node
	 */
	public String getControlType()
	{
		// The node is null when the block has no selectValueControl entry, so every accessor
		// returns null or false instead of failing.
		if(_jsonSelectValueControlContext != null)
			return (String)_jsonSelectValueControlContext.get(_controlType);
		else
			return null;
	}

	/**
	 * isAttributeType
	 * @return - whether the filter is of an attribute type
	 */
	public boolean isAttributeType()
	{
		if(_jsonSelectValueControlContext != null)
			return ("attribute".equals(_jsonSelectValueControlContext.get(_filterType)));
		else
			return false;
	}

	/**
	 * getDimension
	 * @return - the dimension
	 */
	public String getDimension()
	{
		if(_jsonSelectValueControlContext != null)
			return (String)_jsonSelectValueControlContext.get(_dimension);
		else
			return null;
	}

	/**
	 * getValueType
	 * @return - the valueType
	 */
	public String getValueType()
	{
		if(_jsonSelectValueControlContext != null)
			return (String)_jsonSelectValueControlContext.get(_valueType);
		else
			return null;
	}
}
