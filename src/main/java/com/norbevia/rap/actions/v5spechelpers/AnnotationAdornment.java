/*
 * Turns a JSON annotations specification from the action arguments into readable blocks on a
 * dedicated annotations page of a report spec. add parses the JSON text and writes widget-level
 * comments under a localized heading. It then walks every crosstab and list in the report pages
 * and, for each one whose name matches a cellAnnotations entry, writes that component's cell
 * annotations under a heading with its id. Every write goes through getAnnotationPageContents,
 * which finds or creates the one page marked RAP_COMMENT_PAGE. The instance field
 * _isFirstComponent is shared by all headings, so only the first heading this instance writes has
 * no top margin.
 */
package com.norbevia.rap.actions.v5spechelpers;

import com.norbevia.rap.exceptions.ActionException;
import com.norbevia.rap.utility.RAPMessageManager;
import com.norbevia.rap.utility.XMLUtility;
import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The instance keeps state across calls: _isFirstComponent is never reset, so if one instance
 * serves a second report, that report's first heading also gets the 18px top margin.
 */
public class AnnotationAdornment implements IV5PageAdornment
{
    private final boolean enableReportMarkers = false;
    /**
     * Name of the action-argument attribute that canAdd checks.
     */
    private static final String _annotations = "annotations";
    private static final String _AnnotationsSpec = "AnnotationsSpec";
    /**
     * Keys read from the parsed JSON objects: component entries, their cell annotations, the
     * context items that locate a cell, and the comments attached to it.
     */
    private static final String _layoutComponentId = "layoutComponentId";
    private static final String _cellAnnotations = "cellAnnotations";
    private static final String _contextValues = "contextValues";
    private static final String _displayValue = "displayValue";
    private static final String _useValue = "useValue";
    private static final String _isMeasure = "isMeasure";
    private static final String _comments = "comments";
    /**
     * Tokens that buildReportExpression joins into report-expression text such as [Q].[Item] =
     * 'value'.
     */
    private static final String expStartBracket = "[";
    private static final String expEndBracket = "]";
    private static final String expSeperator = ".";
    private static final String apos = "'";
    private static final String quote = "\"";
    private static final String equals = "=";
    private static final String _if = "if";
    private static final String _elseIf = "else if";
    private static final String then = "then";
    private static final String and = "and";
    private static final String conditionStartBracket = "(";
    private static final String conditionEndBracket = ")";
    private static final String InScope = "InScope";
    private static final String space = " ";
    /**
     * Cleared by the first addLayoutComponentId call so that every later heading block gets a top
     * margin.
     */
    private boolean _isFirstComponent = true;
    
    /**
     * Only the exact string "true" enables the adornment; a missing attribute (null) or "TRUE"
     * returns false.
     */
    public boolean canAdd(Element actionArguments) {
        
        String addAnnotations = actionArguments.attributeValue(_annotations);
        return "true".equals(addAnnotations);
    }

