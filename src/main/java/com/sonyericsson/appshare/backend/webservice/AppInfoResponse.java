/*
 * Immutable pair of a package name and its display name, built by AppInfo.
 */
package com.sonyericsson.appshare.backend.webservice;

public class AppInfoResponse {
    
    public final String pkgName, name;
    
    public AppInfoResponse(String pkgName, String name) {
        this.pkgName = pkgName;
        this.name = name;
    }
}
