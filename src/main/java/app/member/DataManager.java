package app.member;

import app.action2.ApiResponse;

/**
 * Pulls the project content from the content server (MemberRequests.syncProject), which caches
 * changed content in the shared preferences.
 */
public class DataManager {
    private static final DataManager INSTANCE = new DataManager();

    private DataManager() {
    }

    public static DataManager getInstance() {
        return INSTANCE;
    }

    /** The sync answer: "dataChanged" tells whether new content was cached. */
    public ApiResponse getPullResponse() {
        return MemberRequests.getInstance().syncProject();
    }
}
