package net.bradetec.android;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * One stored test result. Text getters show "-" for the markers -1 (bytes, jitter), -2 (ping), 91
 * (latitude) and 181 (longitude), all outside valid ranges.
 */
public class SpeedTestResult implements Serializable
{
    private int resultId;
    private String provider;
    private int ispId;
    private int serverId;
    private String serverName;
    private String dateTime;
    private int networkType;
    private String serverCountry;
    private String hostName;
    private String ispName;
    private long downloadBytes;
    private long uploadBytes;
    private boolean isValid;
    private int ping;
    private int jitter;
    private String testDate;
    private double latitude;
    private double longitude;
    private boolean wasFlagged;
    private boolean isPrivate;

    public SpeedTestResult(int resultId, String provider, int ispId, int serverId, int ping, int jitter, String serverName, String dateTime, int networkType, double latitude, double longitude, String serverCountry, String hostName, boolean wasFlagged, boolean isPrivate, String ispName, long downloadBytes, long uploadBytes, boolean isValid, String testDate)
    {
        this.resultId = resultId;
        this.provider = provider;
        this.ispId = ispId;
        this.serverId = serverId;
        this.ping = ping;
        this.jitter = jitter;
        this.serverName = serverName;
        this.dateTime = dateTime;
        this.networkType = networkType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.serverCountry = serverCountry;
        this.hostName = hostName;
        this.wasFlagged = wasFlagged;
        this.isPrivate = isPrivate;
        this.ispName = ispName;
        this.downloadBytes = downloadBytes;
        this.uploadBytes = uploadBytes;
        this.isValid = isValid;
        this.testDate = testDate;
    }

    private static String getNetworkTypeString(int connectType)
    {
        switch (connectType)
        {
            case 0: return "unknown";
            case 1: return "wifi";
            case 2: return "mobile fast";
            case 3: return "mobile slow";
            case 4: return "other";
            default: return "unknown";
        }
    }

    public String toCsvRow()
    {
        // Only dateTime and ispName are cleaned, and both must be non-null. Other strings go into
        // the row unchanged.
        String dateTimeParsed = dateTime.replaceAll(",", "").replaceAll("\"","");
        String ispNameParsed = ispName.replaceAll(",", "|").replaceAll("\"","");
        //remove from string: , and "

        int netTypeRest = -1;
        // networkType packs fields. The last digit is the connection kind, and the rest becomes
        // its own column. For example, 1301 gives "wifi" and 130, and isInNetworkBand reads the
        // hundreds as band 13.
        netTypeRest = this.networkType % 10;
        String netTypeString = getNetworkTypeString(netTypeRest);

        int netSSIDRest = -1;
        netSSIDRest = this.networkType / 10;

        // The column order is the row format: 18 columns. Provider, testDate and wasFlagged are
        // not written.
        String csvRow = resultId + "," + serverName + "," + ispId + "," + serverId + "," +
                ping + "," + jitter + "," +
                serverCountry + "," + hostName + "," +
                dateTimeParsed + "," + netTypeString + "," + netSSIDRest + "," +
                isPrivate + "," + isValid + "," +
                ispNameParsed + "," + latitude + "," + longitude + "," +
                downloadBytes + "," + uploadBytes;
        return csvRow;
    }

    /**
     * Bytes divided by 1024², two decimals, always with a comma separator. For example, 5242880
     * gives "5,00".
     */
    public String getDownloadMbText()
    {
        if (downloadBytes != -1)
        {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            df.setDecimalFormatSymbols(symbols);
            float testedSpeedMb = downloadBytes / (1024f * 1024f);
            return df.format(testedSpeedMb);
        }
        else
            return "-";
    }

    public String getUploadMbText()
    {
        if (uploadBytes != -1)
        {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            df.setDecimalFormatSymbols(symbols);
            float testedSpeedMb = uploadBytes / (1024f * 1024f);
            return df.format(testedSpeedMb);
        }
        else
            return "-";
    }

    public String getServerName()
    {
        return serverName;
    }

    public String getServerNameHtml()
    {
        // Puts the last five characters on a second, smaller line. Needs a name of at least five
        // characters, or substring throws.
        return serverName.substring(0,serverName.length()-5) + "<br><small>" + serverName.substring(serverName.length() - 5, serverName.length()) + "</small>";
    }

    public int getIspId()
    {
        return ispId;
    }

    public int getResultId()
    {
        return resultId;
    }

    public String getProvider()
    {
        return provider;
    }

    public String getTestDate()
    {
        return testDate;
    }

    public String getServerCountry()
    {
        return serverCountry;
    }

    public String getHostName()
    {
        if (TextUtils.isEmpty(this.hostName))
            return "-";
        else
            return hostName;
    }

    /**
     * Jitter uses -1 as its marker, while ping uses -2.
     */
    public String getJitter()
    {
        if (jitter == -1)
            return "-";
        else
            return Long.valueOf(jitter).toString();
    }

    public double getLatitude()
    {
        return latitude;
    }

    public String getLatitudeText()
    {
        if (latitude != 91)
            return Double.valueOf(latitude).toString();
        else
            return "-";
    }

    public int getPing()
    {
        return ping;
    }

    public String getPingText()
    {
        if (ping == -2)
            return "-";
        else
            return Long.valueOf(ping).toString();
    }

    public double getLongitude()
    {
        return longitude;
    }

    public String getLongitudeText()
    {
        if (longitude != 181)
            return Double.valueOf(longitude).toString();
        else
            return "-";
    }

    public String getDateTime()
    {
        return dateTime;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public String getIspName()
    {
        // A null or empty ISP name shows as "Auto".
        if (TextUtils.isEmpty(ispName))
            return "Auto";
        else
            return ispName;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    /**
     * Order matters: WiFi (if asked for and the last digit is 1) wins over every band. Band 18 or
     * a value up to 100 with no listed band gives "", and any other value above 100 gives "3G".
     */
    public String getNetworkLabel(boolean includeWifi)
    {
        if(includeWifi && networkType % 10 == 1)
            return "WiFi";
        if(isInNetworkBand(20))
            return "5G";
        if(isInNetworkBand(13))
            return "LTE";
        if(isInNetworkBand(19))
            return "LTE+";
        if(isInNetworkBand(7) || isInNetworkBand(4) || isInNetworkBand(2) || isInNetworkBand(1) || isInNetworkBand(11) || isInNetworkBand(16))
            return "2G";
        if(isInNetworkBand(18) || networkType <= 100)
            return "";
        return "3G";
    }

    public int getServerId()
    {
        return serverId;
    }

    public boolean isPrivate()
    {
        return isPrivate;
    }

    /**
     * Band n covers n*100 through n*100+99, e.g. band 13 is 1300..1399.
     */
    public boolean isInNetworkBand(int bandNumber)
    {
        if(this.networkType >= bandNumber * 100 && this.networkType < (bandNumber + 1) * 100)
            return true;
        else
            return false;
    }
}
