/*
 * Each test starts from an emptied Redis and with the alarm, car_alarm_day and business_info
 * tables cleared. The helpers write Redis data in the shapes the runners read: string keys
 * "ne:alarm:did:code:yyyyMMddHHmmss" holding an AlarmInfo-style value, and one hash per day,
 * "ne:car:alarm:yyyyMMdd", mapping each did to "count_yyyyMMddHHmmss_lon_lat". The date helpers
 * use the JVM's default zone, so in CqrcRunner2Test they follow the zone set by useZone.
 */
package cyrelin.example.azkaban.redis.alarm.to.mysql.runner;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.jdbc.core.JdbcTemplate;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Shared by the runner tests: each test starts from an empty cluster node and empty tables, so
 * the tests clear the local services that stubs/services.sh starts.
 */
abstract class RunnerTestSupport {

    /**
     * The business string that CqrcRunner3Test stores in business_info, either bare or with a
     * suffix such as "#2", to mark a device as part of the group.
     */
    static final String GROUP = "#1#e8838d9ce62a472c9bb9200c66242936";

    @Autowired
    ApplicationContext context;
    @Autowired
    StringRedisTemplateExt redis;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void clean() {
        // Runs FLUSHALL through a raw connection, which removes every key, including hashes left
        // over from earlier days.
        redis.execute((RedisCallback<Object>) connection -> {
            connection.serverCommands().flushAll();
            return null;
        });
        jdbc.update("delete from alarm");
        jdbc.update("delete from car_alarm_day");
        jdbc.update("delete from business_info");
    }

    static String today() {
        return DateTime.now().toString("yyyyMMdd");
    }

    static String sevenDaysBack() {
        // offsetNew leaves the current time unchanged and returns a new value seven calendar days
        // back, which is the day whose hash the full-day runners delete.
        return DateTime.now().offsetNew(DateField.DAY_OF_YEAR, -7).toString("yyyyMMdd");
    }

    /** Today's alarm of did and code that starts at HHmmss start; value as Redis holds it. */
    void alarm(String did, String code, String start, String value) {
        redis.opsForValue().set("ne:alarm:" + did + ":" + code + ":" + today() + start, value);
    }

    static String value(String start, String end, String lon, String lat) {
        // The alarm starts and ends at the same point; for example, value("080000", "080500",
        // "106.57", "29.55") gives today+"080000_"+today+"080500_106.57_29.55_106.57_29.55".
        return today() + start + "_" + today() + end + "_" + lon + "_" + lat + "_" + lon + "_" + lat;
    }

    void carAlarm(String day, String did, String value) {
        redis.opsForHash().put("ne:car:alarm:" + day, did, value);
    }

    void oldCarRow(String did) {
        // The updateTime is one day back, so a sync is expected to remove the row.
        jdbc.update("insert into car_alarm_day (did, total, updateTime) values (?, 9, now() - interval 1 day)", did);
    }

    Map<String, Object> row(String table, String did) {
        return jdbc.queryForMap("select * from " + table + " where did = ?", did);
    }

    List<String> dids(String table) {
        return jdbc.queryForList("select did from " + table + " order by did", String.class);
    }

    List<String> runners() {
        // Bean names of every registered CommandLineRunner; the tests use them to check which
        // runner the alarm.runner property enabled.
        return List.of(context.getBeanNamesForType(CommandLineRunner.class));
    }
}
