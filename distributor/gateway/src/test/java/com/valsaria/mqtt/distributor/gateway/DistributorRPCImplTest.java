/*
 * Exercises DistributorRPCImpl's Users config calls against records held by a StandinGateway. Each
 * test starts from one saved user, alice, and checks that a create or overwrite that throws
 * CirrusException leaves the stored users exactly as they were.
 */
package com.valsaria.mqtt.distributor.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valsaria.common.util.exception.CirrusException;
import com.valsaria.mqtt.distributor.gateway.record.UserRecord;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinGateway;

/**
 * The distributor's script config calls on its users, against the stand-in gateway's records.
 */
class DistributorRPCImplTest {

    @TempDir
    File dataFolder;

    private StandinGateway gateway;
    private DistributorRPCImpl rpc;

    @BeforeEach
    void setUp() throws Exception {
        gateway = new StandinGateway(dataFolder);
        // DistributorSettings is a singleton, so the context is set on it before the RPC object is
        // built and used.
        DistributorSettings.getInstance().setContext(gateway);
        rpc = new DistributorRPCImpl(gateway);
        UserRecord alice = gateway.getPersistenceInterface().createNew(UserRecord.META);
        alice.setUsername("alice");
        alice.setPassword("secret");
        alice.setACLs("RW #");
        // As the only record saved, alice is the record that failedOverwriteKeepsTheUser looks up
        // by id 1.
        gateway.getPersistenceInterface().save(alice);
    }

    @AfterEach
    void tearDown() {
        gateway.shutdown();
    }

    @Test
    void createWithAnUnknownKeyFails() throws Exception {
        // Colour is not a user field, so the create is refused and bob is not stored; the read
        // afterwards shows alice still as the only user.
        assertThrows(CirrusException.class,
                () -> rpc.createConfigImpl("Users", Map.of("Username", "bob", "Password", "pw", "Colour", "red")));
        assertEquals(List.of("alice"), rpc.readConfigImpl("Users").stream().map(user -> user.get("Username")).toList());
    }

    @Test
    void createOfAnExistingUsernameFails() throws Exception {
        // A second user named alice is refused, and the stored ACLs stay RW # instead of becoming
        // R #.
        assertThrows(CirrusException.class,
                () -> rpc.createConfigImpl("Users", Map.of("Username", "alice", "Password", "pw", "ACLs", "R #")));
        assertEquals(List.of("RW #"), rpc.readConfigImpl("Users").stream().map(user -> user.get("ACLs")).toList());
    }

    @Test
    void failedOverwriteKeepsTheUser() throws Exception {
        assertThrows(CirrusException.class,
                () -> rpc.updateConfigImpl("Users", 1L, "Overwrite", Map.of("Username", "alice", "Colour", "red")));
        assertEquals(List.of(Map.of("Id", 1L, "Username", "alice", "Password", "******", "ACLs", "RW #")),
                rpc.readConfigImpl("Users"));
        assertEquals("secret", gateway.getPersistenceInterface().find(UserRecord.META, 1L).getPassword());
    }
}
