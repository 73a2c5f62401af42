package net.bradetec.android;

/**
 * The active data subscription as read by NetworkInfoCollector.getActiveSubscription: MCC+MNC
 * label, data roaming state, embedded flag and opportunistic flag.
 */
public class NetworkSample {
    private String label = "";
    private int state;
    private boolean roaming;
    private boolean opportunistic;

    public NetworkSample() {
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    public void setOpportunistic(boolean opportunistic) {
        this.opportunistic = opportunistic;
    }
}
