package testing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

/**
 * Another user of the service, registered through the API stand-in's endpoints as the app does it
 * (Register, the PIN from the SMS outbox, Activate), who can name himself (ClientUpdate) and set
 * his picture (FileUpload, userImage).
 */
public final class ApiUser {

    /**
     * The full international digits, used as the user id in every request.
     */
    public final String number;
    /**
     * The password from the Register reply, sent as the token in every later request.
     */
    public final String token;

    private ApiUser(String number, String token) {
        this.number = number;
        this.token = token;
    }

    /** Registers a new US user with a number no other test has used. */
    public static ApiUser register() throws Exception {
        // A leading "1" makes the random number a US one, matching the countryCode=US request.
        return register("1" + Users.randomNumber());
    }

    /** Registers the number (digits with country code, e.g. "15550001111") as a new user. */
    public static ApiUser register(String number) throws Exception {
        String token = call("Register?number=" + number + "&countryCode=US&os=android").getString("password");
        String pin = null;
        // Up to 200 tries with a 50 ms pause each, about 10 s, until a PIN is found.
        for (int i = 0; i < 200 && pin == null; i++) {
            File[] sent = Servers.outbox().listFiles((dir, file) -> file.endsWith(".sms"));
            for (int k = 0; sent != null && k < sent.length; k++) {
                List<String> lines = Files.readAllLines(sent[k].toPath(), StandardCharsets.UTF_8);
                // Each outbox file holds the number on its first line and the message on its
                // second.
                if (lines.get(0).trim().equals(number)) {
                    // Keeping only digits turns the message into the PIN.
                    pin = lines.get(1).replaceAll("\\D", "");
                    // Deleting the file keeps later polls from reading the same PIN again.
                    sent[k].delete();
                }
            }
            if (pin == null) {
                Thread.sleep(50);
            }
        }
        call("Activate?user=" + number + "&token=" + token + "&pin=" + pin);
        return new ApiUser(number, token);
    }

    public ApiUser name(String name) throws Exception {
        // Only the name is URL-encoded; the number and token go in as they are.
        call("ClientUpdate?user=" + number + "&token=" + token + "&name=" + URLEncoder.encode(name, "UTF-8"));
        return this;
    }

    /** Uploads the picture (PNG bytes) as the user's own. */
    public ApiUser picture(byte[] png) throws Exception {
        // The nanoTime suffix gives each upload its own boundary string.
        String boundary = "----picture" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = {{"user", number}, {"token", token}, {"action", "userImage"}, {"filename", number + ".png"}};
        for (String[] field : fields) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The file part comes after the plain fields and carries the image type.
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + number + ".png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png);
        // The closing boundary ends with "--", marking the end of the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("quatelin.apiBaseUrl") + "FileUpload").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The stream is closed before `check` reads the reply, so the whole body has been sent.
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toByteArray());
        }
        check("FileUpload", http);
        return this;
    }

    private static JSONObject call(String request) throws Exception {
        // Opening the connection without output makes this a plain GET of the request path.
        return check(request, (HttpURLConnection) new URL(System.getProperty("quatelin.apiBaseUrl") + request).openConnection());
    }

    private static JSONObject check(String request, HttpURLConnection http) throws Exception {
        try (InputStream in = http.getInputStream()) {
            // The whole reply is parsed as one JSON object; a reply without "result" throws from
            // getString.
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!reply.getString("result").equals("OK")) {
                throw new IllegalStateException(request + ": " + reply);
            }
            return reply;
        }
    }
}
