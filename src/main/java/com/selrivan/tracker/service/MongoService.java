/*
 * Opens one MongoDB client per instance and hands out collections of the named database to the
 * entity services.
 */
package com.selrivan.tracker.service;

import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public class MongoService {
    private final MongoDatabase database;

    public MongoService(String database) {
        // Read on each construction; without the property the client targets localhost port 27017.
        // Tests set it to another server before the app starts.
        String uri = System.getProperty("tracker.mongodb.uri", "mongodb://localhost:27017");
        this.database = MongoClients.create(uri).getDatabase(database);
    }

    public MongoCollection<Document> getCollection(String name) {
        return database.getCollection(name);
    }
}
