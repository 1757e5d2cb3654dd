/*
 * Runs the shared filter tests with this module's classes. It checks that the user and the person
 * in the session are built from the CAS attributes themselves: parentID becomes the person's
 * parent, and the sex string "1" becomes int 1.
 */
package net.garvolor.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import net.garvolor.model.Person;
import net.garvolor.model.User;

import org.junit.jupiter.api.Test;

class FilterTest extends AbstractFilterTest {

    FilterTest() {
        super(Y9CommonFilter::new, Y9HashMapBackedSessionMappingStorage::new);
    }

    @Test
    void fillsTheSessionAndThreadLocalsFromTheCasAttributes() throws Exception {
        assertUserContextDuringTheRequest();

        User user = (User)session.getAttribute("y9User");
        assertEquals("CA0001", user.getCAID());
        assertEquals(1, user.getSex());
        Person person = (Person)session.getAttribute("loginPerson");
        assertEquals("dept1", person.getParentID());
        assertEquals(1, person.getSex());
    }

    @Test
    void aPrincipalWithoutSexIsSignedInWithZero() throws Exception {
        // Map.of is immutable, so the attributes are copied before sex is removed. Without sex,
        // both objects keep 0.
        Map<String, Object> attributes = new HashMap<>(ATTRIBUTES);
        attributes.remove("sex");

        assertEquals("page", request("/page", attributes, PAGE).getContentAsString());

        assertEquals(0, ((User)session.getAttribute("y9User")).getSex());
        assertEquals(0, ((Person)session.getAttribute("loginPerson")).getSex());
    }
}
