/*
 * Stand-in for org.quietmodem.Quiet.ModemException (Quiet, a modem over sound), which no registry
 * serves here: the modem could not be set up.
 */
package org.quietmodem.Quiet;

public class ModemException extends Exception {

    public ModemException(String message) {
        super(message);
    }
}
