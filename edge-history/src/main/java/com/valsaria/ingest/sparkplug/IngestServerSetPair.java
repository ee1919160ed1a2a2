package com.valsaria.ingest.sparkplug;

/**
 * Defines a simple record, or single class data type, which is used as a key for matching an ingest instance
 * object
 * 
 * @param setId   The ingest server set configuration id
 * @param setName The name of the ingest server set configuration defined
 */
public record IngestServerSetPair(Long setId, String setName) {
}
