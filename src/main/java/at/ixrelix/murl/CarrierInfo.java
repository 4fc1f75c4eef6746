/*
 * Reads the network operator name and splits the SIM operator code into its country (MCC) and
 * network (MNC) parts, each time through the TelephonyManager of the stored Context. Each getter
 * returns an empty string instead of null when the data is missing.
 */
package at.ixrelix.murl;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CarrierInfo {
    private Context context;
    
    public CarrierInfo(Context context) {
        super();
        this.context = context;
    }

    public String getNetworkOperatorName() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String carrierName = telephonyManager.getNetworkOperatorName();
        if(carrierName == null) carrierName="";
        return carrierName;
    }

    public String getSimMcc() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // The SIM operator string is the 3-digit MCC followed by the MNC, so "310260" gives MCC
        // "310" and MNC "260".
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator == null)
            return "";
        if (simOperator.length() < 3)
            return "";
        return simOperator.substring(0, 3);
    }

    public String getSimMnc() {
        TelephonyManager telephonyManager = (TelephonyManager)
                this.context.getSystemService(Context.TELEPHONY_SERVICE);
        
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator == null)
            return "";
        if (simOperator.length() < 3)
            return "";
        // A string of exactly three characters yields an empty MNC.
        return simOperator.substring(3);
    }
}
