/*
 * Runs one TCP upload stream of a throughput test; several workers can run at once and share
 * static counters and timing. resetStats must run before a test to set startNanos, which isActive,
 * isWarmupOver and getElapsedPercent measure from. Each worker connects to its server's endpoint
 * and sends a header line. It then writes packets from BradeTecApp.uploadPackets until
 * stopRequested is set or an I/O error occurs, adding each packet's size to the shared totals
 * under the class lock.
 */
package net.bradetec.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UploadWorker implements Runnable {

	public static int threadCount = 4;
	public static int maxThreads = 8;
	public static int bufferKb = 32;
	public static int durationSec = 9;	      // Seconds measured after the warm-up
	public static int warmupSec = 2;	  // Warm-up seconds

	public Socket uploadSocket;
	/**
	 * Shared by all workers; every constructor sets it back to false, so creating a worker clears
	 * an earlier stop request.
	 */
	static boolean stopRequested = false;
	int threadId;
	
	int sendBufferSize;
	/**
	 * bytesSent and measuredBytes are only increased inside synchronized (UploadWorker.class) in
	 * runUpload.
	 */
	static long bytesSent;
	static long warmupBytes;
	static long measuredBytes;
	static double startNanos;
	static double warmupNanos;
	static double measureStartNanos;

	static double totalRate, measuredRate;
	static int targetThreads, threadsToAdd;
	static double bandwidthDelayKb;
	
	Context context;

	ServerNode serverConfig;
	boolean running = true;
	int packetIndex;	
	
	public UploadWorker(ServerNode server, int threadId, Context context, int index) {
		stopRequested = false;
		this.threadId = threadId;
		// A null server is replaced by a default ServerNode, so serverConfig always refers to an
		// object.
		if (server != null) serverConfig = server;
		else serverConfig = new ServerNode();
		this.context = context;
		this.packetIndex = index;
	}

	
	/**
	 * True once warmupSec has passed since startNanos, which is 2 seconds with the defaults.
	 */
	public static boolean isWarmupOver() {
		return System.nanoTime() - startNanos >= warmupSec * Math.pow(10, 9);
	}
	
	/**
	 * The window is durationSec plus warmupSec, 9 + 2 = 11 seconds by default. Setting
	 * stopRequested ends it early.
	 */
	public static boolean isActive() {
		return System.nanoTime() - startNanos < getTotalSeconds() * Math.pow(10, 9) && !stopRequested; 
	}

	public static void resetStats() {
		bytesSent = 0;
		startNanos = System.nanoTime();
		
		// Reset upload settings
		totalRate = 0;
		targetThreads = threadsToAdd = 0;
		bandwidthDelayKb = 0;
		warmupBytes = measuredBytes = 0;
		warmupNanos = 0;
		measureStartNanos = System.nanoTime();
		measuredRate = 0;
	}
	
	public static int getElapsedPercent() {
		// Elapsed nanoseconds divided by total seconds times 10^7 give a percentage: 5.5 s into
		// the default 11 s is 5.5e9 / 1.1e8 = 50. The value keeps growing past 100 if polled after
		// the window.
		return (int)((System.nanoTime() - startNanos) / (double)(getTotalSeconds() * Math.pow(10, 7)));
	}
	
	public static int getTotalSeconds() {
		return durationSec + warmupSec;
	}
	
	public static void recordWarmup() {
		warmupBytes = bytesSent;
		warmupNanos = System.nanoTime() - startNanos;
	}	
	
	public void closeSocket() {
		try {
			// Closing from another thread makes a blocked write in runUpload throw IOException,
			// which ends that worker's loop.
			if (uploadSocket != null) uploadSocket.close();
		} catch (Exception e) {
		}		
	}
	
	public void runUpload() {
		try {
			if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload host: " + serverConfig);
			int lastPacketIndex = packetIndex;
			double uploadThreshold = 250;
			// The threshold is the smaller of 250 and the best ping, plus 250 ms: a best ping of
			// 40 gives 290 ms, and any ping of 250 or more gives 500 ms.
			uploadThreshold = Math.min(uploadThreshold, serverConfig.getBestPing()) +250;
		    uploadSocket = new Socket();
		    byte[] initialWrite = "UPLOADTCP|32768\r\n".getBytes();
			if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload connecting...");
			uploadSocket.setTcpNoDelay(true);
		    // Linger on with a timeout of 0 makes close drop unsent data and reset the connection
		    // instead of waiting.
		    uploadSocket.setSoLinger(true, 0);
			uploadSocket.connect(new InetSocketAddress(serverConfig.getEndpoint().getHost(), serverConfig.getEndpoint().getPort()), 15000);
			if (uploadSocket.isConnected()) {
				if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload connected");
				OutputStream out = uploadSocket.getOutputStream();
				out.write(initialWrite);
				out.flush();
				if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload after first write");
				sendBufferSize = BradeTecApp.uploadPackets[packetIndex].length / 2;
				uploadSocket.setSendBufferSize(sendBufferSize);
	
				long check = 0;
				while (!stopRequested) {
					// Check to see if the packet size has changed
					if (packetIndex != lastPacketIndex) {
						sendBufferSize = BradeTecApp.uploadPackets[packetIndex].length / 2;
						lastPacketIndex = packetIndex;
						uploadSocket.setSendBufferSize(sendBufferSize);
						// With check back at 0, at least three writes at the new packet size pass
						// before packetIndex can advance again.
						check = 0;
					}
	
					long startSpeedMeter = System.nanoTime();
					byte[] data = BradeTecApp.uploadPackets[packetIndex];
					out.write(data, 0, data.length);
					out.flush();
					double msElapsed = (System.nanoTime() - startSpeedMeter) / Math.pow(10, 6);
					synchronized (UploadWorker.class) {
						bytesSent += BradeTecApp.uploadPackets[packetIndex].length;
						measuredBytes += BradeTecApp.uploadPackets[packetIndex].length;
					}
					// A write faster than the threshold moves to the next packet. The bound
					// packetIndex + 1 < length - 1 stops at the second-to-last entry, so with five
					// packets index 3 is the highest reached.
					if (check > 1 && msElapsed < uploadThreshold && packetIndex + 1 < BradeTecApp.uploadPackets.length - 1)
						packetIndex++;
					if (check < 10)
						check++;
				}
	
				if (uploadSocket != null && uploadSocket.isConnected()) {
					out.close();
					uploadSocket.close();
				}
				if (BradeTecApp.verboseLogging) Log.e("socket upload", "socket upload ended");
			}
		} catch (IOException e) {
			if (BradeTecApp.verboseLogging) Log.e("upload exception", "upload exception: " + e.getLocalizedMessage());
		}
	}

	@Override
	public void run() {
		// running is true only while runUpload executes on this thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		if (BradeTecApp.verboseLogging) Log.e("upload", "upload start run thread: " + threadId);
		running = true;
		runUpload();
		running = false;
		if (BradeTecApp.verboseLogging) Log.e("upload", "upload end run thread: " + threadId);
	}

}
