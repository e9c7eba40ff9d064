package com.norbevia.rap.actions.v5requestcreators;

import com.norbevia.rap.actions.v5spechelpers.V5Query;
import com.norbevia.rap.actions.v5spechelpers.V5SpecHelper;

import org.dom4j.Element;

/**
 * Builds a list with _bucketSize columns, name0 to name(N-1). Column i counts the ancestor of the
 * expression at distance i.
 */
public class V5LevelDepthRequest extends V5MemberInfoRequest {
	private int _bucketSize = 0;

    public V5LevelDepthRequest(final V5Query query, final String expression, int bucketSize){
        super(query, expression);
        _createdReportId = "LevelDepth";
        _bucketSize = bucketSize;
    }

    /**
     * Add column elements for the things we want to query in the parentQuery.
     * @param listColumnsElement - element to which we are adding our new columns
     */
    @Override
	protected void addListColumnElements(V5Query query, Element listColumnsElement)
    {
        Element selectionElement = query.getQuerySelection();

        // A _bucketSize of zero or less adds no columns.
        for(int i = 0; i < _bucketSize; i++) {
        	addParentQueryColumn(selectionElement, listColumnsElement, i);
        }
    }

    private void addParentQueryColumn(Element selectionElement, Element listColumnsElement, int  distance)
    {
        //a column that counts the ancestor of the expression at the given distance
		String listSeparator = V5SpecHelper.getListSeparator(_sourceQuery.getQueryElement().getDocument());
        // For expression M, distance 2 and ",": count( 1 within set set(ancestor(M,2))).
        String ancestorExpression = "count( 1 within set set(" + getAncestorExpression(_expression, distance, listSeparator) + "))";
        String dataItemName = "name" + distance;

        addListColumn(selectionElement, listColumnsElement, dataItemName, ancestorExpression);
    }    
    
    /**
     * For a given MUN get the expression of its ancestor at the given distance
     */
    public static String getAncestorExpression(String mun, int distance, String listSeparator){
        // Only distance 1 uses parent(). Distance 0, used by the first column, goes through
        // ancestor(mun,0).
        if(distance == 1)
        	return "parent(" + mun + ")";
        
        return "ancestor(" + mun +  listSeparator + Integer.toString(distance) + ")";
    }
}
