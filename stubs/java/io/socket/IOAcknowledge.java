// Stand-in for the Gottox socket.io 0.9 Java client (io.socket), which no registry serves: only the
// members this app calls.
package io.socket;

public interface IOAcknowledge {
    void ack(Object... args);
}
