/*
 * Stand-in for org.quietmodem.Quiet.FrameReceiverConfig (Quiet, a modem over sound), which no
 * registry serves here. Only the constructor this app calls; the stand-in's microphone hears the
 * frames as they are, whatever the modem profile.
 */
package org.quietmodem.Quiet;

import android.content.Context;

import java.io.IOException;

public class FrameReceiverConfig {

    public FrameReceiverConfig(Context context, String profile) throws IOException {
    }
}
