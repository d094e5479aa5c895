package com.selrivan.tracker.service.entity;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;
import com.selrivan.tracker.dto.MemberDto;
import com.selrivan.tracker.service.MongoService;
import com.yandex.mapkit.geometry.Point;

import org.bson.Document;
import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;

public class MemberService {
    private final MongoCollection<Document> members;

    public MemberService(MongoService mongoService) {
        members = mongoService.getCollection("members");
    }

    public MemberDto read(Bson filter) {
        // Only the first match is converted; null when nothing matches.
        return members.find(filter).map(MemberService::toMember).first();
    }

    public List<MemberDto> readAll(Bson filter) {
        // Collects every match into a new list, which is empty, not null, when nothing matches.
        return members.find(filter).map(MemberService::toMember).into(new ArrayList<>());
    }

    public void save(MemberDto member) {
        Document document = new Document("deviceId", member.getDeviceId())
                .append("name", member.getName())
                .append("group", member.getGroup())
                .append("password", member.getPassword())
                .append("location", toDocument(member.getLocation()));
        // Upsert by deviceId, so saving again from the same device replaces its member document
        // instead of adding one.
        members.replaceOne(Filters.eq("deviceId", member.getDeviceId()), document, new ReplaceOptions().upsert(true));
    }

    public void updateLocation(MemberDto member) {
        // Unlike save, no upsert: a deviceId with no document changes nothing, and the other
        // fields stay as stored.
        members.updateOne(Filters.eq("deviceId", member.getDeviceId()), Updates.set("location", toDocument(member.getLocation())));
    }

    private static Document toDocument(Point point) {
        // A null point is written as a null location field, not an absent one.
        return point == null ? null : new Document("latitude", point.getLatitude()).append("longitude", point.getLongitude());
    }

    private static MemberDto toMember(Document document) {
        MemberDto member = new MemberDto();
        member.setDeviceId(document.getString("deviceId"));
        member.setName(document.getString("name"));
        member.setGroup(document.getString("group"));
        member.setPassword(document.getString("password"));
        // get with Document.class gives null for a missing field and for a stored null alike, so
        // both leave the location null; getDouble needs both coordinates stored as doubles.
        Document location = document.get("location", Document.class);
        if (location != null)
            member.setLocation(new Point(location.getDouble("latitude"), location.getDouble("longitude")));
        return member;
    }
}