    /**
     * Any failure, including casts and null lookups on malformed JSON, is caught and rethrown as
     * an ActionException carrying only the localized message.
     */
    public void add(Document v5Report, Element actionArguments, String locale) throws ActionException {
        
        try
        {
            
            // Without an AnnotationsSpec child element the report is left unchanged.
            Element annotationsSpec = actionArguments.element(_AnnotationsSpec);
            if(annotationsSpec != null)
            {
                // parse the json string
                JSONObject jsonAnnotationsSpecification = (JSONObject)JSON.parse(annotationsSpec.getText());
                // The widgetAnnotations key must be present: if it is absent, get returns null and
                // size() throws, which surfaces as an ActionException.
                JSONArray widgetLevelAnnotationArray = (JSONArray)jsonAnnotationsSpecification.get("widgetAnnotations");
                
                if(widgetLevelAnnotationArray.size() > 0)
                {
                    // Returns null when the report has no layouts/layout/reportPages path, and the
                    // heading call below then fails on it.
                    Element parent = getAnnotationPageContents(v5Report.getRootElement(),locale);
                    
                    String title = RAPMessageManager.convert("RAP_REPORT_ANNOTATIONS_TITLE",locale);
                    addLayoutComponentId(parent, title);
                    // Widget annotations pass null context values, so no context title block is
                    // written; each array entry is rendered as a comment (author, timestamp,
                    // filter context, description).
                    addCellAnnotationsToAnnotationsPage("", null, widgetLevelAnnotationArray, parent, locale);
                    _isFirstComponent = false;
                }
                
                JSONArray jsonLayoutComponentCellAnnotations = (JSONArray)jsonAnnotationsSpecification.get("cellAnnotations");
                // Matching on local-name() lets the path find crosstabs and lists whether or not
                // the spec elements carry a namespace.
                List<Element> reportPageContents = XMLUtility.selectNodes(
                    v5Report,
                    "./*[local-name()='report']/*[local-name()='layouts']/*[local-name()='layout']/*[local-name()='reportPages']//*[local-name()='page']/*[local-name()='pageBody']//*[local-name()='contents']/*[local-name()='crosstab' or local-name()='list']");
                
                for(Element content : reportPageContents){
                    String contentName = content.getName();
                    if(!"crosstab".equals(contentName) && !"list".equals(contentName))
                        continue;
                    
                    // A component without a name attribute yields null here, and the equals call
                    // below then throws.
                    String reportLayoutComponentName = content.attributeValue("name");
                    
                    // Runs a linear search for the entry whose layoutComponentId equals this
                    // component's name; the break means only the first matching entry is used if
                    // the JSON repeats an id.
                    int numberOflayoutComponentCellAnnotations = jsonLayoutComponentCellAnnotations.size();
                    for(int index=0; index<numberOflayoutComponentCellAnnotations; index++)
                    {
                        JSONObject layoutComponentCellAnnotations  = (JSONObject)jsonLayoutComponentCellAnnotations.get(index);
                        String layoutComponentId = (String)layoutComponentCellAnnotations.get(_layoutComponentId);
                        if(reportLayoutComponentName.equals(layoutComponentId))
                        {
                            // The node is looked up again from the document by name before its
                            // annotations are written; when the lookup finds nothing, the entry is
                            // skipped.
                            Element layoutComponentNode = (Element)v5Report.selectSingleNode(V5X.selectByName(layoutComponentId));
                            if(layoutComponentNode != null)
                            {
                                // get cell annotations
                                JSONArray jsonCellAnnotations = (JSONArray)layoutComponentCellAnnotations.get(_cellAnnotations);
                                addLayoutComponentCellAnnotations(layoutComponentNode, jsonCellAnnotations, locale, layoutComponentId);
                            }
                            break;
                        }
                    }
                }
            }
        }
        catch ( Exception exception )
        {
            throw new ActionException( exception.getLocalizedMessage() );
        }
    }
    
    /**
     * Finds or creates the annotations page and returns its pageBody/contents element, or null
     * when there is no reportPages element. The parameter is the report root, so the path starts
     * at layouts. The first call creates a page carrying the RAP_COMMENT_PAGE XMLAttribute. Later
     * calls, one per matched component, find that page through the marker, so every heading and
     * comment lands on the same page.
     */
    private Element getAnnotationPageContents(Element v5Report, String locale)
    {
        Element annotationPageContents = null;
        Element reportPages = (Element)v5Report.selectSingleNode("./*[local-name()='layouts']/*[local-name()='layout']/*[local-name()='reportPages']");
        if(reportPages != null)
        {
            Element annotationsPage = (Element)reportPages.selectSingleNode(".//*[local-name()='page'][./*[local-name()='XMLAttributes']/*[local-name()='XMLAttribute'][@name='RAP_COMMENT_PAGE']]");
            if(annotationsPage == null)
            {
                // Add an annotations page
                annotationsPage = reportPages.addElement("page");
                // The page name is the localized RAP_ANNOTATIONS_PAGE_TITLE message.
                annotationsPage.addAttribute("name", RAPMessageManager.convert("RAP_ANNOTATIONS_PAGE_TITLE",locale));
                // This marker is what the predicate above matches; without it each call would
                // append another page.
                V5SpecHelper.setXMLAttribute(annotationsPage, "RAP_COMMENT_PAGE", "true", "no");
                Element pageBody = annotationsPage.addElement("pageBody");
                annotationPageContents =  pageBody.addElement("contents");
            }
            else
            {
                // For a page found by its marker, this returns null if the page lacks a direct
                // pageBody/contents child.
                annotationPageContents = (Element)annotationsPage.selectSingleNode(V5X.selectImmediateChildren("pageBody") + V5X.subselectImmediateChildren("contents"));
            }
        }
                
        return annotationPageContents;
    }
    
