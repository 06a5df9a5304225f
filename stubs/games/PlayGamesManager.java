// Stand-in for a games sign-in and scores service, which can't be had here: it never signs in
// (each connect answers false to the listener) and logs what it is sent.
package games;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * isConnected always gives false, and reconnect just runs connect again, so a listener set
 * beforehand hears false on each try; with no listener set, connect only logs.
 */
public class PlayGamesManager
{
    public interface PlayGamesSignInListener {
        void onSignInResult(Boolean success);
    }

    private static final String TAG = "PlayGamesManager";
    private PlayGamesSignInListener listener;

    public PlayGamesManager(Activity activity, String storeId, String appKey, String scoresId, String gameId, boolean tv) {
        Log.i(TAG, "store " + storeId + ", scores " + scoresId + ", game " + gameId);
    }

    public void setSignInListener(PlayGamesSignInListener listener) {
        this.listener = listener;
    }

    public void connect() {
        Log.i(TAG, "connect: not signed in");
        if(listener != null)
            listener.onSignInResult(false);
    }

    public void reconnect() {
        connect();
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
    }

    public void signOut() {
        Log.i(TAG, "signOut");
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void submitEvent(String eventId, String increment, String extra) {
        Log.i(TAG, "submitEvent " + eventId + " " + increment + " " + extra);
    }

    public void incrementAchievement(String achievementId, int increment) {
        Log.i(TAG, "incrementAchievement " + achievementId + " " + increment);
    }

    public void unlockAchievement(String achievementId, String score, String subscribers) {
        Log.i(TAG, "unlockAchievement " + achievementId + " " + score + " " + subscribers);
    }

    public void submitScore(String boardId, int value, String playerId) {
        Log.i(TAG, "submitScore " + boardId + " " + value + " " + playerId);
    }

    public void postMessage(String message) {
        Log.i(TAG, "postMessage " + message);
    }
}
