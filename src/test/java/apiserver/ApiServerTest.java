package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The API server over HTTPS, as the app's clients call it: login checks the password, tokens open the user. */
public class ApiServerTest {
    private ApiServer server;

    @Before
    public void start() throws Exception {
        server = ApiServer.start();
        server.createUser("ann@example.com", "s3cret!", "Ann");
    }

    @After
    public void stop() {
        server.stop();
    }

    private String[] call(String method, String path, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + server.host() + "/readerapi/" + path).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    @Test
    public void loginChecksThePasswordAndItsTokenOpensTheUser() throws Exception {
        assertEquals("401", call("POST", "login", "email=sampleschool-ann%40example.com&password=wrong")[0]);

        String[] ok = call("POST", "login", "email=sampleschool-ann%40example.com&password=s3cret%21");
        assertEquals("200", ok[0]);
        JsonObject login = JsonParser.parseString(ok[1]).getAsJsonObject();
        String query = "userId=" + login.get("userId").getAsString() + "&authToken=" + login.get("authToken").getAsString();

        String[] user = call("GET", "user/getById?" + query, null);
        assertEquals("200", user[0]);
        assertEquals("Ann", JsonParser.parseString(user[1]).getAsJsonObject().get("fname").getAsString());

        call("POST", "users/" + login.get("userId").getAsString() + "/logout", query);
        assertEquals("Session time out", call("GET", "user/getById?" + query, null)[1]);
    }

    @Test
    public void orgConfigIsWhatTheAppSaves() throws Exception {
        String[] org = call("GET", "public/organisation", null);
        assertTrue(JsonParser.parseString(org[1]).getAsJsonObject().getAsJsonObject("response").has("alias"));
    }
}
