/*
 * Drives the CommandTransfer plugin through a Host against a CommandServer on a loopback port,
 * covering both directions: fetching a queued command and reporting results back. The first test
 * queues one command for session s1 and expects startCheckMsg to deliver it once and then fail on
 * the empty queue. It then sends one report of each kind, reads them back from the server in call
 * order, and checks the request log written under external storage. The second test points the
 * plugin at port 1 and expects an error result.
 */
package com.renletro.cordova.commandtransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renletro.app.Host;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.CommandServer;

@RunWith(RobolectricTestRunner.class)
public class CommandTransferClientTest {

    @Test
    public void commandsComeAndResultsGoBack() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads the bound one, so the check
        // URL can only be built after the server exists.
        CommandServer server = new CommandServer(0).start();
        try {
            Host host = new Host();
            // startCheckMsg takes a JSON array of the server base URL and a session id; posting
            // and reports use the same s1, so they meet in the server's per-session maps.
            String check = "[\"http://127.0.0.1:" + server.port() + "/\",\"s1\"]";
            server.post("s1", "readIDCard");
            PluginResult r = host.call("CommandTransfer", "startCheckMsg", check).await(1);
            assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
            assertEquals("readIDCard", new JSONObject(r.getStrMessage()).getJSONObject("body").getString("cmd"));

            // The one queued command was already polled, so the server answers header.code 1,
            // which the plugin is expected to turn into an error whose text is header.code:1.
            r = host.call("CommandTransfer", "startCheckMsg", check).await(1);
            assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
            assertEquals("header.code:1", r.getStrMessage());

            // Each action name doubles as the assertion message, so a failure names the call;
            // resultWait gets no arguments, yet the report below expects wait:30000.
            for (String[] call : new String[][]{{"resultReturn", "[\"ok\"]"}, {"resultException", "[\"jammed\"]"}, {"resultWait", "[]"}}) {
                assertEquals(call[0], PluginResult.Status.OK.ordinal(), host.call("CommandTransfer", call[0], call[1]).await(1).getStatus());
            }
            assertEquals(Arrays.asList("result:ok", "exception:jammed", "wait:30000"), server.reports("s1"));

            String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                    "sunrise/CmdLog/CmdLog.txt").toPath()), "UTF-8");
            // The server takes the text after the last dot of the path as the call, resultReturned
            // here, and reads result and distination from the query.
            assertTrue(log.contains("发送请求>>http://127.0.0.1:" + server.port() + "/!sale/rwcard/~java/RWCardCmdTrans.resultReturned?result=ok&distination=s1"));
            assertTrue(log.contains("请求结果>>"));
        } finally {
            // Stopping in finally releases the port even when an assertion above fails.
            server.stop();
        }
    }

    @Test
    public void aServerThatIsNotRunningAnswersAnError() throws Exception {
        PluginResult r = new Host().call("CommandTransfer", "startCheckMsg", "[\"http://127.0.0.1:1/\",\"s1\"]").await(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.getStatus());
    }
}
