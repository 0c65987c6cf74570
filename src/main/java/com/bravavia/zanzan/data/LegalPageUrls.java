/*
 * Constants for the legal document pages, each built at class load by appending a fixed page file
 * name to the shared API base URL, so changing the base moves every page together.
 */
package com.bravavia.zanzan.data;

public final class LegalPageUrls {
    public static final String API_BASE_URL = "https://api.app.example/gdnserver/";

    public static final String USER_AGREEMENT_URL = API_BASE_URL + "zanzan-user-agreement.html";

    public static final String PRIVACY_POLICY_URL = API_BASE_URL + "zanzan-privacy-policy.html";

    public static final String CHILDREN_PRIVACY_URL = API_BASE_URL + "zanzan-children-privacy.html";

    public static final String PERSONAL_INFO_LIST_URL = API_BASE_URL + "zanzan-personal-information-collection-list.html";

    public static final String THIRD_PARTY_SHARING_URL = API_BASE_URL + "zanzan-third-party-sharing-list.html";
}
