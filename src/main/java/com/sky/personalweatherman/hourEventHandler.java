/*
 * Declares a class whose constructor takes a daily event and a weather list.
 */
package com.sky.personalweatherman;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class hourEventHandler {

    public hourEventHandler(eventHandler daily_event, ArrayList<LinkedHashMap<String, String>> weather_list){

    }
}
