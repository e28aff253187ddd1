/*
 * Checks each alarm.mode (alm, build, oc, consumer, none) by starting a StandIn that logs every
 * request it receives, then starting the server with its alarms pointed at that StandIn. Each test
 * either waits for alarm bodies to show up in the StandIn's log or reads them from the server's
 * own log file. The helpers turn the log into data: received pulls out the JSON bodies posted to
 * one path, almAlarms and ocCategories unpack those bodies further, and await polls a check until
 * it holds or runs out of time. The build, consumer and none tests start the server twice on the
 * same temp dir, so the second start is a restart.
 */
package cse.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cse.common.alarm.AlarmManager;
import cse.common.encrypt.SysCipherUtils;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * alarm.mode alm, build, oc, consumer and none against the stand-in's receivers (alarm period 200 ms).
 */
class AlarmTest {
    /**
     * Points the alarm sender at the StandIn's port and uses the temp dir as paas.var_path, so two
     * servers started with the same dir share that state. Any extra settings go after these
     * defaults.
     */
    private static String[] settings(String mode, StandIn standIn, Path dir, String... more) {
        List<String> all = new ArrayList<>(List.of("alarm.mode=" + mode, "alarm.period=200", "alarm.host=127.0.0.1",
                "alarm.port=" + standIn.port, "paas.var_path=" + dir));
        all.addAll(List.of(more));
        return all.toArray(new String[0]);
    }

    /** the bodies the stand-in received on a path, in order */
    private static List<JsonObject> received(StandIn standIn, String path) throws Exception {
        List<JsonObject> bodies = new ArrayList<>();
        // Matches a "<<< POST <path>" log line and then the next line, which is indented by four
        // spaces and starts with "{". Pattern.quote makes the path's dots literal. Since "." stops
        // at a newline, group 1 is exactly that one body line.
        Matcher matcher = Pattern.compile("<<< POST " + Pattern.quote(path) + " .*\\n    (\\{.*)").matcher(standIn.log());
        while (matcher.find()) {
            bodies.add(new JsonObject(matcher.group(1)));
        }
        return bodies;
    }

    /** the ALM alarms received so far, each body's "alarms" unpacked */
    private static List<JsonObject> almAlarms(StandIn standIn) throws Exception {
        List<JsonObject> alarms = new ArrayList<>();
        // Each ALM body holds its alarms as a JSON array encoded inside a string field, so
        // "alarms" is parsed a second time to get the alarm objects.
        received(standIn, "/rest/plat/fmrecv/v2/alarms")
                .forEach(b -> new JsonArray(b.getString("alarms")).forEach(a -> alarms.add((JsonObject) a)));
        return alarms;
    }

    /** the categories (1 raised, 2 cleared) of one alarm id the OC receiver accepted, in order */
    private static List<String> ocCategories(StandIn standIn, String alarmId) throws Exception {
        List<String> categories = new ArrayList<>();
        // Unlike received, this pattern also needs ">>> 200" on the line right after the body, so
        // a post the receiver answered with 401 is not counted.
        Matcher matcher = Pattern.compile("<<< POST /oc/v2.3/alarm/thirdalarms .*\\n    (\\{.*)\\n>>> 200")
                .matcher(standIn.log());
        while (matcher.find()) {
            JsonObject alarm = new JsonObject(matcher.group(1)).getJsonObject("data");
            if (alarmId.equals(alarm.getString("alarmid"))) {
                categories.add(alarm.getString("category"));
            }
        }
        return categories;
    }

    private interface Check {
        boolean done() throws Exception;
    }

    /**
     * Polls up to 60 times with 250 ms sleeps, about 15 s in all. It then asserts the check once
     * more, so a timeout fails the test instead of passing quietly.
     */
    private static void await(Check check) throws Exception {
        for (int i = 0; i < 60 && !check.done(); i++) {
            ServerRunner.sleep(250);
        }
        assertTrue(check.done());
    }

    /**
     * Selects ALM alarms by alarmId and notificationType; the tests use 1 for a raise and 2 for a
     * clear.
     */
    private static Predicate<JsonObject> alm(int id, int type) {
        return a -> a.getInteger("alarmId") == id && a.getInteger("notificationType") == type;
    }

