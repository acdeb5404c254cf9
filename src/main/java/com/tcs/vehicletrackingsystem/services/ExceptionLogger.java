/*
 * Declares one static method that takes four log values; its body runs no statements.
 */
package com.tcs.vehicletrackingsystem.services;

import java.util.Date;

public class ExceptionLogger {


    public static void exceptionLogger(String dividerText, String apiClass, String apiErrorException, Date deviceTime){

    }

}
