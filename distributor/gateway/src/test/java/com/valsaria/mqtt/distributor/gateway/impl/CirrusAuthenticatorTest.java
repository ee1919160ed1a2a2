/*
 * Checks CirrusAuthenticator's password check against user records built by user(), which the
 * authorizer and broker tests reuse. A password set through setPassword is stored as something
 * other than the plain text, yet it still matches. A stored null matches only a null password, and
 * a value written straight to the Password field matches as plain text. A new authenticator also
 * replaces the users that any earlier instance checks.
 */
package com.valsaria.mqtt.distributor.gateway.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsaria.mqtt.distributor.gateway.record.UserRecord;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The password checks behind a broker connect.
 */
class CirrusAuthenticatorTest {

    /**
     * Package-visible helper that builds a record with a username, a password and an ACL string.
     */
    static UserRecord user(String username, String password, String acls) throws Exception {
        UserRecord record = new UserRecord();
        record.setUsername(username);
        record.setPassword(password);
        record.setACLs(acls);
        return record;
    }

    @Test
    void checksEncryptedStoredPasswords() throws Exception {
        UserRecord alice = user("alice", "pw", "RW #");
        // The stored value differs from the input, so setPassword transforms the password before
        // it is stored.
        assertNotEquals("pw", alice.getString(UserRecord.Password));
        CirrusAuthenticator authenticator = new CirrusAuthenticator(List.of(alice));

        assertTrue(authenticator.checkValid("alice", "pw".getBytes()));
        assertFalse(authenticator.checkValid("alice", "pW".getBytes()));
        assertFalse(authenticator.checkValid("alice", null));
        assertFalse(authenticator.checkValid("bob", "pw".getBytes()));
    }

    @Test
    void nullAndPlainStoredPasswords() throws Exception {
        UserRecord open = user("open", null, "R #");
        UserRecord plain = user("plain", "x", "R #");
        // Writing the field directly skips setPassword's transformation and leaves a plain stored
        // value.
        plain.setString(UserRecord.Password, "stored plain!");
        CirrusAuthenticator authenticator = new CirrusAuthenticator(List.of(open, plain));

        assertTrue(authenticator.checkValid("open", null));
        // An empty password is not the same as none: a null stored password accepts only null.
        assertFalse(authenticator.checkValid("open", "".getBytes()));
        assertTrue(authenticator.checkValid("plain", "stored plain!".getBytes()));
    }

    @Test
    void rebuildDropsRemovedUsers() throws Exception {
        CirrusAuthenticator authenticator = new CirrusAuthenticator(List.of(user("gone", "pw", "R #")));
        // Only the second instance is given kept, yet the first one now checks against it, so the
        // user table is shared across instances.
        new CirrusAuthenticator(List.of(user("kept", "pw", "R #")));

        assertFalse(authenticator.checkValid("gone", "pw".getBytes()));
        assertTrue(authenticator.checkValid("kept", "pw".getBytes()));
    }
}
