// Stand-in for the content client library's RDSSchema (not served by any registry): the element names of prompt-answer XML.
package com.norbevia.ccs.content;

import org.dom4j.QName;

/**
 * Prompt answers read:
 * <root><pValues><pName>NAME</pName><pItemValues><pItem><simplePValue>..</simplePValue></pItem>
 * <pItem><rangePValue><start>..</start><end>..</end><inclusive>true</inclusive></rangePValue></pItem>
 * </pItemValues></pValues></root>, a simple value holding useValue, displayValue and inclusive.
 */
public class RDSSchema
{
	private static final RDSSchema INSTANCE = new RDSSchema();

	private static final QName P_VALUES = QName.get("pValues");
	private static final QName P_NAME = QName.get("pName");
	private static final QName P_ITEM_VALUES = QName.get("pItemValues");
	private static final QName P_ITEM = QName.get("pItem");
	private static final QName SIMPLE_P_VALUE = QName.get("simplePValue");
	private static final QName RANGE_P_VALUE = QName.get("rangePValue");
	private static final QName START = QName.get("start");
	private static final QName END = QName.get("end");
	private static final QName INCLUSIVE = QName.get("inclusive");
	private static final QName USE_VALUE = QName.get("useValue");
	private static final QName DISPLAY_VALUE = QName.get("displayValue");

	private RDSSchema()
	{
	}

	public static RDSSchema getInstance()
	{
		return INSTANCE;
	}

	public QName getPValuesQN()
	{
		return P_VALUES;
	}

	public QName getPNameQN()
	{
		return P_NAME;
	}

	public QName getPItemValuesQN()
	{
		return P_ITEM_VALUES;
	}

	public QName getPItemQN()
	{
		return P_ITEM;
	}

	public QName getSimplePValueQN()
	{
		return SIMPLE_P_VALUE;
	}

	public QName getRangePValueQN()
	{
		return RANGE_P_VALUE;
	}

	public QName getStartQN()
	{
		return START;
	}

	public QName getEndQN()
	{
		return END;
	}

	public QName getInclusiveQN()
	{
		return INCLUSIVE;
	}

	public QName getUseValueQN()
	{
		return USE_VALUE;
	}

	public QName getDisplayValueQN()
	{
		return DISPLAY_VALUE;
	}
}