    @Test
    void almModeSendsStartupClearsAndRaisesAndClearsTheCapacityAlarm(@TempDir Path dir) throws Exception {
        // A free port is taken up front because the test calls /healthz on the server directly.
        int port = ServerRunner.freePort();
        try (StandIn standIn = StandIn.start(dir, new JsonObject());
            EtcdServer etcd = EtcdServer.start(dir);
            ServerRunner server = ServerRunner.start(settings("alm", standIn, dir, "storage.mode=etcd",
                "etcd.entrypoints=" + etcd.endpoint, "cse.config.item.capacity=5", "paas.deployType=publicCloud",
                "cse.server.host=127.0.0.2", "cse.server.port=" + port))) {
            // Waits until exactly ten clear notifications (type 2) have arrived after startup,
            // before any item is written.
            await(() -> almAlarms(standIn).stream().filter(a -> a.getInteger("notificationType") == 2).count() == 10);
            String healthz = "http://127.0.0.1:" + port + "/healthz";
            // Four items against cse.config.item.capacity=5 gives 4/5 = 80%, the figure the raised
            // alarm's detail is expected to contain.
            String body = "{\"dimensionsInfo\":\"svc@app\",\"items\":{\"a\":\"1\",\"b\":\"2\",\"c\":\"3\",\"d\":\"4\"}}";
            server.send("POST", "/configuration/v2/items", body, "Content-Type", "application/json");
            ServerRunner.sendTo(healthz, "GET", null);
            await(() -> almAlarms(standIn).stream().anyMatch(alm(2022, 1)));
            JsonObject raised = almAlarms(standIn).stream().filter(alm(2022, 1)).findFirst().get();
            assertEquals("config-center", raised.getString("objectInstance"));
            assertTrue(raised.getString("detailedInformation").contains("80%"), raised.encode());

            server.send("DELETE", "/configuration/v2/items", "{\"dimensionsInfo\":\"svc@app\",\"keys\":[\"a\",\"b\","
                    + "\"c\",\"d\"]}", "Content-Type", "application/json");
            ServerRunner.sendTo(healthz, "GET", null);
            // After all four keys are deleted, the test waits until two clears of 2022 have been
            // received in total since startup.
            await(() -> almAlarms(standIn).stream().filter(alm(2022, 2)).count() == 2);
        }
    }

    @Test
    void buildModeSendsClearsAndTheRestartAlarmOfTheSamePod(@TempDir Path dir) throws Exception {
        try (StandIn standIn = StandIn.start(dir, new JsonObject())) {
            // The first server is closed once its clear is seen. The second then starts on the
            // same dir, and only then is a body of type "alarm" expected.
            try (ServerRunner first = ServerRunner.start(settings("build", standIn, dir))) {
                await(() -> received(standIn, "/plat/fmrecv/v1/alarms").stream()
                        .anyMatch(b -> "clear".equals(b.getString("type"))));
            }
            try (ServerRunner again = ServerRunner.start(settings("build", standIn, dir))) {
                await(() -> received(standIn, "/plat/fmrecv/v1/alarms").stream()
                        .anyMatch(b -> "alarm".equals(b.getString("type"))));
            }
            JsonObject raise = received(standIn, "/plat/fmrecv/v1/alarms").stream()
                    .filter(b -> "alarm".equals(b.getString("type"))).findFirst().get();
            // The build body carries its alarms as a JSON array encoded in the "values" string.
            JsonObject alarm = new JsonArray(raise.getString("values")).getJsonObject(0);
            assertEquals(2042, alarm.getInteger("alarmId"));
            assertEquals("service exception quit", alarm.getString("detailedInformation"));
        }
    }

