package net.bradetec.android;

/**
 * Host and TCP port of a test server. The default has an empty host, which callers read as "no
 * server" and skip.
 */
public class ServerEndpoint
{
    private String host;
    private int port;

    public ServerEndpoint()
    {
        host = "";
        port = 0;
    }

    public ServerEndpoint(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    /**
     * The host; callers only test it for emptiness.
     */
    public String getUrl()
    {
        return host;
    }

    /**
     * The host; callers only test it for emptiness.
     */
    public String getAddress()
    {
        return host;
    }

    @Override
    public String toString()
    {
        // Log lines print the server as host:port.
        return host + ":" + port;
    }
}
