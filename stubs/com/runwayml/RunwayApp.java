// Stand-in for the Runway app (stubs/): reads lines "<OSC address> <text>" from standard input,
// e.g. /data {"poses":[[[x,y], ... 17 pairs ...]]}, and sends each to RunwayOSC on loopback.
package com.runwayml;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.OSCPortOut;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;

public class RunwayApp {

	public static void main(String[] args) throws Exception {
		OSCPortOut out = new OSCPortOut(InetAddress.getLoopbackAddress(), RunwayOSC.PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			send(out, line);
		}
	}

	public static void send(OSCPortOut out, String line) throws Exception {
		String[] parts = line.split(" ", 2);
		if (parts.length == 2) {
			out.send(new OSCMessage(parts[0], List.of(parts[1])));
		}
	}
}
