package net.bradetec.android;

/**
 * The active data subscription as read by NetworkInfoCollector.getActiveSubscription: MCC+MNC
 * label, data roaming state, embedded flag and opportunistic flag.
 */
public class NetworkSample {
    private String label = "";
    private int dataRoaming;
    private boolean embedded;
    private boolean opportunistic;

    public NetworkSample() {
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDataRoaming(int dataRoaming) {
        this.dataRoaming = dataRoaming;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setOpportunistic(boolean opportunistic) {
        this.opportunistic = opportunistic;
    }
}
