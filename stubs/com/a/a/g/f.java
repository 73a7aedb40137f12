// Stand-in for the wireless-messaging (SMS) TextMessage interface, which no registry serves.
package com.a.a.g;

public interface f extends b {
	void setAddress(String address);

	// Sets the text of the message.
	void ao(String text);
}
