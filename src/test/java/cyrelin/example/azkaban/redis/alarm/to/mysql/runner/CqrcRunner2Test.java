/*
 * Runs CqrcRunner2 against the real Redis and MariaDB that RunnerTestSupport clears, with the
 * alarm.runner property choosing that runner. The in-window test checks that car_alarm_day ends up
 * holding only the devices whose alarm falls in the current hour. The out-of-window test checks
 * that nothing is written or deleted. Each test must call useZone before reading the time, and
 * restoreZone undoes the change so later test classes see the JVM's own zone.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.core.date.DateTime;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The runner works only from 6:00 to 18:59, so each test moves the JVM's clock into a time zone
 * where the current hour is the one it needs; MariaDB's now() is moved into the in-window zone too.
 */
@SpringBootTest(properties = "alarm.runner=CqrcRunner2")
class CqrcRunner2Test extends RunnerTestSupport {

    /**
     * Fixed once, when the class loads; for example, at 03:00 UTC it is (12 - 3 + 24) % 24 = 9, so
     * UTC+9.
     */
    static final int IN_WINDOW = offsetForHour(12);

    @Autowired
    CqrcRunner2 runner;

    /** A whole-hour offset from UTC, between -11 and +12, at which it is now the given hour. */
    static int offsetForHour(int hour) {
        // For hour 22 at 05:00 UTC, (22 - 5 + 24) % 24 = 17; since 17 is over 12, the next line
        // returns -7, and 22:00 is then the time at UTC-7.
        int offset = (hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        return offset > 12 ? offset - 24 : offset;
    }

    static void useZone(int offset) {
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
    }

    @DynamicPropertySource
    static void sessionZone(DynamicPropertyRegistry registry) {
        // The format always prints a sign and pads to two digits, so 9 gives '+09:00' and -7 gives
        // '-07:00'; Hikari runs it on every new pooled connection, so now() follows that zone in
        // both the test inserts and the runner's own SQL.
        registry.add("spring.datasource.hikari.connection-init-sql",
                () -> String.format("SET time_zone = '%+03d:00'", IN_WINDOW));
    }

    @AfterEach
    void restoreZone() {
        // Null makes the JVM fall back to the default zone it started with.
        TimeZone.setDefault(null);
    }

    @Test
    void syncCarAlarmInfoReplacesThisHoursRows() {
        useZone(IN_WINDOW);
        // Read after useZone, so this is the same hour that the runner sees as now.
        String hour = DateTime.now().toString("yyyyMMddHH");
        // A row stamped now() that has no alarm in Redis; its absence afterwards shows that the
        // run replaces this hour's rows instead of only adding to them.
        jdbc.update("insert into car_alarm_day (did, total, updateTime) values ('earlier', 4, now())");
        carAlarm(today(), "a", "5_" + hour + "0100_106.57_29.55");
        carAlarm(today(), "b", "3_" + hour + "5900_104.04_30.64");
        // Starts at 05:00 today, which is outside the current hour of 12, so c must not be copied.
        carAlarm(today(), "c", "2_" + today() + "050000_104.04_30.64");
        runner.syncCarAlarmInfo();

        assertThat(dids("car_alarm_day")).containsExactly("a", "b");
        // The expected total is 1 even though a's value begins with 5.
        assertThat(row("car_alarm_day", "a")).containsEntry("total", 1).containsEntry("lastAddress", "重庆市渝中区解放碑");
    }

    @Test
    void syncCarAlarmInfoTouchesNothingOutsideTheWindow() {
        // Hour 22 lies outside 6:00 to 18:59.
        useZone(offsetForHour(22));
        oldCarRow("kept");
        carAlarm(today(), "a", "5_" + DateTime.now().toString("yyyyMMddHH") + "0100_106.57_29.55");
        carAlarm(sevenDaysBack(), "a", "1_" + today() + "080000_106.57_29.55");
        runner.syncCarAlarmInfo();

        assertThat(dids("car_alarm_day")).containsExactly("kept");
        // The seven-day-old hash survives as well, so a run outside the window deletes nothing.
        assertThat(redis.hasKey("ne:car:alarm:" + sevenDaysBack())).isTrue();
    }
}
