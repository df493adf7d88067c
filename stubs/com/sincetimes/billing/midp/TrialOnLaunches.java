// Stand-in for the billing SDK's launch check, which is not served here. It never takes a payment:
// it answers unpaid, and only a test's own call to answerPaid makes it answer paid.
package com.sincetimes.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches {

    private static boolean paid = false;

    private TrialOnLaunches() {
    }

    /** For tests only: what the next checks answer. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** True when the launch is paid for; false ends the app before it shows anything. */
    public static boolean checkOnLaunchesBilling(MIDlet midlet) {
        return paid;
    }
}
