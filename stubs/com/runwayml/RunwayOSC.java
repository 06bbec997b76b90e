// Replacement for the Runway library's RunwayOSC (stubs/): takes the Runway app's OSC messages
// on loopback and hands them on to the sketch's runwayDataEvent, runwayInfoEvent and runwayErrorEvent.
package com.runwayml;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.messageselector.OSCPatternAddressMessageSelector;
import com.illposed.osc.transport.OSCPortIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import processing.core.PApplet;
import processing.data.JSONObject;

/**
 * Listens for OSC on loopback port 57200 and, by reflection, passes /data and /info as parsed
 * JSONObject and /error as text to sketch methods; failures only print.
 */
public class RunwayOSC {

	public static final int PORT = 57200;

	PApplet parent;

	public RunwayOSC(PApplet parent) {
		this.parent = parent;
		try {
			OSCPortIn in = new OSCPortIn(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
			in.getDispatcher().addListener(new OSCPatternAddressMessageSelector("/*"), e -> receive(e.getMessage()));
			in.startListening();
		} catch (Exception e) {
			throw new RuntimeException("RunwayOSC: no OSC port " + PORT, e);
		}
	}

	void receive(OSCMessage message) {
		try {
			String text = (String) message.getArguments().get(0);
			switch (message.getAddress()) {
				case "/data": call("runwayDataEvent", JSONObject.parse(text)); break;
				case "/info": call("runwayInfoEvent", JSONObject.parse(text)); break;
				case "/error": call("runwayErrorEvent", text); break;
			}
		} catch (Exception e) {
			PApplet.println("RunwayOSC: " + message.getAddress() + ": " + e);
		}
	}

	void call(String method, Object argument) throws Exception {
		parent.getClass().getMethod(method, argument.getClass()).invoke(parent, argument);
	}
}
