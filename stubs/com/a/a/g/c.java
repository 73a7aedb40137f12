// Stand-in for the wireless-messaging (SMS) MessageConnection interface, which no registry serves.
package com.a.a.g;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface c extends Connection {
	// Creates a message of the given type ("text").
	b an(String type);

	// Sends the message.
	void a(b msg) throws IOException;
}
