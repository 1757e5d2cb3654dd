/*
 * Runs the shared filter tests with this module's Y9CommonFilter and HashMap-backed mapping
 * storage. It adds checks where the person comes from the organisation service that
 * AbstractFilterTest's local server answers. Every request in a test reuses one session, so later
 * requests see what earlier ones left there.
 */
package net.garvolor.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;

import net.garvolor.model.Person;
import net.garvolor.model.User;
import net.garvolor.y9.Y9ThreadLocalHolder;

import org.junit.jupiter.api.Test;

class FilterTest extends AbstractFilterTest {

    FilterTest() {
        // Suppliers rather than instances, so each test gets a fresh filter and a fresh storage.
        super(Y9CommonFilter::new, Y9HashMapBackedSessionMappingStorage::new);
    }

    @Test
    void fillsTheSessionAndThreadLocalsWithThePersonOfTheOrganisationService() throws Exception {
        assertUserContextDuringTheRequest();

        Person person = (Person)session.getAttribute("loginPerson");
        assertEquals("person1", person.getId());
        assertEquals("CA0001", person.getCAID());
        assertEquals("zhangsan", ((User)session.getAttribute("y9User")).getLoginName());
    }

    @Test
    void theDepartmentIsTheChosenOneThenTheSessionsThenThePersonsParent() throws Exception {
        List<String> deptIds = new ArrayList<>();
        Filter page = (request, response, chain) -> deptIds.add(Y9ThreadLocalHolder.getDeptId());

        // Traced: the first request has no choice, so the person's parentID dept1 is used. The
        // second sets choiceDeptId=dept9. The third has no choice, but the session still holds
        // dept9.
        request("/page", ATTRIBUTES, page);
        request("/page?choiceDeptId=dept9", ATTRIBUTES, page);
        request("/page", ATTRIBUTES, page);

        assertEquals(List.of("dept1", "dept9", "dept9"), deptIds);
    }

    @Test
    void anotherUserOnTheSessionIsNotGivenThePreviousUsersPersonDepartmentOrUser() throws Exception {
        // zhangsan first picks dept9. Then lisi, with personID person2, signs in on the same
        // session. The local service answers 404 for person2, so no person is found. Neither
        // zhangsan's person nor his chosen department carries over; "null null" is the page's
        // concatenation of the two nulls.
        request("/page?choiceDeptId=dept9", ATTRIBUTES, PAGE);
        Map<String, Object> lisi = new HashMap<>(ATTRIBUTES);
        lisi.put("loginName", "lisi");
        lisi.put("personID", "person2");
        List<Object> seen = new ArrayList<>();

        request("/page", lisi, (request, response, chain) -> seen.add(Y9ThreadLocalHolder.getPerson() + " " + Y9ThreadLocalHolder.getDeptId()));

        assertEquals(List.of("null null"), seen);
        assertNull(session.getAttribute("loginPerson"));
        assertEquals("lisi", ((User)session.getAttribute("y9User")).getLoginName());
    }
}
