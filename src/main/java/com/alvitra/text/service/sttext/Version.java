/*
 * Reports the STText service name and its 2.0 version, and formats that version together with
 * build numbers taken from RuntimeVersion.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.RuntimeVersion;

public class Version extends RuntimeVersion {
  
    public static final String SERVICE_NAME = "STText";
  
    public static final int SERVICE_MAJOR_VERSION = 2;
    public static final int SERVICE_MINOR_VERSION = 0;
  
    public static int getServiceMajorVersion() {
        return SERVICE_MAJOR_VERSION;
    }
  
    public static int getServiceMinorVersion() {
        return SERVICE_MINOR_VERSION;
    }
  
    /**
     * Joins the service major and minor numbers with MAJOR_BUILD and MINOR_BUILD through the
     * shared formatter.
     */
    public static String getServiceVersionWithBuild() {
        return com.alvitra.Version.formatVersionWithBuild(SERVICE_MAJOR_VERSION, SERVICE_MINOR_VERSION,
                MAJOR_BUILD, MINOR_BUILD);
    }
  
}
