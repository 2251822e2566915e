package common;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/** Starts an IntentSender for a result, as Activity.startIntentSenderForResult does. */
public interface IntentSenderStarter {
    void startIntentSender(IntentSender intentSender, int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException;
}
