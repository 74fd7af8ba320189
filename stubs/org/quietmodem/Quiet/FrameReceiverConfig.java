/*
 * Stand-in for org.quietmodem.Quiet.FrameReceiverConfig (Quiet, a modem over sound), which no
 * registry serves here. Only the constructor this app calls: it names the modem profile.
 */
package org.quietmodem.Quiet;

import android.content.Context;

import java.io.IOException;

public class FrameReceiverConfig {

    final String mProfile;

    public FrameReceiverConfig(Context context, String profile) throws IOException {
        if (profile == null || profile.isEmpty()) {
            throw new IOException("No modem profile named");
        }
        mProfile = profile;
    }
}
