/*
 * Stand-in part (replacement servers): what the backend replacement asks of the socket.io 0.9 replacement.
 * SocketServer implements it; Backend calls it when a user's notifications change.
 */
package hr.valviro.stubserver;

import com.google.gson.JsonElement;

public interface Emitter {
    /** Sends event {"name":event,"args":[arg]} to every socket of the user. */
    void emit(String userId, String event, JsonElement arg);
}
