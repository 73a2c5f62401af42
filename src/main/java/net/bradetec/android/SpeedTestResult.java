/*
 * Stores one finished speed test as a serializable value and turns its fields into text. The
 * display getters show "-" for sentinel values: downloadBytes or uploadBytes -1, jitter -1, ping
 * -2, latitude 91 and longitude 181. networkType packs two things. Its last decimal digit is the
 * connection kind named by getNetworkTypeString, and its hundreds range is the radio band that
 * isInNetworkBand tests and getNetworkLabel names. toCsvRow writes the stored fields as one
 * comma-separated line.
 */
package net.bradetec.android;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class SpeedTestResult implements Serializable
{
    private int resultId;
    private String serverResultId;
    private int downloadKbps;
    private int uploadKbps;
    private String date;
    private String networkName;
    private int networkType;
    private String ipAddress;
    private String isp;
    private String serverLabel;
    private long downloadBytes;
    private long uploadBytes;
    private boolean scheduled;
    private int ping;
    private int jitter;
    private String plResultId;
    private double latitude;
    private double longitude;
    private boolean usedSocket;
    private boolean interfaceMeasurement;

    public SpeedTestResult(int resultId, String serverResultId, int downloadKbps, int uploadKbps, int ping, int jitter, String date, String networkName, int networkType, double latitude, double longitude, String ipAddress, String isp, boolean usedSocket, boolean interfaceMeasurement, String serverLabel, long downloadBytes, long uploadBytes, boolean scheduled, String plResultId)
    {
        this.resultId = resultId;
        this.serverResultId = serverResultId;
        this.downloadKbps = downloadKbps;
        this.uploadKbps = uploadKbps;
        this.ping = ping;
        this.jitter = jitter;
        this.date = date;
        this.networkName = networkName;
        this.networkType = networkType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.ipAddress = ipAddress;
        this.isp = isp;
        this.usedSocket = usedSocket;
        this.interfaceMeasurement = interfaceMeasurement;
        this.serverLabel = serverLabel;
        this.downloadBytes = downloadBytes;
        this.uploadBytes = uploadBytes;
        this.scheduled = scheduled;
        this.plResultId = plResultId;
    }

    /**
     * Codes outside 0 to 4, including the negative remainders that a negative networkType gives,
     * return "unknown".
     */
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
        // Only networkName and serverLabel are cleaned, and both must be non-null. Other strings go
        // into the row unchanged.
        String networkNameParsed = networkName.replaceAll(",", "").replaceAll("\"","");
        // Commas in the label become "|" rather than being dropped as in networkName, so the
        // label's parts stay apart without adding columns.
        String serverLabelParsed = serverLabel.replaceAll(",", "|").replaceAll("\"","");
        //remove from string: , and "

        int netTypeRest = -1;
        // Example: networkType 1302 has last digit 2, which gives "mobile fast", and netSSIDRest
        // 130 for the following column.
        netTypeRest = this.networkType % 10;
        String netTypeString = getNetworkTypeString(netTypeRest);

        int netSSIDRest = -1;
        // Integer division drops the connection digit; everything above it goes into the column
        // after the type name.
        netSSIDRest = this.networkType / 10;

        // The column order is the row format: 18 columns. serverResultId, plResultId and usedSocket
        // are not written.
        String csvRow = resultId + "," + date + "," + downloadKbps + "," + uploadKbps + "," +
                ping + "," + jitter + "," +
                ipAddress + "," + isp + "," +
                networkNameParsed + "," + netTypeString + "," + netSSIDRest + "," +
                interfaceMeasurement + "," + scheduled + "," +
                serverLabelParsed + "," + latitude + "," + longitude + "," +
                downloadBytes + "," + uploadBytes;
        return csvRow;
    }

    public String getDownloadMbText()
    {
        if (downloadBytes != -1)
        {
            DecimalFormat df = new DecimalFormat("0.00");
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            df.setDecimalFormatSymbols(symbols);
            // Divides by 1048576, so 5242880 bytes gives 5.0 and prints "5,00": two decimals with
            // a comma separator whatever the device locale.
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

    public String getDate()
    {
        return date;
    }

    public String getDateHtml()
    {
        // Moves the last five characters into small text on a new line. A date shorter than five
        // characters makes substring throw. For a 16-character date, the first 11 characters stay
        // on the first line.
        return date.substring(0,date.length()-5) + "<br><small>" + date.substring(date.length() - 5, date.length()) + "</small>";
    }

    public int getDownloadKbps()
    {
        return downloadKbps;
    }

    public int getResultId()
    {
        return resultId;
    }

    public String getServerResultId()
    {
        return serverResultId;
    }

    public String getPlResultId()
    {
        return plResultId;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public String getIsp()
    {
        if (TextUtils.isEmpty(this.isp))
            return "-";
        else
            return isp;
    }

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
        // 91 is above any real latitude and matches the unset default in ServerNode.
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
        // Ping uses -2 as its empty marker, unlike jitter's -1, so a ping of -1 is shown as "-1".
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

    public String getNetworkName()
    {
        return networkName;
    }

    public boolean isScheduled()
    {
        return scheduled;
    }

    public String getServerLabel()
    {
        // A null or empty server label shows as "Auto".
        if (TextUtils.isEmpty(serverLabel))
            return "Auto";
        else
            return serverLabel;
    }

    public int getNetworkType()
    {
        return networkType;
    }

    /**
     * The checks run in this order and the first match wins. With includeWifi, a last digit of 1
     * returns WiFi before any band check. Bands 20, 13 and 19 give 5G, LTE and LTE+. Bands 1, 2,
     * 4, 7, 11 and 16 give 2G. Band 18, or any value up to 100, gives an empty label, and
     * everything else gives 3G. Example: 1302 gives LTE and 305 gives 3G. 100 gives 2G because
     * band 1 is tested before the up-to-100 rule.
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

    public int getUploadKbps()
    {
        return uploadKbps;
    }

    public boolean isInterfaceMeasurement()
    {
        return interfaceMeasurement;
    }

    public boolean isInNetworkBand(int bandNumber)
    {
        // Band n covers networkType from n*100 up to but not including (n+1)*100, so band 13 is
        // 1300 through 1399.
        if(this.networkType >= bandNumber * 100 && this.networkType < (bandNumber + 1) * 100)
            return true;
        else
            return false;
    }
}
