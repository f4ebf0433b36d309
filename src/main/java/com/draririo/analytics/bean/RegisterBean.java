/*
 * Public fields describing one device, its locale and the installed app, with no behavior of their
 * own.
 */
package com.draririo.analytics.bean;

public class RegisterBean {
    public String device_id;
    public String country;
    public String lang;
    public int os_version;
    public String brand;
    public String model;
    public int app_id;
    public int version_code;
    public String advertising_id;
    public int bid;
}
