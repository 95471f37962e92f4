/*
 * Reports whether Android has an active network, using ConnectivityManager. A null active network
 * gives false and logs a line through CSVhandler, and any exception also gives false. Anything
 * else gives true, which means only that a network exists.
 */
package com.sky.personalweatherman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {

    public static boolean isNetworkConnected;

    public static boolean checkConnection(Context context){
        try {
            CSVhandler csVhandler = new CSVhandler(context);
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo == null) {
                csVhandler.writeLog("Network Info Empty");
                return false;
            }
            return true;
        }catch(Exception exc){
            exc.printStackTrace();
        }
        return false;
    }
}