    /**
     * Writes a heading with the component id, then one detail section per cell annotation in array
     * order; each annotation's index is passed as a string id ("0", "1", ...). A null
     * cellAnnotations value throws on size().
     */
    private void addLayoutComponentCellAnnotations(Element layoutComponentNode,JSONArray jsonCellAnnotations, String locale, String layoutComponentId)
    {
        // get annotation page where the cell comments are added
        Element annotationPageContents = getAnnotationPageContents(layoutComponentNode.getDocument().getRootElement(), locale);
        
        
        if(annotationPageContents != null)
        {
            // add the list or crosstab id to the annotations
            addLayoutComponentId(annotationPageContents, layoutComponentId);
            
            int numberOfCellAnotations = jsonCellAnnotations.size();
            for(int index=0; index<numberOfCellAnotations; index++)
            {
                JSONObject cellAnnotation = (JSONObject)jsonCellAnnotations.get(index);
                addCellAnnotation(Integer.toString(index), annotationPageContents, layoutComponentNode, cellAnnotation, locale);
            }
        }
    }
    
    /**
     * Adds a string reportVariable named "annotations" plus the component name, for example
     * annotationsList1. That is the same name buildConditionalBlock writes as refVariable. It
     * holds one variableValue per cell annotation index and a reportExpression that
     * buildReportExpression assembles from all of them.
     */
    private void buildReportVariable(Element layoutComponentNode,JSONArray jsonCellAnnotations)
    {
        boolean isCrosstab = "crosstab".equals(layoutComponentNode.getName());
        
        // Expects the component to sit under a report element; a detached component makes report
        // null and the next line throws.
        Element report = (Element)layoutComponentNode.selectSingleNode(V5X.selectAncestors("report"));
        Element reportVariables = report.element("reportVariables");
        if(reportVariables == null)
        {
            // The reportVariables container is created once, but every call adds another
            // reportVariable element.
            reportVariables = report.addElement("reportVariables");
        }

        Element reportVariable = reportVariables.addElement("reportVariable");
        reportVariable.addAttribute("type","string");
        String layoutComponentNodeName = layoutComponentNode.attributeValue("name");
        reportVariable.addAttribute("name","annotations" + layoutComponentNodeName);
        
        Element variableValues = reportVariable.addElement("variableValues");
        StringBuffer reportExpression = new StringBuffer("");
        
        int numberOfCellAnotations = jsonCellAnnotations.size();
        for(int cellAnnotationIndex=0; cellAnnotationIndex<numberOfCellAnotations; cellAnnotationIndex++)
        {
            JSONObject cellAnnotation = (JSONObject)jsonCellAnnotations.get(cellAnnotationIndex);
            buildReportExpression(reportExpression, cellAnnotationIndex, cellAnnotation, isCrosstab);
            Element variableValue = variableValues.addElement("variableValue");
            // A value is added for every index, even one whose annotation has no query and adds no
            // branch, so values keep matching the annotation indices.
            variableValue.addAttribute("value",Integer.toString(cellAnnotationIndex));
        }
        
        Element reportExpressionNode = reportVariable.addElement("reportExpression");
        reportExpressionNode.setText(reportExpression.toString());
    }
    
    /**
     * Appends one branch per cell annotation to the shared expression. Example: query Q, index 0,
     * crosstab, context items Year (displayValue 2020, not a measure) and Revenue (measure)
     * produce if([Q].[Year] = '2020' and InScope([Q].[Revenue])) then"0".
     */
    private void buildReportExpression(StringBuffer reportExpression, int cellAnnotationIndex, JSONObject cellAnnotation, boolean isCrosstab)
    {
        
        String query = (String)cellAnnotation.get("query");
        // Annotations without a query contribute nothing. As a result the first annotation that
        // has one opens with "if" and every later one with "else if".
        if(query == null || query.length() <= 0)
            return;
        
        JSONArray contextValues = (JSONArray)cellAnnotation.get(_contextValues);
            
        // build context expression (when clause)
        if(reportExpression.length() == 0)
            reportExpression.append(_if);
        else
            reportExpression.append(_elseIf);

        reportExpression.append(conditionStartBracket);

        int numberOfContextItems = contextValues.size();
        String inScopeStr = "";
        StringBuffer contextExpression = new StringBuffer("");
        for(int contextItemIndex=0; contextItemIndex<numberOfContextItems; contextItemIndex++)
        {

            JSONObject contextItem = (JSONObject)contextValues.get(contextItemIndex);
            
            String refDataItem = (String)contextItem.get("refDataItem");
            Boolean isMeasure = (Boolean)contextItem.get(_isMeasure);
            // In a crosstab with more than one context item, a measure becomes an InScope test
            // rather than an equality; if several measures appear, the last one wins. In a list,
            // or with a single item, the measure is compared by value like the others.
            if(isMeasure && isCrosstab && numberOfContextItems > 1)
            {
                inScopeStr = expStartBracket + query + expEndBracket + expSeperator + expStartBracket + refDataItem + expEndBracket;
                continue;
            }
            if(contextExpression.length() != 0)
                contextExpression.append(space + and + space);
                
            String displayValue = (String)contextItem.get(_displayValue);

            contextExpression.append(expStartBracket + query + expEndBracket + expSeperator + expStartBracket + refDataItem + expEndBracket + space + equals + space);
            // Measure display values are written bare as numbers (for example [Q].[Revenue] =
            // 100), while others are wrapped in apostrophes.
            if(isMeasure)
                contextExpression.append(displayValue);
            else
                contextExpression.append(apos + displayValue + apos);
        }
        
        if(!"".equals(inScopeStr))
        {
            contextExpression.append(space + and + space + InScope + conditionStartBracket + inScopeStr + conditionEndBracket);
        }
        
        contextExpression.append(conditionEndBracket + space + then + quote + Integer.toString(cellAnnotationIndex) + quote);
        reportExpression.append(contextExpression);
    }
    
