/*
 * Host fix for android.os.ResultReceiver, not the app's code: Robolectric's built-in shadow calls
 * onReceiveResult at once on the sending thread, where Android posts it to the receiver's Handler.
 * This shadow replaces it and implements nothing, so Android's own send runs: a local receiver
 * with a Handler gets the result on that Handler's thread, one without a Handler at once.
 */
package resultreceiver;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class ShadowResultReceiver {
}
