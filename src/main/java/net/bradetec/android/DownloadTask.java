/*
 * Runs parallel TCP download streams for a throughput test and keeps the test's timing and byte
 * counters in static fields that every instance shares. The caller resets the counters with
 * resetStats, starts one DownloadTask per thread, and polls isWarmupOver, recordWarmup and
 * isInProgress to follow the warm-up and measurement phases. Each thread's run calls download,
 * which connects to the server's endpoint, sends one request line and adds every received chunk to
 * the shared totals until the stream ends, stopped is set, or closeSocket closes the socket.
 */
package net.bradetec.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DownloadTask implements Runnable
{
    public static int threadCount = 4;
    public static int maxThreads = 64;

    public static int bufferKb = 32;
    public static int durationSec = 13;
    public static int warmupSec = 2;

    //rate measurement specific
    static double measuredRate;
    /**
     * Shared by all tasks: each read loop checks it between reads, and isInProgress returns false
     * once it is true.
     */
    static boolean stopped;
    static long warmupBytes;
    static double totalRate;
    static int targetThreads;
    static int threadsToAdd;
    static double bandwidthDelayKb;
    static long measuredBytes;
    static long bytesTotal;

    //time measurement specific
    static double startNanos;
    static double warmupNanos;
    static double measureStartNanos;

    ServerNode server;
    int threadIndex;
    Context context;
    boolean running = true;

    public Socket socket;

    public DownloadTask(ServerNode server, int threadIndex, Context context)
    {
        // Clears the shared stop flag for all tasks, so constructing tasks for a new run lets
        // every read loop proceed.
        stopped = false;
        this.threadIndex = threadIndex;
        // A null server falls back to a default ServerNode, so download always has a node to take
        // the endpoint from.
        if (server != null)
            this.server = server;
        else
            this.server = new ServerNode();
        this.context = context;
    }

    public static boolean isWarmupOver()
    {
        double currentNanos = System.nanoTime();
        if (currentNanos - startNanos >= warmupSec * Math.pow(10,9))
            return true;
        else
            return false;
    }

    public static boolean isInProgress()
    {
        double currentNanos = System.nanoTime();
        // Ends durationSec + warmupSec seconds after resetStats (15 s with the defaults) or as
        // soon as stopped is set, whichever comes first.
        if (currentNanos - startNanos >= ((double) getTotalSeconds()) * Math.pow(10,9) || stopped)
            return false;
        else
            return true;
    }

    public static void resetStats()
    {
        bytesTotal = 0;
        // Every elapsed-time check measures against startNanos, so resetStats must run before
        // tasks start and before the phase methods are polled.
        startNanos = System.nanoTime();
        totalRate = 0;
        targetThreads = 0;
        threadsToAdd = 0;
        bandwidthDelayKb = 0;
        warmupBytes = 0;
        measuredBytes = 0;
        warmupNanos = 0;
        measureStartNanos = System.nanoTime();
        measuredRate = 0;
    }

    //elapsed time as a percentage of the total test duration
    public static int getElapsedPercent()
    {
        // Nanoseconds divided by total seconds times 1e7 equals elapsed / (total × 1e9) × 100;
        // 7.5e9 ns of a 15 s test gives 50. Nothing caps it, so it passes 100 once the test time
        // has run out.
        return (int) ((System.nanoTime() - startNanos) / (((double) getTotalSeconds()) * Math.pow(10,7)));
    }

    //total test duration in seconds, including warm-up
    public static int getTotalSeconds()
    {
        return durationSec+warmupSec;
    }

    public static void recordWarmup()
    {
        // Each call overwrites the snapshot, so calling it when isWarmupOver first turns true
        // records the warm-up boundary.
        warmupBytes = bytesTotal;
        warmupNanos = System.nanoTime()-startNanos;
    }

    public void download()
    {
        try
        {
            if (BradeTecApp.verboseLogging)
                Log.e("socket download", "socket download host: " + server);
            socket = new Socket();
            if (BradeTecApp.verboseLogging)
                Log.e("socket download", "socket download connecting...");
            socket.setTcpNoDelay(true);
            socket.setSoLinger(true, 0); // send RST on close

            // A connect that takes longer than 15000 ms or is refused throws into the catch below,
            // and the thread ends having counted nothing.
            socket.connect(new InetSocketAddress(server.getEndpoint().getHost(), server.getEndpoint().getPort()), 15000);
            if(socket.isConnected())
            {
                if (BradeTecApp.verboseLogging)
                    Log.e("socket download", "socket download connected");
                OutputStream out = socket.getOutputStream();
                InputStream inpStream = socket.getInputStream();
                if (BradeTecApp.verboseLogging)
                    Log.e("socket download", "socket download streams created");

                int byteCount = 0;

                byte[] buffer = new byte[32 * 1024];
                // The request line carries the buffer length, 32768, and ends with CRLF; flush
                // sends it before reading starts.
                out.write(("DOWNLOADTCP|" + buffer.length + "\r\n").getBytes());
                out.flush();
                if (BradeTecApp.verboseLogging)
                    Log.e("socket download", "socket download after first write");

                // read returns -1 only at end of stream. A read that is blocked when stopped is
                // set keeps waiting until data arrives, the stream ends, or closeSocket closes the
                // socket and the read throws.
                while(!stopped && (byteCount = inpStream.read(buffer, 0, buffer.length)) > -1)
                {
                    // All tasks add to the same static totals, so both counters change under the
                    // class lock to keep concurrent increments from being lost.
                    synchronized (DownloadTask.class)
                    {
                        bytesTotal += byteCount;
                        measuredBytes += byteCount;
                    }
                }
                if (BradeTecApp.verboseLogging)
                    Log.e("socket download", "Thread: "+threadIndex+", socket download finished reading");

                if (socket != null && socket.isConnected())
                {
                    inpStream.close();
                    out.close();
                    socket.close();
                }

                if (BradeTecApp.verboseLogging)
                    Log.e("socket download", "Thread: "+threadIndex+", socket download ended");
            }
        }
        catch(IOException e)
        {
            if (BradeTecApp.verboseLogging)
                Log.e("download exception", "download exception: "+e.getLocalizedMessage() );
        }
    }

    /**
     * Called from another thread to end a download blocked in read: the closed socket makes that
     * read throw, and download catches it. Errors from close are swallowed.
     */
    public void closeSocket()
    {
        try
        {
            if(socket != null)
                socket.close();
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public void run()
    {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        if (BradeTecApp.verboseLogging)
            Log.e("download", "download start run thread: "+threadIndex );
        running = true;
        download();
        running = false;
        if (BradeTecApp.verboseLogging)
            Log.e("download", "download end run thread: "+ threadIndex );
    }

}