    /**
     * Reads the annotation's context items and comments and hands them to the annotations-page
     * writer; the component node is passed but not read here.
     */
    private void addCellAnnotation(
        String annotationId,
        Element annotationPageContents, 
        Element layoutComponentNode,
        JSONObject cellAnnotation, 
        String locale)
    {
        JSONArray contextValues = (JSONArray)cellAnnotation.get(_contextValues);
        JSONArray comments = (JSONArray)cellAnnotation.get(_comments);
        
        addCellAnnotationsToAnnotationsPage(annotationId, contextValues, comments, annotationPageContents, locale);
    }    
     
    /**
     * Chooses where the marker for one annotation goes, judged only by the first context item. For
     * a list with a column-title selection, it marks the column title. In a crosstab, a measure
     * alone marks the corner, a measure with other items marks the fact cell, and a non-measure
     * marks the element referencing that data item. Otherwise, in a list, it marks the body of the
     * column referencing the item.
     */
    private void addCellAnnotationIndicators(String annotationId, JSONArray contextValues, Element layoutComponentNode)
    {
        String layoutComponentType = layoutComponentNode.getName();
        JSONObject contextValue = (JSONObject)contextValues.get(0);
        String refDataItem = (String)contextValue.get("refDataItem");
        
        boolean isContextColumnTitle = isContextColumnTitleSelection(layoutComponentNode,contextValues);
        if("list".equals(layoutComponentType) && isContextColumnTitle)
        {
            addAnnotationIndicatorToListColumnTitle(annotationId, layoutComponentNode,contextValue);
        }
        else
        {
            
            // get context expression
            String targetXPath = "";
            if("crosstab".equals(layoutComponentType))
            {
                // fact cell/crosstab corner
                Boolean isMeasure = (Boolean)contextValue.get(_isMeasure);
                if(isMeasure)
                {
                    if(contextValues.size() == 1)
                        targetXPath = V5X.selectImmediateChildren("crosstabCorner") + V5X.subselectImmediateChildren("contents");
                    else
                        targetXPath = V5X.selectImmediateChildren("crosstabFactCell") + V5X.subselectImmediateChildren("contents");
                }
                else
                {
                    targetXPath = V5X.selectByRdi(refDataItem) + V5X.subselectImmediateChildren("contents");
                }
            }
            else if("list".equals(layoutComponentType))
            {
                targetXPath = V5X.selectImmediateChildren("listColumns") + V5X.subselectImmediateChildren("listColumn") + V5X.subselectImmediateChildren("listColumnBody") + "[" + V5X.selectByRdi(refDataItem) +  "]" +
                V5X.subselectImmediateChildren("contents");
            }
            
            // targetXPath stays empty for any other component type, so no marker is added; a path
            // matching nothing passes null, which buildConditionalBlock ignores.
            if(!targetXPath.equals(""))
                buildConditionalBlock(annotationId,layoutComponentNode, (Element)layoutComponentNode.selectSingleNode(targetXPath));
        }
    }
    
