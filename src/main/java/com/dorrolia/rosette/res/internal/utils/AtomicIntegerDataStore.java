/*
 * Keeps named integer counters in a concurrent map and saves or restores the whole store as one
 * JSON file with Jackson. Callers get or create a counter by key and update it in place. serialize
 * and deserialize reach the map through the data property's getter and setter.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtomicIntegerDataStore {
    private static final Logger LOG = LoggerFactory.getLogger(AtomicIntegerDataStore.class);

    /**
     * setData replaces this map outright, so a map reference taken earlier from getData stops
     * seeing new counters after a reload.
     */
    private Map<String, AtomicInteger> data;

    public AtomicIntegerDataStore() {
        this.data = Maps.newConcurrentMap();
    }

    public Map<String, AtomicInteger> getData() {
        return data;
    }

    public void setData(Map<String, AtomicInteger> data) {
        // Copies into a ConcurrentHashMap so a store read back by Jackson keeps the concurrent map
        // that getOrInsert relies on, whatever map type is passed in.
        this.data = new ConcurrentHashMap<>(data);
    }

    public AtomicInteger get(String key){
        // Returns null for an unknown key; getOrInsert creates the counter instead.
        return this.data.get(key);
    }

    /**
     * Returns the counter for the key, first adding one that starts at zero if the key is absent.
     * The map is concurrent, so threads asking for the same new key get the same counter.
     */
    public AtomicInteger getOrInsert(String key){
        this.data.putIfAbsent(key, new AtomicInteger());
        return this.get(key);
    }

    public static boolean serialize(AtomicIntegerDataStore dataStore, File file){
        ObjectMapper mapper = new ObjectMapper();
        try {
            mapper.writeValue(file, dataStore);
            return true;
        } catch (IOException e) {
            LOG.error("Failed to serialize data to " + file, e);
            // The failure is logged and reported as false rather than thrown.
            return false;
        }
    }

    public static AtomicIntegerDataStore deserialize(File file){
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.readValue(file, AtomicIntegerDataStore.class);
        } catch (IOException e) {
            // Any read or parse failure, including a missing file, yields an empty store, so a
            // first run starts from zero counters.
            return new AtomicIntegerDataStore();
        }
    }
}
