// Stand-in for the fir.im SDK's im.fir.sdk.FIR (crash reporting / update service). Nothing is reported here.
package im.fir.sdk;

import android.content.Context;

public class FIR {

    public static void init(Context context) {
    }
}
