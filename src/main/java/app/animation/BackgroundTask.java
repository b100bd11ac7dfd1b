package app.animation;

import android.os.AsyncTask;

/**
 * Base of the app's one-shot background jobs: an AsyncTask with no parameters, progress or result.
 * execute() runs onPreExecute on the calling (main) thread, doInBackground on AsyncTask's pool and
 * onPostExecute back on the main thread. Subclasses use one of the liveness checks below (under
 * their own name) to skip work whose screen is gone; each says "alive" unless overridden.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {

    public boolean isActivityValid() {
        return true;
    }

    public boolean isActivityAlive() {
        return true;
    }

    public boolean isAlive() {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isOwnerAlive() {
        return true;
    }

    public boolean canRun() {
        return true;
    }
}
