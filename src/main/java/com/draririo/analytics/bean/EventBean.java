/*
 * Plain data holder for one tracked event and its user and app.
 */
package com.draririo.analytics.bean;

public class EventBean {
    public long user_id;

    public int app_id;
    public int app_ver;
    public String action;    // 事件
    public String label;
    public String param;

    public String time;
}
