/*
 * Measures TCP round-trip latency to one ServerNode and writes the outcome into that node. run
 * connects with a timeout scaled by the socket-timeout preference, sends HELO pingCount times and
 * expects each reply to be one numeric line. Each good reply's time in milliseconds goes to
 * updateBestPing and marks the server reachable. An empty, missing or non-numeric reply, a failed
 * connect or any IOException marks the server unreachable, with bestPing 999999 and pingResult -1.
 * running is true from construction until run finishes.
 */
package net.bradetec.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ServerPingTask implements Runnable
{
    public static int pingCount = 3;
    ServerNode server;
    Context context;
    boolean running; //to keep status
    
    public ServerPingTask(ServerNode server, Context context)
    {
        this.server = server;
        this.context = context;
        running = true;
    }

    @Override
    public void run()
    {
        running = true;
        // A scale factor on the connect and read timeouts: 1.0 gives 3000 ms and 0.5 gives 1500 ms.
        float sockTimeoutFactor = PrefsHelper.getSocketTimeout(BradeTecApp.getAppContext());
        long pingLatency;
        if (BradeTecApp.verboseLogging)
            Log.e("server test SOCKET", "server test: " + this.server);

        try
        {
            Socket socket = new Socket();
            if (BradeTecApp.verboseLogging)
                Log.e("server test SOCKET", "server test connecting to host: " + this.server);
            socket.connect(new InetSocketAddress(server.getEndpoint().getHost(), server.getEndpoint().getPort()), (int) (sockTimeoutFactor * 3000.0F));
            // The same scaled timeout bounds each readLine, so a silent server raises
            // SocketTimeoutException, an IOException, and the catch marks the server unreachable.
            socket.setSoTimeout((int) (sockTimeoutFactor * 3000.0F));

            if (socket.isConnected())
            {
                if (BradeTecApp.verboseLogging)
                    Log.e("server test SOCKET", "server test connected to host: " + this.server);
                BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // A failed round does not stop the loop. With replies of 40 ms, bad, then 35 ms,
                // bestPing goes to 40, then 999999 with the server unreachable, then 35 with it
                // reachable again, while pingResult stays -1.
                for (int i = 0; i < pingCount; i++)
                {
                    // The interval covers the write, the wait for the reply line and its parsing,
                    // in wall-clock milliseconds.
                    long start = System.currentTimeMillis();
                    output.write( "HELO\n" );
                    output.flush();
                    // readLine returns null when the server closes the stream; TextUtils.isEmpty
                    // counts null as empty, so that case takes the error branch.
                    String testResult = input.readLine();

                    if (!TextUtils.isEmpty(testResult))
                    {
                        testResult = testResult.replace("\n", "");
                        if (!TextUtils.isEmpty(testResult) && BradetecApi.isNumeric(testResult))
                        {
                            int pingResult = Integer.valueOf(testResult);
                            long end = System.currentTimeMillis();
                            pingLatency = (end - start);
                            if (BradeTecApp.verboseLogging)
                                Log.e("server test SOCKET", "server test latency: " + pingLatency + " [ms] host: " + this.server);
                            server.updateBestPing(pingLatency);
                            server.setReachable(true);
                        }
                        else
                        {
                            if (BradeTecApp.verboseLogging)
                                Log.e("server test SOCKET", "server test ERROR RESPONSE host: " + this.server);
                            server.setBestPing(999999);
                            server.setReachable(false);
                            server.setPingResult(-1);
                        }
                    }
                    else
                    {
                        if (BradeTecApp.verboseLogging)
                            Log.e("server test SOCKET", "server test ERROR host: " + this.server);
                        server.setBestPing(999999);
                        server.setReachable(false);
                        server.setPingResult(-1);
                    }
                }
                output.close();
                input.close();
                if (socket.isConnected())
                    socket.close();
            }
            else
            {
                if (BradeTecApp.verboseLogging)
                    Log.e("server test SOCKET", "server test ERROR host: " + this.server);
                server.setBestPing(999999);
                server.setReachable(false);
                server.setPingResult(-1);
            }
        }
        catch(IOException e)
        {
            if (BradeTecApp.verboseLogging)
                Log.e("server test SOCKET", "server test ERROR host: " + this.server);
            // 999999 is above the 99999 that ServerNode starts with.
            server.setBestPing(999999);
            server.setReachable(false);
            server.setPingResult(-1);
        }
        running = false;
    }

}
