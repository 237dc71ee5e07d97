/*
 * The host's part (the device stand-in), not app code: the session of `./start`, which boots the
 * app on the Device and then reads commands from System.in, one a line (see README, "Start").
 */
package standin.host;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Session extends Device {

    @Test
    public void session() throws Exception {
        boot();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            run(line);
        }
    }
}
