/*
 * Bridges TCP clients to a line-based conversation carried over two character pipes. A background
 * thread accepts connections in a loop and hands each socket to its own handler thread. The
 * handler reads one line, forwards it through the outgoing pipe, waits for one line on the
 * incoming pipe, and writes that line back to the client before closing. start binds the port and
 * launches the loop, and stop interrupts it and closes the listening socket. main wires both pipe
 * pairs and plays the other end of the conversation for a single request.
 */
package at.daltavan.sx.EasyProgrammer.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleServer {
    
    /**
     * Serves exactly one line-in, line-out exchange per connection, and the socket is closed in
     * finally whether the exchange succeeded or threw.
     */
    private class HandleRequestThread extends Thread
    {
        Socket socket;
        
        public HandleRequestThread(Socket sock)
        {
            socket = sock;
        }
        
        @Override
        public void run()
        {
            // anfrage bearbeiten
            System.out.println("HandleRequest: Thread gestartet");
            
            try
            {
                BufferedReader reader = new BufferedReader(
                new InputStreamReader(socket.getInputStream()));
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream()));
                String anfrage = reader.readLine();
                writer.write(createAnswer(anfrage));
                writer.newLine();
                writer.flush();
            }
            catch(Exception ex)
            {
                ex.printStackTrace(System.err);
            }
            finally
            {
                try
                {
                    socket.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace(System.err);
                }
            }
            System.out.println("HandleRequest: Thread beendet");
        }
    }

    
    /**
     * Keeps accepting until interrupted. handleRequest returns after each accept, so the interrupt
     * flag is checked between connections.
     */
    private class SimpleServerThread extends Thread
    {
        @Override
        public void run()
        {
            System.out.println("Server: Thread gestartet");
            while(! isInterrupted())
            {
                try
                {
                    handleRequest();
                }
                catch(Exception ex)
                {
                    
                }
            }
            System.out.println("Server: Thread beendet");
        }
    }
    
    
    /**
     * The port is only bound in start, so constructing the server opens no socket.
     */
    private int port;
    private ServerSocket serverSocket;
    private SimpleServerThread thread = null;
    private PipedWriter outPipe;
    /**
     * The incoming pipe is wrapped once so characters the BufferedReader has already read ahead
     * stay available to later createAnswer calls.
     */
    private BufferedReader inPipeReader;
    private PipedReader inPipe;
    
    /**
     * Es wird ein Server mit Pipeverbindung erzeugt
     * 
     * @throws java.io.IOException 
     */
    public SimpleServer(int port, PipedWriter outPipe, PipedReader inPipe) throws IOException
    {
        this.port = port;
        this.outPipe = outPipe;
        this.inPipe = inPipe;
        this.inPipeReader = new BufferedReader(inPipe);
    }
    
    /**
     * Der Server wird als Thread gestartet. Wenn schon gestartet
     * wurde, dann wird ein IOException erzeugt
     * 
     * @throws java.io.IOException
     */
    public void start() throws IOException
    {
        // A null thread means stopped, so a second start without stop is refused instead of
        // binding the port twice.
        if(thread == null)
        {
            serverSocket = new ServerSocket(port);
            thread = new SimpleServerThread();
            thread.start();
        }
        else
        {
            throw new IOException("Es l\u00e4uft bereits ein Server-Thread (nur ein Thread erlaubt)");
        }
    }
    
    /**
     * Der Server wird gestoppt. Wenn der Server nicht gestartet wurde
     * wird eine IOException erzeugt
     * 
     * @throws java.io.IOException 
     */
    public void stop() throws IOException
    {
        if(thread != null)
        {
            // Interrupting before closing matters: closing makes the blocked accept throw,
            // handleRequest returns, and the loop then sees the interrupt flag and ends. Clearing
            // thread allows start to be called again.
            thread.interrupt();
            serverSocket.close();
            serverSocket = null;
            thread = null;
        }
        else
        {
            throw new IOException("Stop eines Servers der nicht gestartet wurde nicht m\u00f6glich");
        }
    }
    
    /**
     * Diese Methode muss abhängig von der jeweiligen Aufgabenstellung
     * überschrieben oder komplett neu implementiert werden.
     * 
     * Hier wird nur gezeigt, wie normale Nutzdaten (sinnvolle CmdLines,
     * Errors oder Antworten von Comands) über den outPipe ins
     * entfernte Programm geschickt werden, und wie man die Reaktion
     * lesen kann.
     */
    public synchronized String createAnswer(String request)
    {
        System.out.println("Server: Request bekommen: " + request);
        try
        {
            // Because the method is synchronized, concurrent handler threads take turns, and each
            // holds the lock from writing its request until its own answer line is read, keeping
            // requests and answers paired.
            outPipe.write(request);     // zeile schreiben
            outPipe.write('\n');        // zeilenende senden

            System.out.println("Server: Request \u00fcber pipe gesendet " + outPipe);
            System.out.println("Server: Warte auf Antwort... von " + inPipe);
            
            // This blocks until the other side writes a newline-terminated line, and it returns
            // null once the pipe's writer side is closed.
            String answer = inPipeReader.readLine();
            
            System.out.println("Server: Antwort: " + answer);
            return answer;
        }
        catch(IOException ex)
        {
            ex.printStackTrace(System.err);
        }
        // null is returned to the handler when pipe I/O fails.
        return null;
    }
    
    public void handleRequest()
    {
        Socket socket = null;
        
        try
        {
            // accept blocks until a client connects. Each connection gets its own thread so
            // accepting continues while an answer is awaited, though createAnswer still lets only
            // one of them use the pipes at a time.
            socket = serverSocket.accept();
            if(socket != null)
            {
                new HandleRequestThread(socket).start();
            }
        }
        catch(IOException ex)
        {
            ex.printStackTrace(System.err);
        }
    }
    
    public static void main(String argv[])
    {
        try
        {
            // verbindungen
            PipedReader inPipeS2C = new PipedReader();
            // Each PipedWriter is connected to its reader at construction: S2C carries requests
            // from the server, C2S carries answers back to it.
            PipedWriter outPipeS2C = new PipedWriter(inPipeS2C);

            PipedReader inPipeC2S = new PipedReader();
            PipedWriter outPipeC2S = new PipedWriter(inPipeC2S);

            System.out.println("main: S2C: " + outPipeS2C + " -> " + inPipeS2C);
            System.out.println("main: C2S: " + inPipeC2S + " <- " + outPipeC2S);

            // The server writes requests into S2C and reads answers from C2S, and main uses the
            // opposite ends.
            SimpleServer server = new SimpleServer(4711,outPipeS2C,inPipeC2S);
            server.start();
            Thread.sleep(5000);

            // beispiel-client daten lesen/schreiben
            BufferedReader reader = new BufferedReader(inPipeS2C);
            System.out.println("main: Warte auf Daten von " + inPipeS2C);
            // This blocks until some TCP client has sent a line to port 4711. main answers only
            // this one request, with a fixed line.
            String request = reader.readLine();
            System.out.println("main: Befehl bekommen: " + request);
            outPipeC2S.write("Ha Ha Ha");
            outPipeC2S.write('\n');
                        
            System.out.println("main: Antwort gesendet \u00fcber pipe " + outPipeC2S);
            // The pause gives the handler thread time to pass the answer back to the client before
            // stop closes the listening socket.
            Thread.sleep(10000);
            System.out.println("main: stoppe Server");
            server.stop();
        }
        catch(IOException ex)
        {
            ex.printStackTrace(System.err);
        }
        catch(InterruptedException ex)
        {
            ex.printStackTrace(System.err);
        }
    }
}
