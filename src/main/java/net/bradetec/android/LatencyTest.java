/*
 * Measures TCP round-trip latency to a list of server nodes and keeps the results in static fields
 * that the nested LatencyStats reads. The constructor resets those shared results. run connects to
 * each host in turn, sends pingCount probes of "Z" plus newline, and times each reply line that
 * contains "A". It stores a running median per host in hostLatencies, and the host with the lowest
 * final median supplies bestLatency and bestJitter. A static cancelled flag stops probing and
 * makes the LatencyStats getters return default values.
 */
package net.bradetec.android;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class LatencyTest implements Runnable
{
	/**
	 * Number of probes sent per host; run also multiplies it by the host count to get the progress
	 * total.
	 */
	public static int pingCount = 10;
	public static int maxWaitMs = 9000;

	static ArrayList hosts;
	
	/**
	 * One running median per host index, or -1 while a host has no matched reply; LatencyStats
	 * sorts this list in place.
	 */
	static ArrayList hostLatencies;
	static long previousLatency;
	static long bestJitter;
	static int bestLatency;
	
	static boolean cancelled;
	
	boolean running;
	
	int networkCategory;
	
	Context context;
	
	/**
	 * Every result field is static, so building a new instance clears the results and the
	 * cancelled flag for all readers before the host list is stored.
	 */
	public LatencyTest( ArrayList hosts, int networkCategory, Context context )
	{
		LatencyTest.hosts = new ArrayList();
		hostLatencies = new ArrayList();
		previousLatency = -3;
		bestJitter = 0;
		bestLatency = Integer.MAX_VALUE;
		cancelled = false;

		if( this.hosts != null )
		{
			this.hosts = hosts;
		}

		running = true;
		this.networkCategory = networkCategory;
		this.context = context;
	}
	
	/**
	 * Sorts the list in place and returns the middle element, or the floored mean of the two
	 * middle elements for an even size; an empty list gives -1. For [10, 21] the result is
	 * floor(15.5) = 15.
	 */
	private static int median( ArrayList arrayList )
	{		
		int returnVal = -1;
		if( arrayList.size() > 0 )
		{
			Collections.sort( arrayList );
			returnVal = (int)Math.floor(
				( arrayList.size() % 2 == 0 )? ( ( (double)((Integer)(arrayList.get( arrayList.size() / 2 ))) + (double)((Integer)(arrayList.get( (arrayList.size() / 2) - 1 ))) ) / 2.0 ) : ((Integer)(arrayList.get( arrayList.size() / 2 ))) );
		}
		return returnVal;
	}
	
	@Override
	public void run()
	{
		running = true;
		BufferedWriter bufferedWriter;
		BufferedReader bufferedReader;

		int totalTestCount = pingCount * hosts.size();
		int serverRunCount = pingCount;
		if( BradeTecApp.verboseLogging )
		{
			Log.e( "socket/http latency", "socket/http latency serverRunCount: " + serverRunCount );
		}
		
		LatencyStats tempStats = new LatencyStats();
		
		try
		{
			if( BradeTecApp.verboseLogging )
			{
				Log.e( "socket latency", "socket latency hosts: " + hosts.size() );
			}
			
			int runCount = 0;
			for( int hostIndex = 0; hostIndex < hosts.size(); ++hostIndex )
			{
				ServerNode currentServer = (ServerNode)(hosts.get( hostIndex ));
			
				// try to connect to the server
				Socket socket = new Socket();
				
				if( BradeTecApp.verboseLogging )
				{
					Log.e( "socket latency", "socket latency connecting to host: " + currentServer );
				}
				
				// Connect and each read give up after 15 s; an IOException here or in any ping
				// leaves the loop over all remaining hosts.
				socket.connect( new InetSocketAddress( currentServer.getEndpoint().getHost(), currentServer.getEndpoint().getPort() ), 15000 );
				socket.setSoTimeout( 15000 );
				if( socket.isConnected() )
				{
					if( BradeTecApp.verboseLogging )
					{
						Log.e( "socket latency", "socket latency connected to host: " + currentServer );
					}
					
					bufferedWriter = new BufferedWriter( new OutputStreamWriter( socket.getOutputStream(), "UTF-8" ));
					bufferedReader = new BufferedReader( new InputStreamReader( socket.getInputStream(), "UTF-8" ));

					ArrayList latencies = new ArrayList();
					ArrayList jitters = new ArrayList();

					// Starting at -3, the first three matched replies only count this up to 0.
					// From the fourth reply on, each reply adds the absolute difference from
					// previousLatency as a jitter sample and then becomes the new previousLatency.
					previousLatency = -3;
					for( int latencyStartMS = 0; latencyStartMS < serverRunCount; latencyStartMS++ )
					{
						// The break only ends probing for the current host; the outer loop still
						// connects to and closes each remaining host, and the skipped probes never
						// count toward progress.
						if( cancelled )
						{
							break;
						}
						
						long testStartTS = System.currentTimeMillis();
						bufferedWriter.write( "Z" + "\n" );
						bufferedWriter.flush();
						// Blocks until a line arrives or the read times out. A reply without "A",
						// or the end of the stream, is not timed but still counts toward progress.
						String firstline = bufferedReader.readLine();
						if( null != firstline && firstline.indexOf( "A" ) != -1 )
						{
							long testEndTS = System.currentTimeMillis();
							long diff = testEndTS - testStartTS;
							latencies.add( (int)diff );
							if( previousLatency > -1 )
							{
								jitters.add( (int)Math.abs( previousLatency - diff ) );
								previousLatency = diff;
							}
							else
							{
								previousLatency++;
							}
						}
						
						runCount++;
						// With 10 pings and 3 hosts the total is 30, so progress after 15 probes
						// is 50.0.
						tempStats.setProgress( ((double)runCount * 100.0) / ((double)totalTestCount * 1.0) );
						
						int tempMedian = median( latencies );
						// Only the median after a host's last probe can replace bestLatency, and
						// bestJitter changes only together with it, so a host that was cancelled
						// early never changes the best values.
						if( latencyStartMS == serverRunCount - 1 )
						{
							if( tempMedian != -1 && tempMedian < bestLatency )
							{
								bestLatency = tempMedian;
								int tempMedianJitter = median( jitters );
								if( tempMedianJitter != -1 )
								{
									bestJitter = tempMedianJitter;
								}
							}
						}
						
						if( BradeTecApp.verboseLogging )
						{
							Log.e( "socket latency", "socket latency value: " + tempMedian + " [ms] host: " + currentServer );
						}
						// Keeps one entry per host index and overwrites it after every probe, so
						// readers see the latest running median.
						if( hostLatencies.size() > hostIndex )
						{
							hostLatencies.set( hostIndex, tempMedian );
						}
						else
						{
							hostLatencies.add( Integer.valueOf( tempMedian ) );
						}
					}
					bufferedWriter.close();
					bufferedReader.close();
					if( socket.isConnected() )
					{
						socket.close();
					}
				}
				else
				{
					// Counts this host's probes as done so that progress still advances.
					runCount += serverRunCount;
				}
			}
		}
		catch( IOException ioe )
		{
			if( BradeTecApp.verboseLogging )
			{
				Log.e( "socket latency", "socket latency exception: " + ioe.getLocalizedMessage() );
			}
		}
		// Also reached after an IOException, because the catch does not rethrow.
		running = false;
	}
	
	/**
	 * Static view of the shared results. Creating an instance only resets progress to 0, which run
	 * does when it starts.
	 */
	public static class LatencyStats
	{
		static double progress = 0.0;
		
		public LatencyStats()
		{
			progress = 0.0;
		}
		
		/**
		 * While the test is cancelled, the getters return defaults: 0 here, -1 from getMinLatency
		 * and 0 from getRandomizedLatency.
		 */
		public static long getBestJitter()
		{
			long returnValue = 0;
			if( !cancelled )
			{
				returnValue = bestJitter;
			}
			return returnValue;
		}
		
		/**
		 * Sorts hostLatencies ascending in place and returns the first non-negative entry, which
		 * skips the -1 medians of unanswered hosts: [-1, 42, 30] becomes [-1, 30, 42] and yields
		 * 30. It returns -1 for a null or empty list, or when every entry is negative, and returns
		 * the first entry if the sort or a cast throws.
		 */
		private static int findMinLatency()
		{
			int returnValue = -1;
			if( hostLatencies != null && hostLatencies.size() > 0 )
			{
				try
				{
					Collections.sort( hostLatencies );
					for( Object latency : hostLatencies )
					{
						if( (Integer)latency >= 0 )
						{
							returnValue = (Integer)latency;
							break;
						}
					}
				}
				catch( Exception e )
				{
					returnValue = (Integer)hostLatencies.get( 0 );
				}
			}
			return returnValue;
		}
		
		public static long getMinLatency()
		{
			long returnValue = -1;
			if( !cancelled )
			{
				returnValue = findMinLatency();
			}
			return returnValue;
		}
				
		// randomize the returned latency by -1 or 0 ms
		public static int getRandomizedLatency()
		{
			int returnValue = 0;
			if( !cancelled )
			{
				Random rand = new Random();
				int minLatency = findMinLatency();
				// A missing latency (-1) leaves the result at 0; otherwise a minimum of 30 yields
				// 29 or 30.
				if( minLatency >= 0 )
				{
					returnValue = minLatency + ( rand.nextInt( 2 ) - 1 );
				}
			}
			return returnValue;
		}
		
		public static double getProgress()
		{
			return progress;
		}
		public static void setCancelled( boolean cancelled )
		{
			LatencyTest.cancelled = cancelled;
		}
		public static void setProgress( double progress )
		{
			LatencyStats.progress = progress;
		}
	}
}
