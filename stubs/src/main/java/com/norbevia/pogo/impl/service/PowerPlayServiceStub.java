// Stand-in for the platform's PowerPlay service (…/powerPlayService/1): the report service stand-in's renderer and
// conversations under the PowerPlay namespace. It runs stored PowerPlay reports; one without a spec is shown as a crosstab
// of the members of the cube its name names, with a generated measure.
package com.norbevia.pogo.impl.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.norbevia.pogo.impl.service.ContentStore.CMObject;

public class PowerPlayServiceStub extends ReportServiceStub
{
    public static final String NS_POWERPLAY_SERVICE = "http://developer.norbevia.com/schemas/powerPlayService/1";

    /** The methods the viewer sends to PowerPlay: run, getParameters and those on a conversation. */
    private static final Set<String> METHODS = new HashSet<String>(Arrays.asList("run", "getParameters", "cancel", "release",
        "firstPage", "nextPage", "previousPage", "lastPage", "currentPage", "render", "forward", "back", "wait", "getOutput", "drill",
        "getContext", "lineage", "email", "save", "saveAs"));

    public PowerPlayServiceStub()
    {
        super();
    }

    public PowerPlayServiceStub(ContentStore store)
    {
        super(store);
    }

    protected String getServiceNamespace()
    {
        return NS_POWERPLAY_SERVICE;
    }

    protected String getServiceName()
    {
        return "PowerPlay service";
    }

    protected boolean answers(String method)
    {
        return METHODS.contains(method);
    }

    /** A crosstab of the root members of the cube the object names (rows) with a generated measure (Value). */
    protected String specificationWithout(CMObject object)
    {
        String cube = Expressions.join(Arrays.asList(object.getName(), object.getName(), object.getName()));
        Element report = DocumentHelper.createElement("report");
        report.addAttribute("name", object.getName());
        Element selection = report.addElement("queries").addElement("query").addAttribute("name", "Cube").addElement("selection");
        selection.addElement("dataItem").addAttribute("name", "Rows").addElement("expression").setText("members(" + cube + ")");
        selection.addElement("dataItem").addAttribute("name", "Value").addAttribute("aggregate", "total").addElement("expression")
            .setText(Expressions.join(Arrays.asList(object.getName(), "Measures", "Value")));
        Element contents = report.addElement("layouts").addElement("layout").addElement("reportPages").addElement("page")
            .addAttribute("name", "Page1").addElement("pageBody").addElement("contents");
        Element crosstab = contents.addElement("crosstab").addAttribute("name", "Crosstab1").addAttribute("refQuery", "Cube");
        crosstab.addElement("crosstabRows").addElement("crosstabNode").addElement("crosstabNodeMembers").addElement("crosstabNodeMember")
            .addAttribute("refDataItem", "Rows").addElement("contents").addElement("textItem").addElement("dataSource").addElement("memberCaption");
        crosstab.addElement("defaultMeasure").addAttribute("refDataItem", "Value");
        return report.asXML();
    }
}
