/*
 * Checks CirrusAuthorizer's read and write decisions, which come from ACL strings of
 * comma-separated entries: access letters (R, W or RW), a space, then a topic pattern. Users and
 * the anonymous flag are set through static methods, so their state is shared across tests; each
 * test resets anonymous access afterwards and uses its own user names. The tests cover the access
 * letters, the + and # wildcards for publish topics and subscribe filters, skipped malformed
 * entries, replacement of rights on update, and unknown or null users.
 */
package com.valsaria.mqtt.distributor.gateway.impl;

import static com.valsaria.mqtt.distributor.gateway.impl.CirrusAuthenticatorTest.user;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ACL rules behind broker publishes (write) and subscribes (read).
 */
class CirrusAuthorizerTest {

    private final CirrusAuthorizer authorizer = new CirrusAuthorizer();

    /**
     * allowAnonymous is static, so turning it off after each test keeps it from leaking into the
     * next one.
     */
    @AfterEach
    void reset() {
        CirrusAuthorizer.setAllowAnonymous(false);
    }

    @Test
    void accessLettersGiveReadAndWrite() throws Exception {
        // The padded entries show that spaces around an entry are tolerated.
        CirrusAuthorizer.setUsers(List.of(user("acl-rights", "p", " RW rw/t, R r/t ,W w/t")));

        assertTrue(authorizer.canRead("rw/t", "acl-rights", "c"));
        assertTrue(authorizer.canWrite("rw/t", "acl-rights", "c"));
        assertTrue(authorizer.canRead("r/t", "acl-rights", "c"));
        assertFalse(authorizer.canWrite("r/t", "acl-rights", "c"));
        assertTrue(authorizer.canWrite("w/t", "acl-rights", "c"));
        assertFalse(authorizer.canRead("w/t", "acl-rights", "c"));
        assertFalse(authorizer.canRead("other/t", "acl-rights", "c"));
    }

    @Test
    void wildcardPatterns() throws Exception {
        CirrusAuthorizer.setUsers(List.of(user("acl-wild", "p", "RW a/#, RW b/+/c")));

        assertTrue(authorizer.canWrite("a/x/y", "acl-wild", "c"));
        assertTrue(authorizer.canWrite("b/x/c", "acl-wild", "c"));
        // + matches exactly one level, so b/x/y/c has one level too many.
        assertFalse(authorizer.canWrite("b/x/y/c", "acl-wild", "c"));
        assertFalse(authorizer.canWrite("b/x/d", "acl-wild", "c"));
        // subscribe filters: within the grant allowed, wider than it refused
        assertTrue(authorizer.canRead("a/x/#", "acl-wild", "c"));
        assertTrue(authorizer.canRead("b/+/c", "acl-wild", "c"));
        assertFalse(authorizer.canRead("#", "acl-wild", "c"));
        assertFalse(authorizer.canRead("+/x/c", "acl-wild", "c"));
    }

    @Test
    void badEntriesAreSkippedAndUpdatesReplaceRights() throws Exception {
        // X is no access letter, nospace has no pattern and R has no pattern either; all three are
        // ignored and the valid RW entry still applies.
        CirrusAuthorizer.setUsers(List.of(user("acl-bad", "p", "X f/g, nospace, R, RW ok/t")));

        assertFalse(authorizer.canRead("f/g", "acl-bad", "c"));
        assertFalse(authorizer.canRead("nospace", "acl-bad", "c"));
        assertTrue(authorizer.canWrite("ok/t", "acl-bad", "c"));

        // Setting users again replaces the same user's earlier ACLs rather than adding to them.
        CirrusAuthorizer.setUsers(List.of(user("acl-bad", "p", "R new/t")));
        assertFalse(authorizer.canWrite("ok/t", "acl-bad", "c"));
        assertTrue(authorizer.canRead("new/t", "acl-bad", "c"));
    }

    @Test
    void unknownAndAnonymousUsers() {
        assertFalse(authorizer.canRead("a/b", "acl-unknown", "c"));
        assertFalse(authorizer.canWrite("a/b", null, "c"));

        CirrusAuthorizer.setAllowAnonymous(true);
        assertTrue(authorizer.canRead("a/b", null, "c"));
        assertTrue(authorizer.canWrite("a/b", null, "c"));
        // Anonymous access covers only a null user name; a named user missing from the table is
        // still refused.
        assertFalse(authorizer.canWrite("a/b", "acl-unknown", "c"));
    }
}
