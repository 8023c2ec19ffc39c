/*
 * Unit tests for OurRequest: its Headers collection, the key buildKey makes, and isDone. Headers
 * match names without regard to case and keep the spelling a name was first added with. They also
 * trim values and let the last added value win.
 */
package ZallaTix.OurRequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OurRequestTest {
    @Test
    public void headersMatchNamesIgnoringCaseAndLastValueWins() {
        OurRequest.Headers headers = new OurRequest.Headers();
        // add returns the Headers so calls chain; " b " is stored trimmed, and "accept" joins the
        // existing "Accept" instead of making a second name.
        headers.add("Accept", "a").add("accept", " b ").add("X-Id", "1");

        assertEquals("b", headers.get("ACCEPT"));
        assertEquals(Set.of("Accept", "X-Id"), headers.names());

        headers.set("ACCEPT", "c");
        assertEquals(2, headers.size());
        assertEquals("c", headers.get("accept"));

        // removeAll chains too, and removing every name leaves size 0.
        headers.removeAll("accept").removeAll("x-id");
        assertNull(headers.get("Accept"));
        assertEquals(0, headers.size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void headerWithoutNameIsRefused() {
        new OurRequest.Headers().add("", "v");
    }

    @Test
    public void keyJoinsUrlAndParamsAndDoneFollowsState() {
        OurRequest request = new OurRequest();
        request.url = "a";
        request.params.put("k", "v");

        // The key is the url followed directly by the params as JSON: "a" then {"k":"v"}.
        assertEquals("a{\"k\":\"v\"}", request.buildKey());
        assertFalse(request.isDone());
        // Getting is still in progress, so isDone stays false until a final state such as Timeout.
        request.state = OurRequest.ResRequestState.Getting;
        assertFalse(request.isDone());
        request.state = OurRequest.ResRequestState.Timeout;
        assertTrue(request.isDone());
    }
}
