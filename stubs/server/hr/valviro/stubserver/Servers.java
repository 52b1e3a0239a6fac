/*
 * Stand-in part (replacement servers): starts the backend replacement and the socket.io
 * replacement together on 127.0.0.1 with the ports of stubs/server/settings.properties, wires
 * the backend's notifications to the socket server and its pushes to the GCM stand-in's delivery.
 */
package hr.valviro.stubserver;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Servers {

    public final Backend backend;
    public final SocketServer socket;

    private Servers(Backend backend, SocketServer socket) {
        this.backend = backend;
        this.socket = socket;
    }

    /** Starts both servers; paths are relative to the project root. */
    public static Servers start(Context context) throws IOException {
        Properties settings = new Properties();
        InputStream in = new FileInputStream("stubs/server/settings.properties");
        try {
            settings.load(in);
        } finally {
            in.close();
        }
        Backend backend = new Backend(settings);
        SocketServer socket = new SocketServer(Integer.parseInt(settings.getProperty("socket.port").trim()), backend);
        backend.setEmitter(socket);
        backend.setPushSink(new GcmDelivery(context));
        backend.start();
        socket.start();
        return new Servers(backend, socket);
    }

    public void stop() {
        socket.stop();
        backend.stop();
    }
}
