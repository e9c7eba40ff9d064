/*
 * Gathers request options from several sources (dotted name/value strings, existing Option arrays,
 * plain maps, drill XML and viewer config overrides) into one per-instance map of typed bibus
 * Option objects. A name such as "asynch.primaryWaitThreshold" is split at its first dot, and
 * reflection calls the public load<Group>Option method, here loadAsynchOption with
 * "primaryWaitThreshold". That method looks up a constructor Method in a static table built at
 * class load, and invokeConstructorMethod calls it to parse the value text into the typed option
 * and store it in m_options. Callers read the result through getOption, getOptions or toArray, and
 * reflective failures come back as NorbeviaViewerException.
 */
package com.norbevia.viewer.model;

import com.norbevia.developer.schemas.bibus._3.AsynchOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.ContentManagerCacheOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionInt;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionPropEnumArray;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionRefPropArray;
import com.norbevia.developer.schemas.bibus._3.ContentManagerQueryOptionString;
import com.norbevia.developer.schemas.bibus._3.ContextFormatEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ContextOptionFormat;
import com.norbevia.developer.schemas.bibus._3.ContextOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.ContextOptionType;
import com.norbevia.developer.schemas.bibus._3.ContextTypeEnum;
import com.norbevia.developer.schemas.bibus._3.DataEnum;
import com.norbevia.developer.schemas.bibus._3.DrillOptionEnum;
import com.norbevia.developer.schemas.bibus._3.DrillOptionParameterValues;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.GenericOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.GenericOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.GenericOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.MultilingualToken;
import com.norbevia.developer.schemas.bibus._3.NameValue;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.OutputEncapsulationEnum;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.PowerPlay8OptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.PowerPlay8OptionEnum;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.RefProp;
import com.norbevia.developer.schemas.bibus._3.ReportSaveAsEnum;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionEnum;
import com.norbevia.developer.schemas.bibus._3.ReportServiceQueryOptionSpecificationFormat;
import com.norbevia.developer.schemas.bibus._3.RunOptionAnyURI;
import com.norbevia.developer.schemas.bibus._3.RunOptionBoolean;
import com.norbevia.developer.schemas.bibus._3.RunOptionData;
import com.norbevia.developer.schemas.bibus._3.RunOptionEnum;
import com.norbevia.developer.schemas.bibus._3.RunOptionInt;
import com.norbevia.developer.schemas.bibus._3.RunOptionLanguageArray;
import com.norbevia.developer.schemas.bibus._3.RunOptionNameValueArray;
import com.norbevia.developer.schemas.bibus._3.RunOptionOutputEncapsulation;
import com.norbevia.developer.schemas.bibus._3.RunOptionSaveAs;
import com.norbevia.developer.schemas.bibus._3.RunOptionString;
import com.norbevia.developer.schemas.bibus._3.RunOptionStringArray;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SpecificationFormatEnum;
import com.norbevia.developer.schemas.bibus._3.SpecificationOptionEnum;
import com.norbevia.developer.schemas.bibus._3.SpecificationOptionXMLEncodedXML;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.controller.NorbeviaViewerException;
import com.norbevia.viewer.model.marshallers.OptionMarshaller;
import com.norbevia.viewer.utility.IPFLogger;
import com.norbevia.viewer.utility.XMLUtility;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * This is a class that parses options out of multiple sources consolidate them into
 * the correct bibus objects
 */
public class OptionManager
{
    /**
     * Per-instance store of collected options, keyed by option name: an enum's toString form, a
     * full option URI, or the name the marshaller reports. The new<...> constructors write here,
     * and so do addOption(String, Option), addOptions and clear. addOptions(HashMap) copies values
     * without a type check, so toArray's cast to Option relies on callers putting only Option
     * values in.
     */
    private HashMap m_options= new HashMap();
    
    /**
     * Static table shared by every instance, mapping a lookup key (an enum's getValue string, a
     * full option URI, a generic type key, or the PowerPlay value plus "_pp") to the public method
     * that builds that option. It is filled only by the static initializers below and only read
     * afterwards.
     */
    private static HashMap m_OptionsConstructors= new HashMap();
    
    /**
     * Runs once when the class loads, so every table entry exists before any instance dispatches.
     * Each initializer has its own try block, so a failed lookup in one group does not stop the
     * other groups from registering.
     */
    static
    {
        initializeAsynchOptionConstructors(OptionManager.class);
        initializeRunOptionConstructors(OptionManager.class);
        initializeContextOptionConstructors(OptionManager.class);
        initializeReportServiceQueryOptionConstructors(OptionManager.class);
        initializePowerPlay8OptionConstructor(OptionManager.class);
        initializeGenericOptionConstructor(OptionManager.class);
        initializeContentManagerQueryOptionConstructor(OptionManager.class);
    }
    
