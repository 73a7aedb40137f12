// Stand-in for the wireless-messaging (SMS) Message interface, which no registry serves.
package com.a.a.g;

public interface b {
}