    /**
     * Picks the first column title whose descendants reference the data item and appends the
     * annotation id as a red, bold, 5pt superscript; nothing happens if no title matches.
     */
    private void addAnnotationIndicatorToListColumnTitle(String annotationId, Element layoutComponentNode, JSONObject contextValue)
    {
        String refDataItem = (String)contextValue.get("refDataItem");
        String targetXPath = "./*[local-name()='listColumns']/*[local-name()='listColumn']/*[local-name()='listColumnTitle'][.//*[@refDataItem="
        + V5X.safeValue(refDataItem) + "]]";
        Element listColumnTitle = (Element)layoutComponentNode.selectSingleNode(targetXPath);

        if(null != listColumnTitle)
        {
            V5TableHelper.addText(listColumnTitle, annotationId, CSSHelper.concat("font-weight:bold",
                CSSHelper.color("red"),"vertical-align:super",CSSHelper.fontSizePt(5)));
        }
    }
    
    /**
     * Returns true only for a component with listColumns and exactly one context item, when it has
     * more than one column or the item's refDataItem equals both its displayValue and useValue.
     * Example: a one-column list, item Name with display and use value Name gives true; display
     * value Smith gives false.
     */
    private boolean isContextColumnTitleSelection(Element layoutComponentNode, JSONArray contextValues)
    {
        Element listColumns = layoutComponentNode.element("listColumns");
        if(listColumns != null)
        {
            int numberOfContextValues = contextValues.size();
            if(numberOfContextValues == 1)
            {
                int numberOfColumns = listColumns.elements("listColumn").size();
                if(numberOfColumns > 1)
                    return true;
                
                JSONObject contextItem = (JSONObject)contextValues.get(0);
                String refDataItem = (String)contextItem.get("refDataItem");
                String displayValue = (String)contextItem.get(_displayValue);
                String useValue = (String)contextItem.get(_useValue);
                if(refDataItem.equals(displayValue) && refDataItem.equals(useValue))
                    return true;
            }
        }
        
        return false;
    }
    
    // Build Conditional Block
    private void buildConditionalBlock(String annotationId, Element layoutComponentNode, Element target)
    {
        if(target != null)
        {
            Element conditionalBlocks = target.element("conditionalBlocks");
            if(conditionalBlocks == null)
            {
                conditionalBlocks = target.addElement("conditionalBlocks");
                Element conditionalBlockDefaults = conditionalBlocks.addElement("conditionalBlockDefault");
                conditionalBlockDefaults.addElement("contents");
                V5TableHelper.addCSS(conditionalBlockDefaults, CSSHelper.concat("text-decoration:line-through", "display:inline"));
            }
            String layoutComponentNodeName = layoutComponentNode.attributeValue("name");
            // Annotations on the same target for the same component share one
            // conditionalBlockCases keyed by refVariable; one is created when the lookup finds
            // none.
            Element conditionalBlockCases = V5X.selectSingleNode(
                conditionalBlocks,
                "//V5X//CHILD", "conditionalBlockCases",
                "//V5X//ATTR", "refVariable", "annotations" + layoutComponentNodeName);
            if (conditionalBlockCases == null) {
                conditionalBlockCases = conditionalBlocks.addElement("conditionalBlockCases");
                conditionalBlockCases.addAttribute("refVariable", "annotations" + layoutComponentNodeName);
            }
            
            // Each annotation adds a case whose refVariableValue is its id, showing that id as a
            // bold red 5pt superscript.
            Element conditionalBlock = conditionalBlockCases.addElement("conditionalBlock");
            conditionalBlock.addAttribute("refVariableValue", annotationId);
            V5TableHelper.addCSS(conditionalBlock, CSSHelper.concat("font-weight:bold", CSSHelper.color("red"),
                "display:inline"));
            V5TableHelper.addText(conditionalBlock,annotationId, CSSHelper.concat("vertical-align:super",CSSHelper.fontSizePt(5)));
        }
    }
    
    private void addCellAnnotationsToAnnotationsPage(String annotationId, JSONArray contextValues,
        JSONArray comments, Element annotationPageContents, String locale)
    {
        addAnnotationDetailsTable(annotationPageContents,contextValues,comments,locale);
    }

    /**
     * Writes plain blocks, not a table: first an optional bold 10pt title from the context display
     * values, added only when context values are given. Then, for each comment in order, author
     * and timestamp, then filter context, then description. A null comments array throws on
     * size().
     */
    private void addAnnotationDetailsTable(Element parent,JSONArray contextValues,JSONArray comments, String locale) {
        
        if(contextValues != null)
        {
            StringBuffer title = new StringBuffer();
            addDisplayValuesToBuffer(title, contextValues," - ");
            Element block = parent.addElement("block");
            V5TableHelper.addText(block, title.toString(), CSSHelper.concat("font-weight:bold", CSSHelper.fontSizePt(10)));
            V5TableHelper.addCSS(block, "margin-top:6px");
        }
        
        int numberOfComments = comments.size();
        for(int index=0; index<numberOfComments; index++)
        {
            
            JSONObject jsonComment = (JSONObject)comments.get(index);
            
            addAuthorTimeStampRow(parent, jsonComment);
            
            addFilterContext(parent, jsonComment, locale);
            
            addDescriptionRow(parent, jsonComment);
        }
    }
    
