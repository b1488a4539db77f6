/*
 * Runs CqrcRunner, which alarm.runner=CqrcRunner makes the only registered CommandLineRunner.
 * syncOldAlarm is expected to write a row for every configured code, whatever its level.
 * syncCarAlarmInfo is expected to copy every device in today's hash, whatever the hour, to remove
 * rows from earlier days and to delete the hash from seven days back.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(properties = "alarm.runner=CqrcRunner")
class CqrcRunnerTest extends RunnerTestSupport {

    @Autowired
    CqrcRunner runner;

    @Test
    void settingChoosesTheRunner() {
        assertThat(runners()).containsExactly("cqrcRunner");
    }

    @Test
    void syncOldAlarmWritesEveryConfiguredCode() throws Exception {
        // The three 1001 alarms are inserted out of time order; the 10:00 to 10:05 alarm in
        // Beijing starts last, so it must supply the last* values and the address.
        alarm("dev1", "1001", "100000", value("100000", "100500", "116.39", "39.9"));
        alarm("dev1", "1001", "083000", value("083000", "083500", "106.45", "29.55"));
        alarm("dev1", "1001", "090000", value("090000", "091000", "104.04", "30.64"));
        alarm("dev1", "2001", "080000", value("080000", "080500", "106.57", "29.55"));
        runner.syncOldAlarm();

        assertThat(jdbc.queryForList("select code from alarm order by code", String.class)).containsExactly("1001", "2001");
        assertThat(jdbc.queryForMap("select * from alarm where code = '1001'"))
                .containsEntry("level", 1).containsEntry("name", "电池电压低").containsEntry("total", 3)
                .containsEntry("lastLon", 116.39).containsEntry("lastLat", 39.9)
                .containsEntry("lastAddress", "北京市东城区天安门");
        // %H%i gives hour and minute only, so 10:05 reads as "1005".
        assertThat(jdbc.queryForObject("select date_format(lastTime, '%H%i') from alarm where code = '1001'", String.class))
                .isEqualTo("1005");
    }

    @Test
    void syncCarAlarmInfoCopiesTheWholeDay() {
        oldCarRow("stale");
        carAlarm(today(), "d1", "5_" + today() + "080000_106.57_29.55");
        // 23:00 lies outside CqrcRunner2's 6:00 to 18:59 window, yet it is still copied here.
        carAlarm(today(), "d2", "2_" + today() + "230000_104.04_30.64");
        carAlarm(sevenDaysBack(), "d1", "1_" + today() + "080000_106.57_29.55");
        runner.syncCarAlarmInfo();

        assertThat(dids("car_alarm_day")).containsExactly("d1", "d2");
        assertThat(row("car_alarm_day", "d2")).containsEntry("total", 2).containsEntry("lastLon", 104.04)
                .containsEntry("lastAddress", "四川省成都市武侯区");
        assertThat(redis.hasKey("ne:car:alarm:" + sevenDaysBack())).isFalse();
    }
}
