package cyrelin.example.azkaban.redis.alarm.to.mysql.bean;

/**
 * One alarm value from Redis, "startTime_endTime_startLon_startLat_endLon_endLat", with times in
 * yyyyMMddHHmmss. The runners write lists of it into alarm.alarmList as JSON through the getters.
 */
public class AlarmInfo {

    private String startTime;
    private String endTime;
    private String startLon;
    private String startLat;
    private String endLon;
    private String endLat;

    public AlarmInfo(String startTime, String endTime, String startLon, String startLat, String endLon, String endLat) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.startLon = startLon;
        this.startLat = startLat;
        this.endLon = endLon;
        this.endLat = endLat;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartLon() {
        return startLon;
    }

    public String getStartLat() {
        return startLat;
    }

    public String getEndLon() {
        return endLon;
    }

    public String getEndLat() {
        return endLat;
    }
}