    private void addAuthorTimeStampRow(Element parent,JSONObject jsonComment)
    {
        // The timestamp string is shown exactly as stored, with no formatting.
        String timeStamp = (String)jsonComment.get("timestamp");
        String author = (String)jsonComment.get("author");
        
        // Author in bold 10pt blue with a 6px gap above; the timestamp follows in its own 8pt grey
        // block with a 1px gap.
        Element block = parent.addElement("block");
        V5TableHelper.addText(block, author, CSSHelper.concat("font-weight:bold", CSSHelper.fontSizePt(10), CSSHelper.color("#0F64BE")));
        V5TableHelper.addCSS(block, "margin-top:6px");
        
        block = parent.addElement("block");
        V5TableHelper.addText(block, timeStamp, CSSHelper.concat(CSSHelper.fontSizePt(8), CSSHelper.color("#666666")));
        V5TableHelper.addCSS(block, "font-size:10pt;margin-top:1px");
    }
    
    private void addDescriptionRow(Element parent,JSONObject jsonComment)
    {
        // A missing description passes null text to addText.
        String description = (String)jsonComment.get("description");
        Element block = parent.addElement("block");
        V5TableHelper.addText(block, description, "font-size:10pt;line-height:13pt");        
        V5TableHelper.addCSS(block, "margin-top:2px");
    }
       

    
    /**
     * Joins non-measure display values in array order with the separator and appends the measure
     * value last. Only the last measure is kept, and it is appended only if a non-measure came
     * before it. Example: Year 2020, Revenue (measure), Region East with " - " gives "2020 - East
     * - Revenue"; a measure alone gives an empty title.
     */
    private void addDisplayValuesToBuffer(StringBuffer buffer, JSONArray contextValues, String seperator)
    {
        
        int numberOfItems = contextValues.size();
        String measureDisplayValue = null;
        for(int index=0; index<numberOfItems; index++)
        {
            JSONObject contextItem = (JSONObject)contextValues.get(index);
            Boolean isMeasure = (Boolean)contextItem.get(_isMeasure);
            if(!isMeasure)
            {
                if(buffer.length() != 0)
                    buffer.append(seperator);
                buffer.append((String)contextItem.get(_displayValue));
            }
            else
             measureDisplayValue = (String)contextItem.get(_displayValue);

        }
        if(measureDisplayValue != null && buffer.length() != 0)
        {
            buffer.append(seperator);
            buffer.append(measureDisplayValue);
        }
    }
    
    /**
     * Heading block in bold 12pt; the first heading written by this instance has no top margin and
     * each later one gets 18px.
     */
    private void addLayoutComponentId(Element parent, String id)
    {   
        Element block = parent.addElement("block");
        V5TableHelper.addText(block, id, "font-weight:bold;font-size:12pt;");
        
        if(_isFirstComponent)
            _isFirstComponent = false;
        else
            V5TableHelper.addCSS(block, "margin-top:18px");
    }
    
    /**
     * Runs only when the comment carries parameterValues or reportInfo. The label and an empty
     * contents block are added first, and addInfoBar may then add no table when it finds nothing
     * to show.
     */
    private void addFilterContext(Element parent,JSONObject jsonComment,String locale)
    {
        String parameterValues = (String)jsonComment.get("parameterValues");
        JSONObject reportInfo = (JSONObject)jsonComment.get("reportInfo");
        
        if(parameterValues != null || reportInfo != null)
        {
            Element block = parent.addElement("block");
            V5TableHelper.addText(block, "Filter Applied:", CSSHelper.color("#666666"));
            V5TableHelper.addCSS(block, "font-size:10pt;margin-top:2px");
            
            block = parent.addElement("block");
            Element contents = block.addElement("contents");
            // A new instance per comment keeps each comment's parsed parameter values, which
            // addInfoBar stores in the instance, apart from every other comment's.
            AnnotationInfoBarAdornment annoInfoBar = new AnnotationInfoBarAdornment();
            annoInfoBar.addInfoBar(contents, reportInfo, parameterValues, locale);
        }
    }
}
