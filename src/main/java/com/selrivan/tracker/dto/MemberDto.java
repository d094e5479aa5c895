/*
 * Holds one member record as MemberService reads and writes it; deviceId is the key that save and
 * updateLocation match on, and group selects whose placemarks MapFragment shows.
 */
package com.selrivan.tracker.dto;

import com.yandex.mapkit.geometry.Point;

public class MemberDto {
    private String deviceId;
    private String name;
    private String group;
    private String password;
    /**
     * Null when no location is known; MemberService then stores a null field and MapFragment skips
     * the member.
     */
    private Point location;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Point getLocation() {
        return location;
    }

    public void setLocation(Point location) {
        this.location = location;
    }
}