    /**
     * Registers constructors keyed by full URI for options that don't carry a dotted type prefix,
     * plus three fixed keys ("genericAnyURIOption", "genericBooleanOption",
     * "genericXMLEncodedXMLOption") that the loadGeneric<Type>Option methods use for any other
     * name. Each target takes (String, Object[]), so the option name reaches it as a plain string.
     */
    private static void initializeGenericOptionConstructor(Class classObject)
    {
        try
        {
            // Specifically handled options that don't follow the generic convention of generic<Type>Option
            m_OptionsConstructors.put("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts", classObject.getMethod("newGenericOptionBoolean", new Class[] {String.class, Object[].class}));
            // loadGenericOption sends the accessibilityFeatures URI to loadSystemOption, which
            // finds this entry by the full URI and builds a GenericOptionBoolean named with that
            // URI.
            m_OptionsConstructors.put("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures", classObject.getMethod("newGenericOptionBoolean", new Class[] {String.class, Object[].class}));
            // loadContentManagerCacheOption finds this entry by the cache enum's toString form.
            // The matching constructor wraps the value text in XmlEncodedXML.
            m_OptionsConstructors.put("http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context", classObject.getMethod("newGenericOptionXMLEncodedXML", new Class[] {String.class, Object[].class}));
            m_OptionsConstructors.put("http://developer.norbevia.com/ceba/constants/biDirectionalOptionEnum#biDirectionalFeaturesEnabled", classObject.getMethod("newGenericOptionBoolean", new Class[] {String.class, Object[].class}));
            
            // Specific types that are used for Generic options that don't have a specific enum value
            m_OptionsConstructors.put("genericAnyURIOption", classObject.getMethod("newGenericOptionAnyURI", new Class[] {String.class, Object[].class}));
            // A single Method object serves every name routed through loadGenericBooleanOption.
            // The option name travels as the first argument, not as part of the key.
            m_OptionsConstructors.put("genericBooleanOption", classObject.getMethod("newGenericOptionBoolean", new Class[] {String.class, Object[].class}));
            m_OptionsConstructors.put("genericXMLEncodedXMLOption", classObject.getMethod("newGenericOptionXMLEncodedXML", new Class[] {String.class, Object[].class}));
        }
        catch (Exception exception)
        {
            // A failed getMethod (for example a constructor renamed or given other parameter
            // types) ends up here. Entries put before the failing line stay registered and those
            // after it are missing, so their load methods later find a null Method and do nothing.
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeGenericOptionConstructor: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }
    
    /**
     * Registers ContentManagerQuery constructors keyed by enum value. Four integer-valued options
     * share newContentManagerQueryOptionInt, while properties and referenceProperties go to array
     * constructors that cast the whole value array.
     */
    private static void initializeContentManagerQueryOptionConstructor(Class classObject)
    {
        try
        {
            // The parameter types given to getMethod must exactly match the declared signature
            // (ContentManagerQueryOptionEnum, Object[]). Any other signature throws
            // NoSuchMethodException and is logged below.
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.maximumDataBytes.getValue(), classObject.getMethod("newContentManagerQueryOptionInt", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.maximumObjects.getValue(), classObject.getMethod("newContentManagerQueryOptionInt", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.permission.getValue(), classObject.getMethod("newContentManagerQueryOptionString", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            // The method name string is matched exactly against the declared method
            // newContentManagerQueryOptionProperies, spelling included, so renaming one without
            // the other breaks registration.
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.properties.getValue(), classObject.getMethod("newContentManagerQueryOptionProperies", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.referenceProperties.getValue(), classObject.getMethod("newContentManagerQueryOptionReferenceProperties", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.schemaInfo.getValue(), classObject.getMethod("newContentManagerQueryOptionBoolean", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.skipDataBytes.getValue(), classObject.getMethod("newContentManagerQueryOptionInt", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContentManagerQueryOptionEnum.skipObjects.getValue(), classObject.getMethod("newContentManagerQueryOptionInt", new Class[] {ContentManagerQueryOptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeContentManagerQueryOptionConstructor: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }
    
    /**
     * The PowerPlay entry is keyed with a "_pp" suffix on the enum value. loadPowerPlay8Option
     * looks the table up by the full incoming name, so callers must pass that suffixed form.
     */
    private static void initializePowerPlay8OptionConstructor(Class classObject)
    {
        try
        {
            // Example: for an incoming name "<value>_pp", loadPowerPlay8Option finds this Method
            // by the whole string and strips the suffix only to build the enum argument.
            m_OptionsConstructors.put(PowerPlay8OptionEnum.outputLocation.getValue()+"_pp", classObject.getMethod("newPowerPlay8OptionAnyURI", new Class[] {PowerPlay8OptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializePowerPlay8OptionConstructor: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }
    
    /**
     * Registers the three context option constructors. format and type parse the value through
     * their enum's fromString, and selection splits the value text at commas.
     */
    private static void initializeContextOptionConstructors(Class classObject)
    {
        try
        {
            m_OptionsConstructors.put(ContextOptionEnum.format.getValue(), classObject.getMethod("newContextOptionFormat",  new Class[] {ContextOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ContextOptionEnum.type.getValue(), classObject.getMethod("newContextOptionType", new Class[] {ContextOptionEnum.class, Object[].class}));
            // The selection constructor takes one comma-separated string in element 0, not one
            // array element per selection.
            m_OptionsConstructors.put(ContextOptionEnum.selection.getValue(), classObject.getMethod("newContextOptionSelection", new Class[] {ContextOptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeContextOptionConstructors: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }

    /**
     * Registers the asynchronous-request constructors. Both wait thresholds parse integers, and
     * attachmentEncoding maps its text through EncodingEnum.
     */
    private static void initializeAsynchOptionConstructors(Class classObject)
    {
        try
        {
            m_OptionsConstructors.put(AsynchOptionEnum.alwaysIncludePrimaryRequest.getValue(), classObject.getMethod("newAsynchOptionBoolean", new Class[] {AsynchOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(AsynchOptionEnum.attachmentEncoding.getValue(), classObject.getMethod("newAsynchOptionEncoding", new Class[] {AsynchOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(AsynchOptionEnum.primaryWaitThreshold.getValue(), classObject.getMethod("newAsynchOptionInt", new Class[] {AsynchOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(AsynchOptionEnum.secondaryWaitThreshold.getValue(), classObject.getMethod("newAsynchOptionInt", new Class[] {AsynchOptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeAsynchOptionConstructors: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }

    /**
     * Registers run-option constructors keyed by RunOptionEnum value, plus the drill "up" and
     * editSpecification entries. Those two are reached through loadDrillOption and
     * loadSpecificationOption, since their keys come from other enums.
     */
    private static void initializeRunOptionConstructors(Class classObject)
    {
        try
        {
            // Several boolean run options share newRunOptionBoolean. That method takes its name
            // from the enum argument, so one Method object serves them all.
            m_OptionsConstructors.put(RunOptionEnum.burst.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.continueConversation.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.credentialParameters.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.cssURL.getValue(), classObject.getMethod("newRunOptionAnyURI", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.data.getValue(), classObject.getMethod("newRunOptionData", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.layoutParameters.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.maximumValueCount.getValue(), classObject.getMethod("newRunOptionInt", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.metadataModel.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.outputEncapsulation.getValue(), classObject.getMethod("newRunOptionOutputEncapsulation", new Class[] {RunOptionEnum.class, Object[].class}));
            // outputFormat uses the string-array constructor, so every element of the value array
            // becomes one format entry. Passing a single string yields an array of length 1.
            m_OptionsConstructors.put(RunOptionEnum.outputFormat.getValue(), classObject.getMethod("newRunOptionStringArray", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.outputLocale.getValue(), classObject.getMethod("newRunOptionLanguageArray", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.outputPageDefinition.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.outputPageOrientation.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.outputLocation.getValue(), classObject.getMethod("newRunOptionAnyURI", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.print.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.printer.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.printerAddress.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.prompt.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.promptFormat.getValue(), classObject.getMethod("newRunOptionString", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.returnOutputWhenAvailable.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.returnSpecification.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            // saveAs expects element 0 to be an XML specification string, which newRunOptionSaveAs
            // parses into class, names and parent search path.
            m_OptionsConstructors.put(RunOptionEnum.saveAs.getValue(), classObject.getMethod("newRunOptionSaveAs", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.saveOutput.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.skipValueCount.getValue(), classObject.getMethod("newRunOptionInt", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.selectionBasedFeatures.getValue(), classObject.getMethod("newRunOptionBoolean", new Class[] {RunOptionEnum.class, Object[].class}));

            m_OptionsConstructors.put(RunOptionEnum.verticalElements.getValue(), classObject.getMethod("newRunOptionInt", new Class[] {RunOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(RunOptionEnum.xslURL.getValue(), classObject.getMethod("newRunOptionAnyURI", new Class[] {RunOptionEnum.class, Object[].class}));
            
            // Drill Options
            m_OptionsConstructors.put(DrillOptionEnum.up.getValue(), classObject.getMethod("newDrillOptionParameterValues", new Class[] {DrillOptionEnum.class, Object[].class}));

            // The table key is the SpecificationOptionEnum value, the same key that
            // loadSpecificationOption uses for its lookup.
            m_OptionsConstructors.put(SpecificationOptionEnum.editSpecification.getValue(), classObject.getMethod("newSpecificationOptionEditSpecification", new Class[] {SpecificationOptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeRunOptionConstructors: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }

    /**
     * Registers the report-service query constructors for specificationFormat, parsed through
     * SpecificationFormatEnum, and upgrade, parsed as boolean.
     */
    private static void initializeReportServiceQueryOptionConstructors(Class classObject)
    {
        try
        {
            m_OptionsConstructors.put(ReportServiceQueryOptionEnum.specificationFormat.getValue(), classObject.getMethod("newReportServiceQueryOptionSpecificationFormat", new Class[] {ReportServiceQueryOptionEnum.class, Object[].class}));
            m_OptionsConstructors.put(ReportServiceQueryOptionEnum.upgrade.getValue(), classObject.getMethod("newReportServiceQueryOptionBoolean", new Class[] {ReportServiceQueryOptionEnum.class, Object[].class}));
        }
        catch (Exception exception)
        {
            IPFLogger logger = IPFLogger.getInstance();
            logger.error("Caught exception in initializeRunOptionConstructors: " + exception.getMessage(), exception, OptionManager.class.getName());
        }
    }
    
    /**
     * Merges a plain map without replacing anything: a key is copied only when m_options has no
     * value for it, so values already collected take precedence. Keys must be Strings, or the cast
     * below throws ClassCastException.
     */
    public void addOptions(HashMap aOptions)
    {
        // A HashMap's values() view is never null, so in practice this returns early only for an
        // empty map.
        if (aOptions.values() == null||aOptions.values().isEmpty())
            return;
            
        Iterator keysIterator= aOptions.keySet().iterator();
        while (keysIterator.hasNext())
        {
            String sOption= (String)keysIterator.next();

            // The test uses get()==null, not containsKey, so an existing key mapped to null is
            // also replaced.
            if (m_options.get(sOption) == null)
                m_options.put(sOption, aOptions.get(sOption));
        }
    }
    
    /**
     * Adds ready-made Option objects, keyed by the name each one produces when marshalled. With
     * bOverwrite false, a name already present keeps its stored option. A marshalling failure
     * stops the loop with an exception, and options earlier in the array stay added.
     */
    public void addOptions(Option[] aOptions, boolean bOverwrite) throws NorbeviaViewerException
    {
        if (aOptions == null||aOptions.length<= 0)
            return;
            
        int numOptions= aOptions.length;
        for (int iIndex= 0; iIndex<numOptions; iIndex++)
        {
            // Use the marshaller to get the option info.
            Option option= aOptions[iIndex];
            // A fresh throwaway root element is used for each option, so the name query below can
            // only find the name of the option being handled.
            Element rootNode= DocumentHelper.createElement("root");
            OptionMarshaller marshaller= new OptionMarshaller(new Option[] { option });
            try
            {
                // The marshaller writes the option's XML under rootNode. The XPath after this then
                // reads the name from a child, its "item" child and that item's "name" child,
                // matched by local name so namespaces don't matter.
                marshaller.marshall(rootNode);
            }
            catch (Exception e)
            {
                // The original exception is kept as the cause, and its message becomes the viewer
                // exception's message.
                NorbeviaViewerException norbeviaViewerException= new NorbeviaViewerException(null, e.getMessage(), e);
                throw norbeviaViewerException;
            }
            
            // Get the name property of the new option.
            Element optionNameNode= (Element)rootNode.selectSingleNode("./*/*[local-name()='item']/*[local-name()='name']");
            // An option whose marshalled form has no item/name node is skipped silently and never
            // stored.
            if (optionNameNode == null)
                continue;
            String sOptionName= optionNameNode.getText();
            // Example: with "a" already stored, an incoming option named "a" is skipped when
            // bOverwrite is false and replaces the stored one when true.
            if (m_options.containsKey(sOptionName) && !bOverwrite)
                continue;
            m_options.put(sOptionName, option);
        }
    }
    
    /**
     * Wraps the single string in a one-element array, the shape every new<...> constructor reads
     * element 0 from.
     */
    public void addOption(String sOption, String sValue) throws NorbeviaViewerException
    {
        Object[] sValueAsArray= new Object[] {sValue};
        addOption (sOption, sValueAsArray);
    }
    
    /**
     * Wraps the Boolean in a one-element array and goes through the same dotted-name dispatch as
     * the string overload.
     */
    public void addOption(String sOption, Boolean bValue) throws NorbeviaViewerException
    {
        Object[] sValueAsArray= new Object[] {bValue};
        addOption (sOption, sValueAsArray);
    }
    
    /**
     * Entry point for dotted names: the part before the first dot picks the load method and the
     * rest is passed as that method's option name. A name with no dot is ignored without any
     * error.
     */
    public void addOption(String sOption, Object[] sValue) throws NorbeviaViewerException
    {
        String[] saOptionSpecification= sOption.split("\\.", 2);
        if (saOptionSpecification.length == 2)
        {
            String sOptionClass= saOptionSpecification[0];
            String sFirstChar= sOptionClass.substring(0, 1);
            String sUpperCaseChar= sFirstChar.toUpperCase();
            // Example: "run.outputFormat" gives class "run", "r" is replaced by "R", and the
            // result is "loadRunOption". "asynch" becomes "loadAsynchOption" in the same way.
            String sMethodName= "load"+sOptionClass.replaceFirst(sFirstChar, sUpperCaseChar)+"Option";

            try
            {
                // getMethod finds public methods only, so every load<Group>Option must stay public
                // with exactly (String, Object[]) parameters. An unknown group surfaces as
                // NoSuchMethodException inside the thrown NorbeviaViewerException. Errors from the
                // load method arrive wrapped in InvocationTargetException, kept as the cause.
                Method method= getClass().getMethod(sMethodName, new Class[] {String.class, Object[].class});
                // The value array is passed through unchanged, so its shape must suit the
                // constructor the load method finally calls.
                method.invoke(this, new Object[] {saOptionSpecification[1], sValue});
            }
            catch (Exception exception)
            {
                // Wrapping here catches both lookup errors and anything the load method throws, so
                // callers only see NorbeviaViewerException.
                NorbeviaViewerException norbeviaViewerException= new NorbeviaViewerException(null, exception.getMessage(), exception);
                throw norbeviaViewerException;
            }
        }
    }
    
    /**
     * Maps the text after "asynch." onto AsynchOptionEnum, then finds its constructor in the
     * static table by the enum's getValue string.
     */
    public void loadAsynchOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // Whatever fromString does with an unrecognised name happens here, before the table is
        // consulted.
        AsynchOptionEnum asynchOptionEnum= AsynchOptionEnum.fromString(sOptionEnum);
        if (!m_options.containsKey(asynchOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (asynchOptionEnum.getValue()), new Object[] {asynchOptionEnum, sOptionValue});
    }
    
    /**
     * Handles the generic group. Two full-URI names are routed straight to dedicated loaders; any
     * other name must have the form "<type>.<name>" and goes to loadGeneric<Type>Option.
     */
    public void loadGenericOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        if ("http://developer.norbevia.com/ceba/constants/contentManagerCacheOptionEnum#context".equals(sOptionEnum))
        {
         loadContentManagerCacheOption(sOptionEnum, sOptionValue);
         return;
        }
        else if ("http://developer.norbevia.com/ceba/constants/systemOptionEnum#accessibilityFeatures".equals(sOptionEnum))
        {
            loadSystemOption(sOptionEnum, sOptionValue);
            return;
        }
        // Example: "boolean.myOption" splits into "boolean" and "myOption", and the lines below
        // build "loadGenericBooleanOption", which is called with "myOption".
        String[] saOptionSpecification= sOptionEnum.split("\\.", 2);
        if (saOptionSpecification.length == 2)
        {
            String sOptionClass= saOptionSpecification[0];
            String sFirstChar= sOptionClass.substring(0, 1);
            String sUpperCaseChar= sFirstChar.toUpperCase();
            // The type part keeps its remaining case, so "XMLEncodedXML" maps to
            // loadGenericXMLEncodedXMLOption and "anyURI" to loadGenericAnyURIOption.
            String sMethodName= "loadGeneric"+sOptionClass.replaceFirst(sFirstChar, sUpperCaseChar)+"Option";

            try
            {
                Method method= getClass().getMethod(sMethodName, new Class[] {String.class, Object[].class});
                method.invoke(this, new Object[] {saOptionSpecification[1], sOptionValue});
            }
            catch (Exception exception)
            {
                NorbeviaViewerException norbeviaViewerException= new NorbeviaViewerException(null, exception.getMessage(), exception);
                throw norbeviaViewerException;
            }
        }
    }
    
    /**
     * Converts the URI through ContentManagerCacheOptionEnum and uses the enum's toString form
     * three ways: as the presence key, as the table key and as the option name handed to the
     * constructor.
     */
    public void loadContentManagerCacheOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // The table entry for this option was registered under the full context URI, so a
        // constructor is found only when this toString form equals that string. Otherwise the
        // lookup yields null and nothing is added.
        String sContentManagerCacheOptionEnum= ContentManagerCacheOptionEnum.fromString(sOptionEnum).toString();
        if (!m_options.containsKey(sContentManagerCacheOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (sContentManagerCacheOptionEnum), new Object[] {sContentManagerCacheOptionEnum, sOptionValue});
    }
    
    /**
     * Converts the name through ReportServiceQueryOptionEnum and finds its constructor in the
     * table by the enum's getValue string.
     */
    public void loadReportServiceQueryOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        ReportServiceQueryOptionEnum reportServiceQueryOptionEnum= ReportServiceQueryOptionEnum.fromString(sOptionEnum);
        if (!m_options.containsKey(reportServiceQueryOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (reportServiceQueryOptionEnum.getValue()), new Object[] {reportServiceQueryOptionEnum, sOptionValue});
    }
    
    /**
     * The incoming name carries a "_pp" suffix: the part before the underscore names the enum,
     * while the whole string is the table key.
     */
    public void loadPowerPlay8Option(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // This splits at every underscore, so exactly one underscore is needed. Any other count
        // leaves sActualOptionEnum empty, and fromString then receives "".
        String[] saOptionSpecification= sOptionEnum.split("\\_");
        String sActualOptionEnum= "";
        if (saOptionSpecification.length==2)
        {
            sActualOptionEnum= saOptionSpecification[0];
        }
        // Example: "<value>_pp" splits into "<value>" and "pp". The enum is built from "<value>",
        // and the table is looked up with "<value>_pp".
        PowerPlay8OptionEnum powerPlay8OptionEnum= PowerPlay8OptionEnum.fromString(sActualOptionEnum);
        if (!m_options.containsKey(powerPlay8OptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (sOptionEnum), new Object[] {powerPlay8OptionEnum, sOptionValue});
    }
    
    /**
     * Converts the name through ContentManagerQueryOptionEnum and finds its constructor in the
     * table by the enum's getValue string.
     */
    public void loadContentManagerQueryOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        ContentManagerQueryOptionEnum contentManagerQueryOptionEnum= ContentManagerQueryOptionEnum.fromString(sOptionEnum);
        if (!m_options.containsKey(contentManagerQueryOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (contentManagerQueryOptionEnum.getValue()), new Object[] {contentManagerQueryOptionEnum, sOptionValue});
    }

    /**
     * Builds an AsynchOptionBoolean from element 0 and stores it under the enum's toString form.
     */
    public void newAsynchOptionBoolean(AsynchOptionEnum asynchOptionEnum, Object[] sOptionValue)
    {
        AsynchOptionBoolean asynchOptionBoolean= new AsynchOptionBoolean();
        asynchOptionBoolean.setName(asynchOptionEnum);
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, or null,
        // gives false. The cast requires element 0 to be a String.
        asynchOptionBoolean.setValue(Boolean.valueOf((String)sOptionValue[0]));            
        m_options.put(asynchOptionEnum.toString(), asynchOptionBoolean);
    }
    
    /**
     * Parses element 0 as a decimal int and stores an AsynchOptionInt under the enum's toString
     * form.
     */
    public void newAsynchOptionInt(AsynchOptionEnum asynchOptionEnum, Object[] sOptionValue)
    {
        AsynchOptionInt asynchOptionInt= new AsynchOptionInt();
        asynchOptionInt.setName(asynchOptionEnum);
        // Example: "30" gives 30. Non-numeric text throws NumberFormatException, which
        // invokeConstructorMethod wraps in NorbeviaViewerException.
        asynchOptionInt.setValue(Integer.parseInt((String)sOptionValue[0]));   
        m_options.put(asynchOptionEnum.toString(), asynchOptionInt);
    }
    
    /**
     * Builds an AsynchOptionEncoding whose value comes from EncodingEnum.fromString applied to
     * element 0.
     */
    public void newAsynchOptionEncoding(AsynchOptionEnum asynchOptionEnum, Object[] sOptionValue)
    {
        String sEncodingEnumValue= (String)sOptionValue[0];
        AsynchOptionEncoding asynchOptionEncodingEnum= new AsynchOptionEncoding();
        asynchOptionEncodingEnum.setName(asynchOptionEnum);
        // The encoding text must be a name EncodingEnum.fromString accepts; this method passes it
        // on without checking it.
        EncodingEnum encodingEnum= EncodingEnum.fromString(sEncodingEnumValue);
        asynchOptionEncodingEnum.setValue(encodingEnum);            
        m_options.put(asynchOptionEnum.toString(), asynchOptionEncodingEnum);
    }

    /**
     * Converts the name after "run." through RunOptionEnum and calls the matching constructor from
     * the static table. RunOptionEnum values with no registered constructor get a null Method and
     * are skipped without error.
     */
    public void loadRunOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        String sRunOptionEnumValue= sOptionEnum;
        RunOptionEnum runOptionEnum= RunOptionEnum.fromString(sRunOptionEnumValue);
        if (!m_options.containsKey(runOptionEnum))
        {
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (runOptionEnum.getValue()), new Object[] {runOptionEnum, sOptionValue});
        }
    }
    
    // The flashCharts option is not loaded when its value is "false".
    public void loadSystemOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // The flashCharts check compares the exact string "false", so "FALSE" or a Boolean object
        // still goes on to be loaded. The array must have at least one element, or indexing it
        // throws.
        if ("http://developer.norbevia.com/ceba/constants/systemOptionEnum#flashCharts".equals(sOptionEnum) && "false".equals(sOptionValue[0]))
            return;
        // The presence key, the table key and the constructor's name argument are all the same
        // full URI, so an option already stored under that URI is left alone.
        if (!m_options.containsKey(sOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (sOptionEnum), new Object[] {sOptionEnum, sOptionValue});
    }
    
    /**
     *  Loads the generic AnyURI option
     *  @param sOptionEnum The name of the option
     *  @param sOptionValue The value of the option, must be an array of 1 Object
     */
    public void loadGenericAnyURIOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // The presence check and the stored key are the same name string, because
        // newGenericOptionAnyURI stores under the name it is given, so an existing entry is never
        // replaced here.
        if (!m_options.containsKey(sOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get ("genericAnyURIOption"), new Object[] {sOptionEnum, sOptionValue});
    }
    
    /**
     *  Loads the generic Boolean option
     *  @param sOptionEnum The name of the option
     *  @param sOptionValue The value of the option, must be an array of 1 Object
     */
    public void loadGenericBooleanOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // Same flow as the AnyURI loader. Only the fixed key "genericBooleanOption" differs,
        // selecting newGenericOptionBoolean.
        if (!m_options.containsKey(sOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get ("genericBooleanOption"), new Object[] {sOptionEnum, sOptionValue});
    }
    
    /**
     *  Loads the generic XmlEncodedXML option
     *  @param sOptionEnum The name of the option
     *  @param sOptionValue The value of the option, must be an array of 1 Object
     */
    public void loadGenericXMLEncodedXMLOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // Same flow again. The fixed key "genericXMLEncodedXMLOption" selects the constructor that
        // wraps the value text as XmlEncodedXML.
        if (!m_options.containsKey(sOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get ("genericXMLEncodedXMLOption"), new Object[] {sOptionEnum, sOptionValue});
    }
    
    /**
     *  Loads the BI Direction Options
     *  @param sOptionEnum The name of the option
     *  @param sOptionValue The value of the option, must be an array of 1 Object
     */
    public void loadBiDirectionalOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // The table is keyed by full URI here, so only the registered biDirectionalFeaturesEnabled
        // URI finds a constructor. Any other name finds null and is skipped.
        if (!m_options.containsKey(sOptionEnum))
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (sOptionEnum), new Object[] {sOptionEnum, sOptionValue});
    }

    /**
     * Builds a RunOptionBoolean from element 0 using Boolean.valueOf rules, so only "true" in any
     * case gives true, and stores it under the enum's toString form.
     */
    public void newRunOptionBoolean(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        RunOptionBoolean runOptionBoolean= new RunOptionBoolean();
        runOptionBoolean.setName(runOptionEnum);
        runOptionBoolean.setValue(Boolean.valueOf((String)sOptionValue[0]));            
        m_options.put(runOptionEnum.toString(), runOptionBoolean);
    }

    /**
     * Stores element 0 as the URI text unchanged and without validation, under the enum's toString
     * form.
     */
    public void newRunOptionAnyURI(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        String sRunOptionAnyURIValue= (String)sOptionValue[0];
        
        RunOptionAnyURI runOptionAnyURI= new RunOptionAnyURI();
        runOptionAnyURI.setName(runOptionEnum);
        runOptionAnyURI.setValue (sRunOptionAnyURIValue);
        m_options.put(runOptionEnum.toString(), runOptionAnyURI);
    }

    /**
     * Maps element 0 through DataEnum.fromString and stores the resulting RunOptionData.
     */
    public void newRunOptionData(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        String sRunOptionDataValue= (String)sOptionValue[0];
        RunOptionData runOptionData= new RunOptionData();
        runOptionData.setName(runOptionEnum);
        // The data text must be a name DataEnum.fromString accepts; this method does not check it.
        runOptionData.setValue(DataEnum.fromString(sRunOptionDataValue));            
        m_options.put(runOptionEnum.toString(), runOptionData);
    }

    /**
     * Constructs a new RunOptionStringArray
     *
     * @param runOptionEnum the RunOptionEnum for the required
	 *					    option type, must correspond to RunOptionStringArray.
     * @param sOptionValue the  Object[] option values for the required option type.
     */                                       
    public void newRunOptionStringArray(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
    	// Copies every element, not just element 0. Each element must be a String, or the copy
    	// throws ArrayStoreException. An empty input gives an empty format array.
    	String[] sRunOptionStringArrayValues = new String[sOptionValue.length];
    	System.arraycopy(sOptionValue, 0, sRunOptionStringArrayValues, 0, sOptionValue.length);
    
        RunOptionStringArray runOptionStringArray= new RunOptionStringArray();
        runOptionStringArray.setName(runOptionEnum);
        runOptionStringArray.setValue (sRunOptionStringArrayValues);
        m_options.put(runOptionEnum.toString(), runOptionStringArray);
    }

    /**
     * Parses element 0 with Integer.parseInt; for example "100" gives 100. Non-numeric text fails
     * with NumberFormatException, which is wrapped by the caller.
     */
    public void newRunOptionInt(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        RunOptionInt runOptionInt= new RunOptionInt();
        runOptionInt.setName(runOptionEnum);
        runOptionInt.setValue(Integer.parseInt((String)sOptionValue[0]));            
        m_options.put(runOptionEnum.toString(), runOptionInt);
    }

    /**
     * Stores element 0 as plain text under the enum's toString form. Any further elements of the
     * array are ignored.
     */
    public void newRunOptionString(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        String sRunOptionStringValue= (String)sOptionValue[0];
        
        RunOptionString runOptionString= new RunOptionString();
        runOptionString.setName(runOptionEnum);
        runOptionString.setValue(sRunOptionStringValue);
        m_options.put(runOptionEnum.toString(), runOptionString);
    }
    
    /**
     * Maps element 0 through OutputEncapsulationEnum before storing, so the text must name one of
     * that enum's values.
     */
    public void newRunOptionOutputEncapsulation(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        String sRunOptionStringValue= (String)sOptionValue[0];
        
        RunOptionOutputEncapsulation runOptionOutputEncapsulation= new RunOptionOutputEncapsulation();
        runOptionOutputEncapsulation.setName(runOptionEnum);
        runOptionOutputEncapsulation.setValue (OutputEncapsulationEnum.fromString(sRunOptionStringValue));
        m_options.put(runOptionEnum.toString(), runOptionOutputEncapsulation);
    }
    
    /**
     * Copies the whole value array into a String[] of locale codes, one entry per element.
     * Non-String elements make the copy throw ArrayStoreException.
     */
    public void newRunOptionLanguageArray(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
        String[] sRunOptionLanguageArrayValues = new String[sOptionValue.length];
        System.arraycopy(sOptionValue, 0, sRunOptionLanguageArrayValues, 0, sOptionValue.length);
        
        RunOptionLanguageArray runOptionLanguageArray=new RunOptionLanguageArray();
        runOptionLanguageArray.setName (runOptionEnum);
        runOptionLanguageArray.setValue (sRunOptionLanguageArrayValues);
        m_options.put(runOptionEnum.toString(), runOptionLanguageArray);
    }

    /**
     * Converts the name after "context." through ContextOptionEnum and calls the format, type or
     * selection constructor registered under its getValue string.
     */
    public void loadContextOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        String sContextOptionEnumValue= sOptionEnum;
        ContextOptionEnum contextOptionEnum= ContextOptionEnum.fromString(sContextOptionEnumValue);
        if (!m_options.containsKey(contextOptionEnum))
        {
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (contextOptionEnum.getValue()), new Object[] {contextOptionEnum, sOptionValue});
        }
    }

    /**
     * Parses element 0 as an XML document whose root has children objectClass, objectNames
     * (holding objectName entries, each with locale and value children) and parentSearchPath.
     * Every failure, including a missing element, is rethrown with an "invalid specification"
     * message.
     */
    public void newRunOptionSaveAs(RunOptionEnum runOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException 
    {
        try
        {
            RunOptionSaveAs runOptionSaveAs= new RunOptionSaveAs();
            // The name is always set to RunOptionEnum.saveAs, while the map key comes from the
            // runOptionEnum argument.
            runOptionSaveAs.setName(RunOptionEnum.saveAs);
            
            String sOptionSpecification= (String)sOptionValue[0];
            // A malformed XML string fails here. A missing child element gives null, and the
            // getText call on it throws; both are caught and wrapped below.
            Document document=XMLUtility.createXMLDocument(sOptionSpecification);
            Element root= document.getRootElement();
            Element objectClass = root.element("objectClass");
            runOptionSaveAs.setObjectClass (ReportSaveAsEnum.fromString(objectClass.getText()));
            Element objectNames = root.element("objectNames");
            // Each objectName becomes one MultilingualToken, in document order. Zero objectName
            // entries give an empty name array.
            List objectNamesList = objectNames.elements("objectName");
            int listSize = objectNamesList.size();
            MultilingualToken[] saveAsNames = new MultilingualToken[listSize];            
            for (int index = 0;index<listSize;index++)
            {
                Element objectName = (Element)objectNamesList.get(index);
                Element local = objectName.element("locale");
                Element value = objectName.element("value");
                
                saveAsNames[index]=new MultilingualToken();
                // The locale text is trimmed but the name value is kept as written, so spaces
                // around a name are preserved.
                saveAsNames[index].setLocale (local.getText().trim());
                saveAsNames[index].setValue (value.getText());
            }
            
            runOptionSaveAs.setObjectName(saveAsNames);   
            
            Element parentSearchPath = root.element("parentSearchPath");
            
            // The parent search path text is stored verbatim, without checking it.
            runOptionSaveAs.setParentSearchPath(parentSearchPath.getText());
                                    
            m_options.put(runOptionEnum.toString(), runOptionSaveAs);
        }
        catch (Exception exception)
        {
            // Parse errors and missing-element failures both end up here, with the original
            // exception kept as the cause.
            NorbeviaViewerException norbeviaViewerException = new NorbeviaViewerException(null, "An invalid specification was provided - " + exception.getMessage(), exception);
            throw norbeviaViewerException;
        }
    }
       
    /**
     * Copies the array into a NameValue[], so every element must already be a NameValue, or the
     * copy throws ArrayStoreException.
     */
    public void newRunOptionNameValueArray(RunOptionEnum runOptionEnum, Object[] sOptionValue)
    {
    	NameValue[] nameValueArray = new NameValue[sOptionValue.length];
    	System.arraycopy(sOptionValue, 0, nameValueArray, 0, sOptionValue.length);
    	
        RunOptionNameValueArray runOptionNameValueArray= new RunOptionNameValueArray();
        runOptionNameValueArray.setName(runOptionEnum);
        runOptionNameValueArray.setValue(nameValueArray);
        m_options.put(runOptionEnum.toString(), runOptionNameValueArray);
    }
    
    /**
     * Maps element 0 through ContextFormatEnum and stores a ContextOptionFormat under the enum's
     * toString form.
     */
    public void newContextOptionFormat(ContextOptionEnum contextOptionEnum, Object[] sOptionValue)
    {
        String sContextFormatValue= (String)sOptionValue[0];
        ContextOptionFormat contextOptionFormat= new ContextOptionFormat();
        contextOptionFormat.setName(contextOptionEnum);
        contextOptionFormat.setValue(ContextFormatEnum.fromString(sContextFormatValue));
        m_options.put(contextOptionEnum.toString(), contextOptionFormat);
    }

    /**
     * Maps element 0 through ContextTypeEnum and stores a ContextOptionType under the enum's
     * toString form.
     */
    public void newContextOptionType(ContextOptionEnum contextOptionEnum, Object[] sOptionValue)
    {
        String sContextOptionTypeValue= (String)sOptionValue[0];
        ContextOptionType contextOptionType= new ContextOptionType();
        contextOptionType.setName(contextOptionEnum);
        contextOptionType.setValue(ContextTypeEnum.fromString(sContextOptionTypeValue));
        m_options.put(contextOptionEnum.toString(), contextOptionType);
    }

    /**
     * Turns one comma-separated string into a string array option, stored under the enum's
     * toString form.
     */
    public void newContextOptionSelection(ContextOptionEnum contextOptionEnum, Object[] sOptionValue)
    {
        // Example: "a,b,c" gives three entries and "a,,b" gives "a", "" and "b". Trailing empty
        // parts are dropped by String.split, so "a,b," gives two entries.
        String[] sContextOptionSelectionValue= ((String)sOptionValue[0]).split(",");
        ContextOptionStringArray contextOptionStringArray= new ContextOptionStringArray();
        contextOptionStringArray.setName(contextOptionEnum);
        contextOptionStringArray.setValue (sContextOptionSelectionValue);
        m_options.put(contextOptionEnum.toString(), contextOptionStringArray);
    }
    
    /**
     * Stores element 0 as URI text on a PowerPlay8OptionAnyURI. The map key is the enum's toString
     * form, not the "_pp" table key.
     */
    public void newPowerPlay8OptionAnyURI(PowerPlay8OptionEnum powerPlay8OptionEnum, Object[] sOptionValue)
    {
        String sPowerPlay8OptionAnyURIValue= (String)sOptionValue[0];
        
        PowerPlay8OptionAnyURI powerPlay8OptionAnyURI= new PowerPlay8OptionAnyURI();
        powerPlay8OptionAnyURI.setName(powerPlay8OptionEnum);
        powerPlay8OptionAnyURI.setValue (sPowerPlay8OptionAnyURIValue);
        m_options.put(powerPlay8OptionEnum.toString(), powerPlay8OptionAnyURI);
    }

    /**
     * Shared by the fixed system URIs, the bi-directional URI and generic boolean names. The given
     * name string becomes both the option name and the map key.
     */
    public void newGenericOptionBoolean(String systemOptionName, Object[] sOptionValue)
    {
        GenericOptionBoolean genericOptionBoolean= new GenericOptionBoolean();
        genericOptionBoolean.setName(systemOptionName);
        genericOptionBoolean.setValue(Boolean.valueOf((String)sOptionValue[0]));            
        m_options.put(systemOptionName, genericOptionBoolean);
    }
    
    /**
     * Wraps element 0 in XmlEncodedXML as given, without parsing it, and stores it under the
     * supplied name.
     */
    public void newGenericOptionXMLEncodedXML(String optionName, Object[] sOptionValue)
    {
        GenericOptionXMLEncodedXML genericOptionXMLEncodedXML= new GenericOptionXMLEncodedXML();
        genericOptionXMLEncodedXML.setName(optionName);
        // The text is passed to XmlEncodedXML unchanged, so any XML encoding must already be
        // present in the value.
        genericOptionXMLEncodedXML.setValue(new XmlEncodedXML((String)sOptionValue[0]));            
        m_options.put(optionName, genericOptionXMLEncodedXML);
    }
    
    /**
     * Stores element 0 as URI text under the supplied name, which is also the option's name.
     */
    public void newGenericOptionAnyURI(String optionName, Object[] sOptionValue)
    {
        GenericOptionAnyURI genericOptionAnyURI= new GenericOptionAnyURI();
        genericOptionAnyURI.setName(optionName);
        genericOptionAnyURI.setValue((String)sOptionValue[0]);            
        m_options.put(optionName, genericOptionAnyURI);
    }

    /**
     * Common invoker for every table lookup. A null Method, meaning no constructor is registered
     * for that key, returns without doing anything, so unknown options are dropped without error.
     */
    public void invokeConstructorMethod(Method constructorMethod, Object[] arguments) throws NorbeviaViewerException
    {
        if (constructorMethod != null)
        {
            try
            {
                // The constructors are instance methods that write into this object's m_options,
                // which is why they are invoked on this.
                constructorMethod.invoke(this, arguments);
            }
            catch (Exception exception)
            {
                // Reflective errors, and exceptions thrown inside a constructor (which reach here
                // inside InvocationTargetException), are rethrown with the cause attached.
                NorbeviaViewerException norbeviaViewerException= new NorbeviaViewerException(null, exception.getMessage(), exception);
                throw norbeviaViewerException;            
            }
        }
    }
    
    /**
     * Returns the live map itself, not a copy, so changes made through it change this manager's
     * options.
     */
    public HashMap getOptions()
    {
        return m_options;
    }
    /**
     * Gets a single option from this manager.
     * @param sOptionName Name of option to get
     * @return Option requested or null if not found
     */
    public Option getOption(String sOptionName)
    {
        // The cast expects an Option value; a value of another type added through
        // addOptions(HashMap) would throw ClassCastException here.
        return (Option)m_options.get(sOptionName);
    }
    
    /**
     * Add the specified Option to the options map/array
     */
    public void addOption(String sOptionName, Option option)
    {
        // Stores unconditionally, replacing any option already kept under that name.
        m_options.put(sOptionName, option);        
    }
    
    /**
     * Empties this instance's options only. The static constructor table is left intact.
     */
    public void clear()
    {
        m_options.clear();
    }

    /**
     * Snapshots the stored options into an array in HashMap iteration order, which is not the
     * order they were added.
     */
    public Option[] toArray()
    {
        HashMap optionsMap = getOptions();
        int iLength = optionsMap.size();
    
        Option[] options = new Option[iLength];
    
        // Every value is cast to Option, so the map must hold only Option objects for this loop to
        // complete.
        Iterator optionsIterator = optionsMap.values().iterator();
    
        for (int iCurrentParameterIndex = 0; iCurrentParameterIndex < iLength; iCurrentParameterIndex++)
        {
                Option option = (Option)optionsIterator.next();
                options[iCurrentParameterIndex] = option;
        }
        return options;
    }
    
    // Drill Option Methods
    public void loadDrillOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // Converts the name after "drill." through DrillOptionEnum. Only "up" has a registered
        // constructor, so other values find null and are skipped.
        DrillOptionEnum drillOptionEnum= DrillOptionEnum.fromString(sOptionEnum);
        if (!m_options.containsKey(drillOptionEnum))
        {
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (drillOptionEnum.getValue()), new Object[] {drillOptionEnum, sOptionValue});
        }
    }
    
    /**
     * Builds a drill option from XML: each DrillGroup child with both a DataItem and a MUN child
     * becomes an inclusive parameter value, using the DataItem text as the name and the MUN text
     * as the use value. The result replaces any option stored under the same name.
     */
    public void addDrillOption(String sDrillOptionName, Element drillParameters, String sDrillRefQuery)
    {
       DrillOptionParameterValues drillOption = new DrillOptionParameterValues();
       drillOption.setName(DrillOptionEnum.fromString(sDrillOptionName));
       // dom4j returns a list of DrillGroup children, empty when there are none, which gives an
       // option with an empty parameter array.
       List drillOptionParametersList = drillParameters.elements("DrillGroup");
       if (drillOptionParametersList != null)
       {
          int iListSize = drillOptionParametersList.size();         
          ParameterValue[] drillOptionParameterValues = new ParameterValue[iListSize]; 
          for (int iIndex=0;iIndex<iListSize;iIndex++)
          {
             Element drillGroup = (Element)drillOptionParametersList.get(iIndex);
             Element dataItem = drillGroup.element("DataItem");
             Element mun = drillGroup.element("MUN");
             // A group missing DataItem or MUN is skipped but keeps its index, so that slot of the
             // array stays null.
             if (dataItem != null && mun != null)
             {
                ParameterValue parameterValue = new ParameterValue();
                parameterValue.setName(dataItem.getText());
                SimpleParmValueItem simpleParmValueItem = new SimpleParmValueItem();
                simpleParmValueItem.setInclusive(true);
                simpleParmValueItem.setUse(mun.getText());
                // sDrillRefQuery must not be null because length() is called on it. An empty
                // string leaves the display value unset.
                if (sDrillRefQuery.length()!=0)
                    simpleParmValueItem.setDisplay(sDrillRefQuery);
                parameterValue.setValue (new SimpleParmValueItem[] {simpleParmValueItem});
                // Example: with two DrillGroups where only the second is complete, the array holds
                // null and then one ParameterValue.
                drillOptionParameterValues[iIndex]= parameterValue;
             }
          }
          drillOption.setValue(drillOptionParameterValues);
          // Goes through addOption(String, Option), so the option is stored under its name's
          // toString form and replaces any earlier one.
          addOption(drillOption.getName().toString(), drillOption);
       }
    }
    
    /**
     * Builds a single non-inclusive drill parameter whose use value is element 0. The
     * ParameterValue is given no name.
     */
    public void newDrillOptionParameterValues(DrillOptionEnum drillOptionEnum, Object[] sOptionValue)
    {
        DrillOptionParameterValues drillOptionParameterValue= new DrillOptionParameterValues();
        drillOptionParameterValue.setName(drillOptionEnum);
        ParameterValue parameterValue = new ParameterValue();
        SimpleParmValueItem simpleParmValueItem = new SimpleParmValueItem();
        // Unlike addDrillOption, which marks its values inclusive, this path sets inclusive to
        // false.
        simpleParmValueItem.setInclusive(false);
        simpleParmValueItem.setUse((String)sOptionValue[0]);
        parameterValue.setValue (new ParmValueItem[] {simpleParmValueItem});
        drillOptionParameterValue.setValue (new ParameterValue[] {parameterValue});
        m_options.put(drillOptionEnum.toString(), drillOptionParameterValue);
    }

    // Specification Options.
    
    public void loadSpecificationOption(String sOptionEnum, Object[] sOptionValue) throws NorbeviaViewerException
    {
        // Converts the name after "specification." through SpecificationOptionEnum and calls the
        // constructor registered under its getValue string.
        SpecificationOptionEnum specificationOptionEnum= SpecificationOptionEnum.fromString(sOptionEnum);
        if (!m_options.containsKey(specificationOptionEnum))
        {
            invokeConstructorMethod ((Method)m_OptionsConstructors.get (specificationOptionEnum.getValue()), new Object[] {specificationOptionEnum, sOptionValue});
        }
    }

    /**
     * Wraps element 0 as XmlEncodedXML and stores it under the enum's toString form, without
     * parsing the specification text.
     */
    public void newSpecificationOptionEditSpecification(SpecificationOptionEnum specificationOptionEnum, Object[] sOptionValue)
    {
        SpecificationOptionXMLEncodedXML specificationOptionXMLEncodedXML= new SpecificationOptionXMLEncodedXML();
        specificationOptionXMLEncodedXML.setName(specificationOptionEnum);
        specificationOptionXMLEncodedXML.setValue(new XmlEncodedXML((String)sOptionValue[0]));            
        m_options.put(specificationOptionEnum.toString(), specificationOptionXMLEncodedXML);
    }

    /**
     * Maps element 0 through SpecificationFormatEnum and stores a
     * ReportServiceQueryOptionSpecificationFormat under the enum's toString form.
     */
    public void newReportServiceQueryOptionSpecificationFormat(ReportServiceQueryOptionEnum rsqOptionEnum, Object[] sOptionValue)
    {
        String sSpecificationFormatEnumValue= (String)sOptionValue[0];
        ReportServiceQueryOptionSpecificationFormat reportServiceQueryOptionSpecificationFormat= new ReportServiceQueryOptionSpecificationFormat();
        reportServiceQueryOptionSpecificationFormat.setName(rsqOptionEnum);
        // The format text must be accepted by SpecificationFormatEnum.fromString; this method does
        // not check it.
        SpecificationFormatEnum specificationFormatEnum= SpecificationFormatEnum.fromString(sSpecificationFormatEnumValue);
        reportServiceQueryOptionSpecificationFormat.setValue(specificationFormatEnum);
        m_options.put(rsqOptionEnum.toString(), reportServiceQueryOptionSpecificationFormat);
    }

    /**
     * Parses element 0 with Boolean.valueOf rules, so only "true" in any case gives true.
     */
    public void newReportServiceQueryOptionBoolean(ReportServiceQueryOptionEnum rsqOptionEnum, Object[] sOptionValue)
    {
        ReportServiceQueryOptionBoolean reportServiceQueryOptionBoolean= new ReportServiceQueryOptionBoolean();
        reportServiceQueryOptionBoolean.setName(rsqOptionEnum);
        reportServiceQueryOptionBoolean.setValue(Boolean.valueOf((String)sOptionValue[0]));            
        m_options.put(rsqOptionEnum.toString(), reportServiceQueryOptionBoolean);
    }


    /**
     * Shared by the max/skip count options. Element 0 must be decimal integer text; for example
     * "500" gives 500.
     */
    public void newContentManagerQueryOptionInt(ContentManagerQueryOptionEnum contentManagerQueryOptionEnum, Object[] sOptionValue)
    {
        ContentManagerQueryOptionInt contentManagerQueryOptionInt= new ContentManagerQueryOptionInt();
        contentManagerQueryOptionInt.setName(contentManagerQueryOptionEnum);
        // A value outside int range or non-numeric text throws NumberFormatException, which the
        // invoker wraps.
        contentManagerQueryOptionInt.setValue(Integer.parseInt((String)sOptionValue[0]));   
        m_options.put(contentManagerQueryOptionEnum.toString(), contentManagerQueryOptionInt);
    }

    /**
     * Builds a ContentManagerQueryOptionBoolean from element 0; text other than "true" in any case
     * gives false.
     */
    public void newContentManagerQueryOptionBoolean(ContentManagerQueryOptionEnum contentManagerQueryOptionEnum, Object[] sOptionValue)
    {
        ContentManagerQueryOptionBoolean contentManagerQueryOptionBoolean= new ContentManagerQueryOptionBoolean();
        contentManagerQueryOptionBoolean.setName(contentManagerQueryOptionEnum);
        contentManagerQueryOptionBoolean.setValue(Boolean.valueOf((String)sOptionValue[0]));            
        m_options.put(contentManagerQueryOptionEnum.toString(), contentManagerQueryOptionBoolean);
    }

    /**
     * Stores element 0 as the string value. Any further elements are ignored.
     */
    public void newContentManagerQueryOptionString(ContentManagerQueryOptionEnum contentManagerQueryOptionEnum, Object[] sOptionValue)
    {
        ContentManagerQueryOptionString contentManagerQueryOptionString= new ContentManagerQueryOptionString();
        contentManagerQueryOptionString.setName(contentManagerQueryOptionEnum);
        contentManagerQueryOptionString.setValue ((String)sOptionValue[0]);
        m_options.put(contentManagerQueryOptionEnum.toString(), contentManagerQueryOptionString);
    }

    /**
     * Uses the whole argument array as the property list, so the caller must pass an array whose
     * runtime type is PropEnum[]. A plain Object[] fails the cast.
     */
    public void newContentManagerQueryOptionProperies(ContentManagerQueryOptionEnum contentManagerQueryOptionEnum, Object[] sOptionValue)
    {
        ContentManagerQueryOptionPropEnumArray contentManagerQueryOptionPropEnumArray= new ContentManagerQueryOptionPropEnumArray();
        contentManagerQueryOptionPropEnumArray.setName(contentManagerQueryOptionEnum);
        // No copy is made, so the stored option refers to the caller's array.
        contentManagerQueryOptionPropEnumArray.setValue ((PropEnum[]) sOptionValue);
        m_options.put(contentManagerQueryOptionEnum.toString(), contentManagerQueryOptionPropEnumArray);
    }

    /**
     * Like the properties constructor, but the argument array must be a RefProp[] at runtime.
     */
    public void newContentManagerQueryOptionReferenceProperties(ContentManagerQueryOptionEnum contentManagerQueryOptionEnum, Object[] sOptionValue)
    {
        ContentManagerQueryOptionRefPropArray contentManagerQueryOptionRefPropArray= new ContentManagerQueryOptionRefPropArray();
        contentManagerQueryOptionRefPropArray.setName(contentManagerQueryOptionEnum);
        // The caller's array is stored as is, without copying.
        contentManagerQueryOptionRefPropArray.setValue ((RefProp[]) sOptionValue);
        m_options.put(contentManagerQueryOptionEnum.toString(), contentManagerQueryOptionRefPropArray);
    }
    
    /**
     * Function to consolidate logic for setting primary wait threshold
     * @param primaryWait Value to set, can be null
     * @param onlySetIfMissing If true then if the option manager already
     * has a primary wait threshold just use that.
     * @throws NorbeviaViewerException
     */
    public void setPrimaryWaitThreshold(String primaryWait, boolean onlySetIfMissing) throws NorbeviaViewerException {
        // The first name is a viewer config property and the second the dotted option name that
        // dispatches to loadAsynchOption.
        addOptionWithConfigValueOverride("ViewerPrimaryWaitThreshold", 
                                         "asynch.primaryWaitThreshold", 
                                         primaryWait, onlySetIfMissing);
    }
    
    /**
     * Same as calling the two-argument form with onlySetIfMissing false, so a non-null value is
     * always passed on to addOption.
     */
    public void setPrimaryWaitThreshold(String primaryWait) throws NorbeviaViewerException{
        addOptionWithConfigValueOverride("ViewerPrimaryWaitThreshold", 
                "asynch.primaryWaitThreshold", 
                primaryWait, false);
    }
    
    /**
     * Function to consolidate logic for setting secondary wait threshold
     * @param secondaryWait Value to set, can be null
     * @param onlySetIfMissing If true then if the option manager already
     * has a secondary wait threshold just use that.
     * @throws NorbeviaViewerException
     */
    public void setSecondaryWaitThreshold(String secondaryWait, boolean onlySetIfMissing) throws NorbeviaViewerException {
        // Reads the secondary threshold override from config under "ViewerSecondaryWaitThreshold",
        // otherwise uses the supplied value.
        addOptionWithConfigValueOverride("ViewerSecondaryWaitThreshold", 
                                         "asynch.secondaryWaitThreshold", 
                                         secondaryWait, onlySetIfMissing);
    }

    /**
     * Calls the shared helper with onlySetIfMissing false, so a non-null value is always passed
     * on.
     */
    public void setSecondaryWaitThreshold(String secondaryWait) throws NorbeviaViewerException {
        addOptionWithConfigValueOverride("ViewerSecondaryWaitThreshold", 
                                         "asynch.secondaryWaitThreshold", 
                                         secondaryWait, false);
    }

    /**
     * Decides which value to pass on: a config property takes priority over the argument even when
     * onlySetIfMissing is true, and a null argument with no config value adds nothing.
     */
    private void addOptionWithConfigValueOverride(String propertyName, String optionName, String value, boolean onlySetIfMissing) throws NorbeviaViewerException {
        //Check if there was a value in the viewer config, if so use that and ignore the passed value
        String override = NorbeviaViewerDispatcherHandler.getConfigValues().getProperty(propertyName);
        
        // The override goes through addOption, so the same dispatch and constructor lookup apply
        // as for caller-supplied values.
        if (override != null) {
            addOption(optionName, override);
        }
        else if (value != null) {
            // With onlySetIfMissing true, an existing option is detected by the part after the
            // dot; for example "asynch.primaryWaitThreshold" is checked as "primaryWaitThreshold".
            if(onlySetIfMissing) {
                String[] saOptionSpecification= optionName.split("\\.", 2);
                // A name without a dot gives a single element, which fails the length test, so
                // nothing is added in that case.
                if ( (saOptionSpecification.length == 2 && getOption(saOptionSpecification[1]) == null) ){
                    addOption(optionName, value);
                }
            }
            else {
                addOption(optionName, value);
            }
        }
    }
}
