/*
 * Holds process-wide session state in one static ContextData: the signed-in member and group, the
 * hashed device id set by MainActivity, and the last known device location. The fields are
 * volatile, so writes from background threads are seen on the main thread.
 */
package com.selrivan.tracker.service;

import com.selrivan.tracker.dto.GroupDto;
import com.selrivan.tracker.dto.MemberDto;
import com.yandex.mapkit.geometry.Point;

public class ContextService {
    public static final ContextData Context = new ContextData();

    public static class ContextData {
        public volatile MemberDto member;
        public volatile GroupDto group;
        public volatile String deviceId;
        public volatile Point deviceLocation;

        public void setMember(MemberDto member) {
            this.member = member;
        }

        public void setGroup(GroupDto group) {
            this.group = group;
        }
    }
}
