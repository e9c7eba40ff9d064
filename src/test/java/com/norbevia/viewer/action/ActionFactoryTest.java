/*
 * Loads every action name the ActionFactory maps, so a mapping to a class that cannot be built
 * fails the test. The handler is configured, and its dispatcher state is built from a hand-made
 * envelope and message context. The name map is read by reflection, and each name is set as
 * ui.action on the same state before load. Last, run must load RunInteractiveAction for this
 * state.
 */
package com.norbevia.viewer.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.viewer.ViewerServer;
import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;
import com.norbevia.viewer.model.NorbeviaViewerDispatcherHandlerState;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ActionFactoryTest
{
	@Test
	void everyMappedActionNameLoads() throws Exception
	{
		// the handler configured as the host configures it, its services the stand-ins of the test dispatcher
		ViewerServer.dispatchURL();
		NorbeviaViewerDispatcherHandler handler = new NorbeviaViewerDispatcherHandler();
		handler.configure(new Configuration(CCLConfigurationFactory.getInstance()));

		BIBusEnvelope envelope = new BIBusEnvelope();
		envelope.addFormField("b_action", "norbeviaViewer");
		envelope.addFormField("ui.object", ViewerServer.SALES);
		// A random passport ID, with the store's user capability cache in the header, gives the
		// state a user to act for.
		envelope.setPassportID(UUID.randomUUID().toString());
		envelope.getBIBusHeader().add(ContentStore.getInstance().userCapabilityCache());
		MessageContextImpl mc = new MessageContextImpl();
		mc.setProperty("request.envelope", envelope);
		// The handler's state reads the envelope and a cleanup list from these properties.
		mc.setProperty("cleanup", new ArrayList<Object>());
		NorbeviaViewerDispatcherHandlerState state = handler.createDispatcherHandlerState(mc);

		// The map is static, so it is read with get(null).
		Field map = ActionFactory.class.getDeclaredField("m_actionClasses");
		map.setAccessible(true);
		// A TreeSet loads the names in sorted order, which makes a failure easy to repeat.
		TreeSet<String> names = new TreeSet<String>(((Map<String, ?>) map.get(null)).keySet());
		assertTrue(names.size() >= 60, names.toString());
		ActionFactory factory = new ActionFactory(handler.getServiceFactory());
		for (String name : names)
		{
			// Each pass overwrites ui.action on the one shared state; ui.object stays Sales
			// throughout.
			state.setFormFieldFromString("ui.action", name);
			INorbeviaViewerAction action = factory.load(state);
			assertNotNull(action, name);
		}
		state.setFormFieldFromString("ui.action", "run");
		assertEquals(RunInteractiveAction.class, factory.load(state).getClass());
	}
}
