/*
 * Holds the status, type, bandwidth and band shared by every cell entry, with empty strings and -1
 * as unset defaults. It also ranks the status so callers can order entries.
 */
package cellinfo;

import org.json.JSONObject;

public abstract class BaseCellInfo {
    protected String status;
    protected String type;
    protected int bandwidth;
    protected int band;

    public BaseCellInfo() {
        this.status = "";
        this.type = "";
        this.bandwidth = -1;
        this.band = -1;
    }

    public abstract JSONObject toJson();

    public abstract JSONObject toCompactJson();

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Maps the status to a rank: PrimaryServing is 0, SecondaryServing 1,
     * SecondaryServingCandidate 2 and any other string 3. A null status throws
     * NullPointerException.
     */
    public int getServingRank() {
        int servingRank;
        if (status.equals("PrimaryServing")) {
            servingRank = 0;
        } else if (status.equals("SecondaryServing")) {
            servingRank = 1;
        } else if (status.equals("SecondaryServingCandidate")) {
            servingRank = 2;
        } else {
            servingRank = 3;
        }

        return servingRank;
    }
}
