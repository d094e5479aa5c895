/*
 * Maps GroupDto to documents in the groups collection, keyed by the name field: load returns the
 * first document with that name, and save writes the whole document by name.
 */
package com.selrivan.tracker.service.entity;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.selrivan.tracker.dto.GroupDto;
import com.selrivan.tracker.service.MongoService;

import org.bson.Document;

public class GroupService {
    private final MongoCollection<Document> groups;

    public GroupService(MongoService mongoService) {
        groups = mongoService.getCollection("groups");
    }

    public GroupDto load(String name) {
        Document document = groups.find(Filters.eq("name", name)).first();
        // No match gives null rather than an empty group, so callers must check for it.
        if (document == null) return null;
        GroupDto group = new GroupDto();
        group.setName(document.getString("name"));
        group.setPassword(document.getString("password"));
        return group;
    }

    public void save(GroupDto group) {
        Document document = new Document("name", group.getName()).append("password", group.getPassword());
        // Replace with upsert: a stored name gets its whole document replaced and a new name is
        // inserted, so saving the same name twice leaves one document.
        groups.replaceOne(Filters.eq("name", group.getName()), document, new ReplaceOptions().upsert(true));
    }
}
