package com.norbevia.rap.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * WidgetInternalContext - a very small in memory internal context.
 * Each implementation of the internal context is set up in its own widget specific
 * internal context class, which extends this one.
 */
public abstract class WidgetInternalContext {

	/**
	 * Model name for a block that applies to any model; such a block is always selected in
	 * selectBestModelItemBlocks.
	 */
	private static final String _unspecifiedModelName = ".";
	private JSONObject _jsonInternalContext = null;

	/**
	 * The JSON passed here must be non-null before getId is called; getItemSpecification may still
	 * return null, and callers allow for that.
	 */
	public WidgetInternalContext(JSONObject internalContextJSON)
	{
		_jsonInternalContext = internalContextJSON;
	}

	/**
	 * ModelItemBlock - maintains a set of item information for a specific model name in a model item block.
	 */
	public class ModelItemBlock {
		private String _modelName = null;
		private JSONObject _itemSet = null;

		public ModelItemBlock(String modelName, JSONObject itemSet)
		{
			_modelName = modelName;
			_itemSet = itemSet;
		}

		public String getModelName()
		{
			return _modelName;
		}

		public String getKeyCol(String itemName)
		{
			JSONObject item = getItem(itemName);
			if(item == null)
				return null;
			else
				return (String) item.get("keyCol");
		}

		public JSONObject getFirstItem()
		{
		  // Returns the value of the first entry in the entry set's iteration order, or null when
		  // the block has no items.
		  Iterator<Entry<String,JSONObject>> items = _itemSet.entrySet().iterator();
		  if(items.hasNext())
		  {
			  Entry<String, JSONObject> firstEntry = items.next();
			  return firstEntry.getValue();
		  }
		  return null;
		}

		public JSONObject getItem(String itemName)
		{
	      Set<Entry<String,JSONObject>> itemSetItems = _itemSet.entrySet();

	      for(Entry<String,JSONObject> item : itemSetItems)
	      {
	        // The item name must be non-null. The match is exact and case-sensitive, and the first
	        // matching key wins.
	        if(itemName.equals(item.getKey()))
	          return item.getValue();
	      }
	      return null;
		}

	}

	/**
	 * Returns the widget id associated with the internal context.
	 * @return - the widget id.
	 */
	public String getId() {
		return (String)_jsonInternalContext.get("id");
	}

	protected JSONObject getItemSpecification(){
		return (JSONObject)_jsonInternalContext.get("itemSpecification");
	}

	/**
	 * selectBestModelItemBlocks
	 * Returns the model item blocks that match the given report model path, either directly
	 * or through the same package, plus any block for the unspecified model.
	 * The items are accessed through the ModelItemBlock class and are JSON objects.
	 */
	public List<ModelItemBlock> selectBestModelItemBlocks(String reportModelPath)
	{
		List<ModelItemBlock> bestInputBlocks = new ArrayList<ModelItemBlock>();

		JSONObject jsonItemSpecification = getItemSpecification();
		if(jsonItemSpecification != null)
		{
			// We need to detect if any of the blocks are for the exact model we want.
			Set<Entry<String,JSONObject>> modelItemBlocksJSON = jsonItemSpecification.entrySet();

			for(Entry<String,JSONObject> modelItemBlockJSON : modelItemBlocksJSON)
			{
				String currentModelName = modelItemBlockJSON.getKey();

				// The report model path must be non-null. With block key "P", a direct match is
				// "P" itself, any path starting with "P/model", "P/model[@name='model']" or
				// "P/model[last()]". A "." block always matches.
				if((currentModelName != null && currentModelName.equals(reportModelPath)) || reportModelPath.startsWith(currentModelName + "/model") || (currentModelName + "/model[@name='model']").equals(reportModelPath) || (currentModelName + "/model[last()]").equals(reportModelPath) || _unspecifiedModelName.equals(currentModelName))
				{
					bestInputBlocks.add(new ModelItemBlock(modelItemBlockJSON.getKey(),modelItemBlockJSON.getValue()));
				}
				else
				{
					// We don't have an exact model match, so compare the packages of both model paths.
					String currentPackage = (currentModelName.indexOf("/model") > 0 ? currentModelName.substring(0,currentModelName.indexOf("/model")) : currentModelName);
					// The package is the part before the first "/model", so "P/model[@name='m']"
					// gives "P". A path with no "/model", or one starting with it, is compared
					// whole.
					String reportPackage = (reportModelPath.indexOf("/model") > 0 ? reportModelPath.substring(0,reportModelPath.indexOf("/model")) : reportModelPath);
					if(currentPackage != null && currentPackage.equals(reportPackage))
					{
						bestInputBlocks.add(new ModelItemBlock(modelItemBlockJSON.getKey(),modelItemBlockJSON.getValue()));
					}
				}
			}
		}
		return bestInputBlocks;
	}

	/**
	 * Return all values for an item in the jsonInternalContext
	 */
	public List<String> getAllInternalContextValues(String itemName)
	{
		List<String> values = new ArrayList<String>();

		JSONObject jsonItemSpecification = getItemSpecification();
		if(jsonItemSpecification != null)
		{
			// Collect the value captions of the item from every model item block.
			Set<Entry<String,JSONObject>> modelItemBlocksJSON = jsonItemSpecification.entrySet();

			for(Entry<String,JSONObject> modelItemBlockJSON : modelItemBlocksJSON)
			{
				ModelItemBlock modelItemBlock = new ModelItemBlock(modelItemBlockJSON.getKey(),modelItemBlockJSON.getValue());
				JSONObject firstItem = modelItemBlock.getItem(itemName);

				if(firstItem != null)
				{
					// The block contains the item
					JSONArray valuesEntryArray = (JSONArray)firstItem.get("values");

					// Every block that holds the item must give it a "values" array of objects.
					// Captions are added in block order, then array order, and duplicates are
					// kept.
					for(int v = 0; v < valuesEntryArray.size(); v++)
					{
						JSONObject jsonValuesEntry = (JSONObject)valuesEntryArray.get(v);
						values.add((String)jsonValuesEntry.get("caption"));
					}
				}
			}
		}
		return values;
	}
}