    @Test
    void ocModeSendsEachAlarmWithATokenAndFetchesANewOneAfter401(@TempDir Path dir) throws Exception {
        // The StandIn gets the OC user, its plain credential and token_uses 2. The test then
        // expects at least two token requests and a 401 in the log.
        JsonObject config = new JsonObject().put("oc", new JsonObject().put("user", "ocu").put("credential", "occ")
                .put("token_uses", 2));
        // The server is given the credential encrypted with the common key, while the StandIn
        // checks it against the plain "occ".
        String credential = SysCipherUtils.encryptByCommonKey("occ".toCharArray());
        try (StandIn standIn = StandIn.start(dir, config);
            ServerRunner server = ServerRunner.start(settings("oc", standIn, dir, "alarm.auth_user=ocu",
                "alarm.auth_cred=" + credential, "alarm.auth_host=127.0.0.1"))) {
            await(() -> received(standIn, "/oc/v2.3/tokens").size() >= 2
                && received(standIn, "/oc/v2.3/alarm/thirdalarms").size() >= 4);
            JsonObject alarm = received(standIn, "/oc/v2.3/alarm/thirdalarms").get(0).getJsonObject("data");
            // The first alarm post is category "2", a clear, and it carries alarmid and cleartime.
            assertEquals("2", alarm.getString("category"));
            assertTrue(alarm.containsKey("alarmid") && alarm.containsKey("cleartime"), alarm.encode());
            assertTrue(standIn.log().contains(">>> 401"));

            // an alarm raised without a resource id (after its clear at start was sent) is cleared again
            await(() -> ocCategories(standIn, "2017").contains("2"));
            ServerRunner.sleep(500);
            // The AlarmManager is taken from the running server's context, so the alarm is raised
            // and cleared in-process rather than through REST.
            AlarmManager alarms = server.context.getBean(AlarmManager.class);
            alarms.addAlarm("2017", "token proxy down");
            await(() -> ocCategories(standIn, "2017").contains("1"));
            alarms.clearAlarm("2017");
            // indexOf("1") is the first raise, and the startup clear sits before it. Only a clear
            // accepted after the raise can make lastIndexOf("2") larger.
            await(() -> ocCategories(standIn, "2017").lastIndexOf("2") > ocCategories(standIn, "2017").indexOf("1"));
        }
    }

    @Test
    void consumerModeLogsAlarmsInTheAlarmShape(@TempDir Path dir) throws Exception {
        try (StandIn standIn = StandIn.start(dir, new JsonObject())) {
            // The first server is started and closed at once, so the second start is a restart on
            // the same dir and is expected to log alarm 2042.
            ServerRunner.start(settings("consumer", standIn, dir)).close();
            try (ServerRunner again = ServerRunner.start(settings("consumer", standIn, dir))) {
                // This path is relative to the working directory, not the temp dir.
                Path log = Paths.get("logs", "config-center.log");
                // Matches a one-line JSON object that starts with id 2042 and contains op_type
                // "firing". The [^\n]* parts keep the whole match on one line.
                Pattern line = Pattern.compile("(\\{\"id\":\"2042\",[^\\n]*\"op_type\":\"firing\"[^\\n]*\\})");
                await(() -> line.matcher(new String(Files.readAllBytes(log))).find());
                // The log is matched again because the matcher inside await's lambda is gone,
                // along with its groups.
                Matcher matcher = line.matcher(new String(Files.readAllBytes(log)));
                matcher.find();
                JsonObject alarm = new JsonObject(matcher.group(1));
                assertEquals("major", alarm.getString("level"));
                assertEquals("config-center", alarm.getString("source_tag"));
                assertEquals("service exception quit", alarm.getString("details"));

                // a 5xx answer raises 2041 (ErrorMarker)
                assertEquals(500, again.send("POST", "/configuration/v2/items", "x", "Content-Type",
                        "application/json").statusCode());
                await(() -> new String(Files.readAllBytes(log)).contains("{\"id\":\"2041\","));
            }
            // In consumer mode alarms only go to the log, so the StandIn must have received no
            // request at all.
            assertFalse(standIn.log().contains("<<<"));
        }
    }

    @Test
    void noneModeSendsNothing(@TempDir Path dir) throws Exception {
        try (StandIn standIn = StandIn.start(dir, new JsonObject())) {
            // The same close-and-restart as in consumer mode. After one second of the second run,
            // the StandIn's log must still show no request.
            ServerRunner.start(settings("none", standIn, dir)).close();
            try (ServerRunner again = ServerRunner.start(settings("none", standIn, dir))) {
                ServerRunner.sleep(1000);
            }
            assertFalse(standIn.log().contains("<<<"), standIn.log());
        }
    }
}
