/*
 * Runs CqrcRunner3, which is the only runner registered when alarm.runner is unset. syncOldAlarm
 * is expected to keep only level-three codes and to skip blank values and codes missing from the
 * configuration. syncCarAlarmInfo is expected to keep, for devices of the GROUP business, one row
 * per five minutes, to copy other devices as they are, and to delete the seven-day-old hash. The
 * address-failure test swaps the runner's URL field and restores it in a finally block, because
 * the Spring context, and so this bean, is shared with the other tests.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class CqrcRunner3Test extends RunnerTestSupport {

    @Autowired
    CqrcRunner3 runner;

    @Test
    void runsAloneWhenNoRunnerIsSet() {
        assertThat(runners()).containsExactly("cqrcRunner3");
    }

    @Test
    void syncOldAlarmWritesLevelThreeCodes() throws Exception {
        // Inserted after the 08:00 alarm but starting later, so this one has to supply the last*
        // values (end 09:05 at 104.04, 30.64).
        alarm("dev1", "2001", "090000", value("090000", "090500", "104.04", "30.64"));
        alarm("dev1", "2001", "080000", value("080000", "080500", "106.57", "29.55"));
        // Code 1001 is level 1 in CqrcRunnerTest, so it is left out here.
        alarm("dev1", "1001", "080000", value("080000", "080500", "106.57", "29.55"));
        runner.syncOldAlarm();

        assertThat(jdbc.queryForList("select code from alarm", String.class)).containsExactly("2001");
        Map<String, Object> row = row("alarm", "dev1");
        assertThat(row).containsEntry("level", 3).containsEntry("name", "制动系统故障").containsEntry("total", 1)
                .containsEntry("lastAddress", "四川省成都市武侯区").containsEntry("lastLon", 104.04);
        assertThat(row.get("lastTime").toString()).startsWith(today().substring(0, 4)).endsWith("09:05");
        // The list is ordered by start time, not by insertion order, so the 08:00 alarm comes
        // first and the 09:00 alarm, ending at latitude 30.64, comes last.
        assertThat(row.get("alarmList").toString()).startsWith("[{\"startTime\":\"" + today() + "080000\"")
                .contains("\"endLat\":\"30.64\"}]");
    }

    @Test
    void syncOldAlarmSkipsBlankValuesAndUnconfiguredCodes() throws Exception {
        // A value holding only a space.
        alarm("dev1", "2001", "080000", " ");
        // Code 9999 has no entry in the alarm configuration.
        alarm("dev2", "9999", "080000", value("080000", "080500", "106.57", "29.55"));
        runner.syncOldAlarm();

        assertThat(dids("alarm")).isEmpty();
    }

    @Test
    void failedAddressLookupStoresPlaceholder() throws Exception {
        String url = runner.parseAddressUrl;
        // Port 9 on localhost is expected to refuse the connection, which makes the address lookup
        // fail.
        runner.parseAddressUrl = "http://localhost:9/address?lon={lon}&lat={lat}";
        try {
            alarm("dev1", "2002", "080000", value("080000", "080500", "106.57", "29.55"));
            runner.syncOldAlarm();
        } finally {
            runner.parseAddressUrl = url;
        }
        assertThat(row("alarm", "dev1")).containsEntry("lastAddress", "经纬度转换地址超时");
    }

    @Test
    void syncCarAlarmInfoKeepsOneGroupRowPerFiveMinutes() {
        // g1 and g3 carry GROUP with a suffix and g2 carries it bare, so all three count as group
        // devices, while o1 belongs to another business.
        jdbc.update("insert into business_info values ('g1', ?), ('g2', ?), ('g3', ?), ('o1', '#1#other')",
                GROUP + "#2", GROUP, GROUP + "#5");
        oldCarRow("stale");
        carAlarm(today(), "g1", "5_" + today() + "080000_106.57_29.55");
        carAlarm(today(), "g2", "3_" + today() + "080300_106.57_29.55");
        carAlarm(today(), "g3", "4_" + today() + "080600_106.57_29.55");
        carAlarm(today(), "o1", "7_" + today() + "081000_116.39_39.9");
        carAlarm(sevenDaysBack(), "o1", "1_" + today() + "081000_116.39_39.9");
        runner.syncCarAlarmInfo();

        // g2 at 08:03 falls within five minutes of g1 at 08:00 and is dropped, while g3 at 08:06
        // is kept; o1, outside the group, keeps its own total of 7.
        assertThat(dids("car_alarm_day")).containsExactly("g1", "g3", "o1");
        assertThat(row("car_alarm_day", "g3")).containsEntry("total", 1).containsEntry("lastAddress", "重庆市渝中区解放碑");
        assertThat(row("car_alarm_day", "o1")).containsEntry("total", 7).containsEntry("lastAddress", "北京市东城区天安门");
        assertThat(redis.hasKey("ne:car:alarm:" + sevenDaysBack())).isFalse();
    }

    @Test
    void syncCarAlarmInfoWritesHashOfGroupDevicesOnly() {
        jdbc.update("insert into business_info values ('g1', ?)", GROUP);
        carAlarm(today(), "g1", "5_" + today() + "080000_106.57_29.55");
        runner.syncCarAlarmInfo();

        assertThat(dids("car_alarm_day")).containsExactly("g1");
    }
}
