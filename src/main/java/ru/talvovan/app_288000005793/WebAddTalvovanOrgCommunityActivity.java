package ru.talvovan.app_288000005793;

import app.forums.ForumAccess;

/**
 * The web form that creates a channel (a community of the organization), opened from the
 * channels screen with WebAppUrlActivity's extras. When it closes, the user's channels are asked
 * for again, so a channel made in it shows in the list.
 */
public class WebAddTalvovanOrgCommunityActivity extends WebAppUrlActivity {

    @Override
    protected void onDestroy() {
        ForumAccess.refresh();
        super.onDestroy();
    }
}
