/*
 * Gson shape for the list of nearby accounts under the response's "data" key. Each account carries
 * a distance, a name, a logo, issue-system details and a flag for the issue-management module, all
 * read through getters.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.nearestAccounts;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NearestAccountsResponse {

    @SerializedName("data")
    public ArrayList<NearestAccount> accounts;

    public class NearestAccount {
        int accountId = -1;
        @SerializedName("distanceInMetres")
        double distance = -1;
        String issueSystemName;
        String issueSystemUri;
        String logo;
        String name;
        @SerializedName("hasIssueManagementModule")
        boolean hasIssueManagement = false;
        int id = -1;


        public String getIssueSystemUri() {
            // Returns null only when the name is exactly the empty string. A null name still
            // returns the stored URI, while a name of "" gives null whatever the URI holds.
            if ("".equals(issueSystemName))
                return null;
            return issueSystemUri;
        }

        public int getAccountId() {
            return accountId;
        }

        public double getDistance() {
            return distance;
        }

        public String getIssueSystemName() {
            return issueSystemName;
        }

        public String getLogo() {
            return logo;
        }

        public String getName() {
            return name;
        }

        public boolean isHasIssueManagement() {
            return hasIssueManagement;
        }
    }
}
