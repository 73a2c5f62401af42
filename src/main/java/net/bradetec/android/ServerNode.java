/*
 * Holds one test server's identity, endpoint, location and ping results. The full constructor
 * computes the great-circle distance to the client once, from both coordinate pairs. Ping tasks
 * later update reachable, pingResult and bestPing through the setters, and toString delegates to
 * the endpoint.
 */
package net.bradetec.android;

public class ServerNode
{
    private int serverId;
    private String name;
    private String city;
    private String country;
    private ServerEndpoint endpoint;
    private double distanceKm;
    private double longitude;
    private double latitude;
    private int pingResult;
    private double bestPing;
    private boolean reachable;
    private boolean pinged;

    public ServerNode()
    {
        // The defaults are out-of-range markers: latitude 91 and longitude 181 lie outside valid
        // coordinates, and id -1 and distance -1 mean unset. bestPing 99999 lets the first real
        // ping replace it through updateBestPing.
        serverId = -1;
        name = "";
        city = "";
        country = "";
        endpoint = new ServerEndpoint();
        bestPing = 99999;
        longitude = 181;
        latitude = 91;
        pingResult = 0;
        distanceKm = -1;
        pinged = false;
        reachable = false;
    }

    public ServerNode(int serverId, String name, String city, String country, ServerEndpoint endpoint, double longitude, double latitude, int pingResult, boolean pinged, double clientLongitude, double clientLatitude)
    {
        this.serverId = serverId;
        this.name = name;
        this.city = city;
        this.country = country;
        this.endpoint = endpoint;
        bestPing = 99999;
        this.longitude = longitude;
        this.latitude = latitude;
        this.pingResult = pingResult;
        // This constructor takes longitude before latitude, but haversineKm expects latitude
        // first, so the values are passed in swapped order here.
        this.distanceKm = haversineKm(latitude, longitude, clientLatitude, clientLongitude);
        this.pinged = pinged;
        reachable = false;
    }

    private double haversineKm(double latStart, double lonStart, double latEnd, double lonEnd)
    {
        int earthRadiusKm = 6371;
        double latDiff = Math.toRadians(latEnd - latStart);
        double lonDiff = Math.toRadians(lonEnd - lonStart);

        double haversineA = Math.sin(latDiff/2) * Math.sin(latDiff/2) +
                Math.cos(Math.toRadians(latStart)) * Math.cos(Math.toRadians(latEnd)) *
                        Math.sin(lonDiff/2) * Math.sin(lonDiff/2);
        // Example: two points one degree of latitude apart on the same meridian give a ≈ 7.6e-5, c
        // ≈ 0.01745 rad and a distance of about 111.2 km.
        double haversineC = 2 * Math.atan2(Math.sqrt(haversineA), Math.sqrt(1-haversineA));
        double haversineD = earthRadiusKm * haversineC;

        return haversineD;
    }

    public int getPingResult()
    {
        return pingResult;
    }

    public boolean isReachable()
    {
        return reachable;
    }

    public String getCountry()
    {
        return country;
    }

    public double getDistanceKm()
    {
        return distanceKm;
    }

    public int getServerId()
    {
        return serverId;
    }

    public double getBestPing()
    {
        return bestPing;
    }

    public String getName()
    {
        return name;
    }

    public ServerEndpoint getEndpoint()
    {
        return endpoint;
    }

    public void setPingResult(int pingResult)
    {
        this.pingResult = pingResult;
    }

    public void setReachable(boolean reachable)
    {
        this.reachable = reachable;
    }

    public void setBestPing(double bestPingMs)
    {
        this.bestPing = bestPingMs;
    }

    public void updateBestPing(double currentPing)
    {
        // Keeps the minimum, so repeated pings only lower bestPing; setBestPing overwrites without
        // comparing.
        if (this.bestPing > currentPing)
            this.bestPing = currentPing;
    }

    @Override
    public String toString()
    {
        return endpoint.toString();
    }

}
