package com.norbevia.viewer.utility;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;
import com.norbevia.viewer.model.INorbeviaViewerState;

import java.util.List;

/**
 * FragmentUtility
 * <p>
 * Helpers for fragment (portlet) requests: when the cached fragment of a session is loaded or
 * saved, whether a request is a plain page refresh or a configuration change, and the portal
 * session fields.
 * </p>
 */
public class FragmentUtility
{
	/**
	 * The cached output of a session is loaded for the cachedOutput action of a named session.
	 */
	public static boolean shouldLoadCache(INorbeviaViewerState state)
	{
		return "cachedOutput".equals(state.getAction())
			&& (state.getFormFieldAsString("m_session").length() > 0 || state.getFormFieldAsString("m_sessionConv").length() > 0);
	}

	/**
	 * A completed response of a named session is saved to the cache, unless it came from the cache.
	 */
	public static boolean shouldSaveCache(INorbeviaViewerState state, String sStatus)
	{
		return state.getFormFieldAsString("m_session").length() > 0
			&& !"cachedOutput".equals(state.getAction())
			&& "complete".equals(sStatus);
	}

	/**
	 * The portal renders the page again without a user action.
	 */
	public static boolean isPageRefresh(BIBusEnvelope envelope)
	{
		String sAction = envelope.getFormValue("ui.action");
		return sAction == null || sAction.length() == 0;
	}

	/**
	 * The portlet's configuration hands new transient specifications.
	 */
	public static boolean hasConfigurationChanged(BIBusEnvelope envelope)
	{
		String sTransientSpecMap = envelope.getFormValue("fragment.transientSpecMap");
		return sTransientSpecMap != null && sTransientSpecMap.length() > 0;
	}

	/**
	 * The portal session field always exists on a fragment request, empty when the portal has none.
	 */
	public static void initPortalSessionField(INorbeviaViewerState state)
	{
		if (state.getBusEnvelope().getFormValue("frag-state") == null)
		{
			state.getBusEnvelope().setFormField("frag-state", "");
		}
	}

	/**
	 * Stores the fragment state in the portal session field.
	 */
	public static void setPortalSessionField(INorbeviaViewerState state, String sFragmentState)
	{
		state.getBusEnvelope().setFormField("frag-state", sFragmentState);
	}

	/**
	 * A fragment that shares its prompt values hands the parameter values of this request on to the
	 * fragments of its prompt channel, through the global viewer transient.
	 */
	public static void saveInitialParameterParams(INorbeviaViewerState state)
	{
		if (!"true".equals(state.getFormFieldAsString("fragment.sharePromptValues")))
			return;

		String sPromptChannel = state.getFormFieldAsString("fragment.promptChannel");
		if (sPromptChannel.length() > 0)
			sPromptChannel = "PROMPTCHANNEL_" + sPromptChannel;

		StringBuilder sbTransient = new StringBuilder("<globalViewerTransient>");
		List formFieldVars = state.getBusEnvelope().getFormFieldValues();
		for (int i = 0; i < formFieldVars.size(); i++)
		{
			NameValuePair formFieldVar = (NameValuePair) formFieldVars.get(i);
			String sName = formFieldVar.getName();
			if (sName.startsWith("p_") && formFieldVar.getValue() != null && formFieldVar.getValue().length() > 0)
			{
				sbTransient.append("<transientProperties name=\"p_").append(XMLEncoder.XMLEncode(sPromptChannel + sName.substring(2))).append("\">");
				sbTransient.append(XMLEncoder.XMLEncode(formFieldVar.getValue())).append("</transientProperties>");
			}
		}
		sbTransient.append("</globalViewerTransient>");
		state.getBusEnvelope().setFormField("globalViewerTransient", sbTransient.toString());
	}
}
