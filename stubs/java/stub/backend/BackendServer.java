/*
 * Stand-in for the backend server (a host that commands other machines, not rebuilt): it accepts
 * TCP connections and holds them open, which is all the socket locator's connection pool needs.
 */
package stub.backend;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts connections on the port given and reads each until the peer closes it.
 */
public class BackendServer
{
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port);
        System.out.println("Backend stand-in listening on port " + port);
        while (true) {
            final Socket socket = server.accept();
            new Thread()
            {
                public void run()
                {
                    try {
                        InputStream in = socket.getInputStream();
                        byte[] buf = new byte[1024];
                        while (in.read(buf) != -1) {
                        }
                        socket.close();
                    } catch (IOException ex) {
                    }
                }
            }.start();
        }
    }
}
