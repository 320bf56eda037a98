package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    /**
     * The contacts table columns are read back by ChatDatabase: the plain lists split on ", " and
     * the number lists parsed as [{number, cc, hasCC}].
     */
    @Test
    public void columnFormsAreTheOnesChatDatabaseParses() throws Exception {
        List<PhoneNumber> mobile = new ArrayList<PhoneNumber>();
        mobile.add(new PhoneNumber("972501234567", "972", true));
        mobile.add(new PhoneNumber("0501234568", "972", false));
        ContactInfo contact = new ContactInfo(42, "Dana", "", "", "972501234567",
                new ArrayList<String>(Arrays.asList("972501234567", "0501234568")),
                new ArrayList<String>(Arrays.asList("dana@mail.example")), mobile,
                new ArrayList<PhoneNumber>(), new ArrayList<PhoneNumber>());

        assertEquals(Arrays.asList("972501234567", "0501234568"), Arrays.asList(contact.getNumbers2().split(", ")));
        assertEquals("dana@mail.example", contact.getEmails2());

        JSONArray array = new JSONArray(contact.getMobileNumbers2());
        assertEquals(2, array.length());
        JSONObject second = new JSONObject(array.get(1).toString());
        assertEquals("0501234568", second.getString("number"));
        assertEquals("972", second.getString("cc"));
        assertEquals(false, second.getBoolean("hasCC"));
        assertTrue(new JSONArray(contact.getHomeNumbers2()).length() == 0);
    }
}
