/*
 * Models the parsed city detail response as a wrapper whose CityDetailResponse holds header fields
 * plus nested wrappers for color scheme, account features, modules and GDPR agreement, each
 * keeping its payload in a data field. CityGrid.fillProperties copies most of these fields into
 * the grid model. ColorScheme turns its raw map into an AccountConfig only when getConfig is first
 * called.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.CityGrid;

import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfig;

import java.util.HashMap;

import org.json.JSONObject;

public class CityDetailData {

    public CityDetailResponse data;

    public CityDetailData(CityDetailResponse data) {
        this.data = data;
    }

    public class CityDetailResponse {
        public ColorScheme customColorScheme = null;
        public AccountFeatures accountFeatures = null;
        public Integer privateAccountMode = null;
        private String issueSystemUri = null;
        public String issueSystemName = null;
        public Modules modules = null;
        public Integer accountId = null;

        public Integer id;
        public String subtitle;
        public String logo;
        public String background;
        public String conditionsForProcessingPersonalData;
        public CityDetailGDPR gdpr;

        public CityDetailResponse(Integer id, String subtitle, String logo, String background) {
            this.id = id;
            this.subtitle = subtitle;
            this.logo = logo;
            this.background = background;
        }

        public String getIssueSystemUri() {
            // Both null and an empty string come back as null, so callers such as
            // CityGrid.fillProperties need only a null check.
            return (issueSystemUri != null && !"".equals(issueSystemUri)) ? issueSystemUri : null;
        }
    }
    public class Modules {
        public Data data = null;

        public class Data {
            /**
             * Stays false when the response carries no module flag.
             */
            public boolean issueManagement = false;
        }
    }
    public class AccountFeatures {
        public HashMap<String, Object> data;
        public AccountFeatures(HashMap<String, Object> data) {
            this.data = data;
        }

        public boolean hasStreets() {
            // Boolean.TRUE.equals gives false when the key is missing or holds a non-Boolean value
            // such as the string "true".
            return Boolean.TRUE.equals(data.get("streets"));
        }
    }
    public class ColorScheme {
        public HashMap<String, Object> data;
        public AccountConfig config = null;
        public ColorScheme(HashMap<String, Object> data) {
            this.data = data;
        }

        /**
         * The map is converted once and then dropped, so later calls return the cached config.
         * When both fields are null, the result is null.
         */
        public AccountConfig getConfig() {
            if (config != null || data == null) {
                return config;
            }

            config = new AccountConfig(new JSONObject(data), null);
            data = null;
            return config;
        }
    }
    public class CityDetailGDPR {
        public CityDetailGDPRResponse data;

        public CityDetailGDPR(CityDetailGDPRResponse data) {
            this.data = data;
        }
    }
    public class CityDetailGDPRResponse {
        public String agreement;

        public CityDetailGDPRResponse(String agreement) {
            this.agreement = agreement;
        }
    }
}
